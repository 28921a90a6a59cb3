/*
 * Lets the user write free-text messages to the current buoy over Bluetooth and follows their
 * delivery. A send registers a one-shot consumer for the command's response type. On an accepting
 * reply the message gets the buoy's id, is stored in the messages database and is added to the
 * shared list adapter as SENDING. A Handler loop, started in onCreateView, asks one buoy per
 * 5-second round for the state of its SENDING messages, and the ':FF,43' consumer registered in
 * onAttach marks confirmed ones SENT. The send button, length box and balance box follow the
 * text's byte length and the current device from DevicesViewModel.
 */
package com.bribevia.zlogbook.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.adapters.MessageListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.data.MessageData;
import com.bribevia.zlogbook.databinding.FragmentMessagesBinding;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;
import com.bribevia.zlogbook.viewmodels.MessagesViewModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MessageFragment extends Fragment implements MenuProvider
{
    /**
     * Consumer for the reply to the last sent message. handleSendResponse unregisters it, so it
     * handles a single reply.
     */
    private BluetoothMessageConsumer sendMessageConsumer = null;
    /**
     * Consumer of buoy state reports, registered in onAttach and unregistered through this same
     * reference in onDetach.
     */
    private BluetoothMessageConsumer onResponseReceived = null;
    /**
     * Created in onAttach. Every polling round of requestListRefresh is posted on it, and clearing
     * its callbacks stops or restarts that loop.
     */
    private Handler requestRefresh = null;
    private FragmentMessagesBinding binding = null;
    private MessagesViewModel messagesViewModel = null;
    // The listeners this screen put on the view model's adapter, removed when its view goes
    private MessageListAdapter.OnMessageListAdapterChangeEvent scrollListener = null;
    private MessageListAdapter.OnSelectionModeChangedEvent selectionModeListener = null;

    /**
     * Reads the text, builds the free-message command for the current device and sends it. The box
     * and button stay disabled until handleSendResponse re-enables the box, and the MessageData is
     * only stored if the reply accepts it.
     */
    public void sendMessage(DevicesViewModel devices, android.view.View view)
    {
        String message = binding.messageBox.getText().toString();
        MessageData m = new MessageData(message, Instant.now().toEpochMilli(), null, -1, false);
        BluetoothDeviceData deviceData = devices.getCurrentDevice().getValue();
        // Throws when no device is selected. The send button is normally disabled then, since
        // refreshNewMessageBoxState requires a non-null device.
        Objects.requireNonNull(deviceData);
        final BluetoothCommand command = BluetoothMessageBuilder.sendFreeMessage(message, deviceData);

        final MessageReceiverService service = MainActivity.getMessageReceiver();
        // Registered before the command goes out, so the reply cannot arrive with nothing
        // listening. The lambda carries the command and message on to handleSendResponse.
        sendMessageConsumer = service.registerMessageConsumer(command.responseType,
                (guiManager, device, response) -> handleSendResponse(service, command, m, guiManager, device, response));

        // Runs before the disables below because it may enable the button; run afterwards, it
        // would leave the button usable during the send.
        this.refreshNewMessageBoxState();
        binding.buttonSend.setEnabled(false);
        binding.buttonSend.setAlpha(0.5f);
        binding.messageBox.setEnabled(false);
        sendCommand(command);

        // Restarts the polling loop so the next state check comes 5 seconds after this send.
        // Pending rounds are dropped first, so only one loop runs.
        if (this.requestRefresh != null) {
            requestRefresh.removeCallbacksAndMessages(null);
            requestRefresh.postDelayed(new Runnable(){ public void run(){ MessageFragment.this.requestListRefresh((GuiManager) getActivity()); }}, 5000L);
        }
    }


    /**
     * One polling round collects a state-check command for each SENDING message whose buoy is
     * still known, sends one buoy's batch through gm and schedules the next round 5 seconds later.
     * The loop ends once the fragment is no longer added, because the early return skips the
     * rescheduling.
     */
    void requestListRefresh(@NonNull GuiManager gm)
    {
        if (!this.isAdded()) return;

        // Groups the check commands by buoy ISN so each buoy gets its own batch.
        HashMap<String, List<BluetoothCommand>> messages_to_check = new java.util.HashMap<>();
        MessageListAdapter adapter = messagesViewModel.getAdapter().getValue();
        if (adapter != null) {
            for (MessageData m : adapter.toList()) {
                if (m.getState() != MessageData.MessageState.SENDING) continue;

                // Buoy doesn't exist anymore
                String ISN = m.getBuoy();
                // A SENDING message with no buoy, or whose buoy is no longer in the action bar's
                // device list, can never be confirmed, so it is marked ERROR and saved.
                if (ISN == null) {
                    m.setState(MessageData.MessageState.ERROR);
                    MainActivity.messagesDb.updateMessage(m);
                    continue;
                }
                if (!MainActivity.actionBarManager.getDeviceDataFromIsn(ISN).isPresent()) {
                    m.setState(MessageData.MessageState.ERROR);
                    MainActivity.messagesDb.updateMessage(m);
                    continue;
                }

                // Skip messages newer than the last one the buoy reports as sent
                BluetoothDeviceData b = MainActivity.actionBarManager.getDeviceDataFromIsn(ISN).orElse(null);
                if (b != null) {
                    int lastMessageSent = b.lastMessageSent;
                    // A lastMessageSent of -1 also passes, so every SENDING message of such a buoy
                    // is polled. With lastMessageSent 5, ids 3 and 5 get a check while id 6 waits.
                    if (lastMessageSent == -1 || lastMessageSent >= m.getBuoyMessageId()) {
                       if (!messages_to_check.containsKey(ISN)) messages_to_check.put(ISN, new ArrayList<>());
                       messages_to_check.get(ISN).add(BluetoothMessageBuilder.checkMessageState(m.getBuoyMessageId()));
                    }
                }
            }
        }
        // Only the first buoy's batch is sent in each round
        final Iterator<Map.Entry<String, List<BluetoothCommand>>> iterator = messages_to_check.entrySet().iterator();
        // HashMap order is unspecified, so which buoy goes first is not fixed. The other buoys'
        // messages are collected again and may be sent in later rounds.
        if (iterator.hasNext()) {
            Map.Entry<String, List<BluetoothCommand>> entry = iterator.next();
            gm.sendBluetoothCommandBatch(entry.getValue(), MainActivity.actionBarManager.getDeviceDataFromIsn(entry.getKey()).orElse(null));
        }
        // Check again
        this.requestRefresh.postDelayed(new Runnable(){ public void run(){ MessageFragment.this.requestListRefresh(gm); }}, 5000L);
    }
    /**
     * Does nothing when no activity is attached. The result is always true, and the one caller
     * here ignores it.
     */
    private boolean sendCommand(BluetoothCommand command)
    {
        MainActivity a = (MainActivity)getActivity();
        if (a != null) a.sendBluetoothCommand(command);
        return true;
    }

    /**
     * Called with the reply to a free message. A field 3 of "01" accepts the message: it takes the
     * hex id from field 2, is tied to the replying buoy, is saved and appended to the list as
     * SENDING, and the box is cleared. Any other value leaves the text in place for another try.
     */
    public void handleSendResponse(  MessageReceiverService service, BluetoothCommand command,
                                        MessageData m, GuiManager guiManager, BluetoothDeviceData d, String message)
    {
        // Unregistered first, so later replies of this type no longer reach this send.
        service.unregisterMessageConsumer(command.responseType, this.sendMessageConsumer);

        // A reply with fewer than four comma-separated fields throws
        // ArrayIndexOutOfBoundsException at the index below.
        String[] fragments = message.split(",");

        if ("01".equals(fragments[3])) {
            // Integer.parseInt accepts a leading plus sign, so the prefix does not change the
            // result; a field of "1A" parses as 26.
            m.setBuoyMessageId(Integer.parseInt("+" + fragments[2], 16));
            m.setBuoy(d.isn);
            m.setState(MessageData.MessageState.SENDING);

            MainActivity.messagesDb.addMessage(m);

            MessageListAdapter adapter = messagesViewModel.getAdapter().getValue();
            Objects.requireNonNull(adapter);

            adapter.add(m);
            binding.messageBox.setText("");
        }

        // The message box is enabled again whatever the response
        binding.messageBox.setEnabled(true);
        // Recomputes the button from the current text and device. After a success the box is
        // empty, so the button stays disabled until new text is typed.
        refreshNewMessageBoxState();
    }

    /**
     * Derives the send button and balance box from the text's byte length and device d. The button
     * needs a valid length and room to send: d must be present and have messages left, an SOS
     * enabled, or a deviceVersion of at most 13.
     */
    void refreshNewMessageBoxState(@Nullable BluetoothDeviceData d)
    {
        final int mlength = binding.messageBox.getText().toString().getBytes().length;
        // Sending is allowed for 1 to 80 bytes, counted as the length box counts them. The text
        // turns red outside that range, including when empty.
        boolean rmInvariant = mlength > 0 && mlength <= 80;
        boolean spaceAvail = d != null && (d.availableMessages > 0 || d.isAnySosEnabled() || d.deviceVersion <= 13);
        boolean buttonEnabled = rmInvariant && spaceAvail;

        binding.buttonSend.setEnabled(buttonEnabled);
        binding.buttonSend.setAlpha(buttonEnabled ? 1.0f : 0.5f);
        binding.messageBox.setTextColor(rmInvariant ? Color.BLACK : Color.RED);

        // The balance is hidden with no device and in the same SOS or low-version cases that
        // bypass the message count. With availableMessages 3 on version 14 and no SOS, it shows.
        binding.balanceBox.setVisibility((d == null || d.isAnySosEnabled() || d.deviceVersion <= 13) ? android.view.View.GONE : android.view.View.VISIBLE);
        if (d != null) binding.balanceBox.setText(this.getResources().getString(R.string.balance_box, d.availableMessages));
        else binding.balanceBox.setText(this.getResources().getString(R.string.balance_box, 0));
    }

    /**
     * Fetches the activity-scoped DevicesViewModel on every call and uses its current device, so
     * callers need no reference to it. Requires an attached activity.
     */
    private void refreshNewMessageBoxState()
    {
        FragmentActivity owner = requireActivity();
        ViewModelStore store = owner.getViewModelStore();
        ViewModelProvider.Factory factory = owner.getDefaultViewModelProviderFactory();
        CreationExtras extras = owner.getDefaultViewModelCreationExtras();
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        Class<DevicesViewModel> modelClass = DevicesViewModel.class;
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        final DevicesViewModel devices = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), modelClass);
        this.refreshNewMessageBoxState(devices.getCurrentDevice().getValue());
    }

    /**
     * Handles the buoy's report on the state of a sent message
     */
    public void handleBuoyResponse(@NonNull GuiManager guiManager, BluetoothDeviceData d, @NonNull String message)
    {
        // Parses a ':FF,43' report: a field 3 of "01" means the buoy reports the message sent, and
        // field 2 is its hex id. Reports with fewer than four fields throw here.
        String[] splitPayload = message.split(",");
        final boolean sent = "01".equals(splitPayload[3]);
        final int buoyMessageId = Integer.parseInt(splitPayload[2], 16);
        // Only update the list while this fragment is shown
        if (((MainActivity)guiManager).getSupportFragmentManager().findFragmentById(R.id.container) instanceof MessageFragment) {
            if (sent) {
                MessageListAdapter adapter = messagesViewModel.getAdapter().getValue();
                Objects.requireNonNull(adapter);
                List<MessageData> l = adapter.toList();
                // The loop does not break, so every entry with this id from the replying buoy is
                // marked SENT; ids are the buoy's own, so another buoy's entries are left. A message
                // not confirmed is polled again by requestListRefresh's own next round.
                for (int i = 0; i < l.size(); ++i) {
                    // With a null device no entry matches, so nothing is marked.
                    if (l.get(i).getBuoyMessageId() == buoyMessageId && d != null && d.isn.equals(l.get(i).getBuoy())) {
                        l.get(i).setState(MessageData.MessageState.SENT);
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Called by the adapter observer each time the view model publishes an adapter.
     */
    void setListAdapter(MessageListAdapter a)
    {
        binding.listaMensajes.setAdapter(a);
        Log.d("MSG_FRAGMENT", "Adapter añadido con " + a.getItemCount() + " elementos");
    }

    /**
     * Only the latest listener is kept in scrollListener, and that is the one onDestroyView
     * removes.
     */
    void scrollOnAdapterChange(MessageListAdapter a)
    {
        scrollListener = changed -> scrollToLastMessage(a);
        a.addOnMessageListAdapterChangeListener(scrollListener);
    }

    private void scrollToLastMessage(@NonNull MessageListAdapter a)
    {
        // Targets the last position from the adapter's current item count.
        binding.listaMensajes.scrollToPosition(a.getItemCount() - 1);
    }

    private static final int MAX_MESSAGE_LENGTH = 80;
    /**
     * Updates the remaining-length label and the send button on each edit. The remaining count
     * goes negative past the limit, so 85 bytes shows -5.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts bytes in the platform charset (UTF-8 on Android), so "ñ" uses two of the 80.
            final int byte_length = s.toString().getBytes().length;
            MessageFragment.this.binding.lengthBox.setText(MessageFragment.this.getResources().getString(R.string.length_box, (MAX_MESSAGE_LENGTH - byte_length)));
            MessageFragment.this.refreshNewMessageBoxState();
        }

        public void afterTextChanged(Editable s) {}
    };

    public MessageFragment() { super(); }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Takes MessagesViewModel from the activity's store with the default key. The adapter it
        // holds therefore outlives this fragment's views and is shared with other users of that
        // model.
        super.onCreate(savedInstanceState);

        FragmentActivity owner = requireActivity();
        ViewModelStore store = owner.getViewModelStore();
        ViewModelProvider.Factory factory = owner.getDefaultViewModelProviderFactory();
        CreationExtras extras = owner.getDefaultViewModelCreationExtras();
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        Class<MessagesViewModel> modelClass = MessagesViewModel.class;
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        this.messagesViewModel = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), modelClass);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.binding = FragmentMessagesBinding.inflate(inflater, container, false);

        // The device model is looked up here as well because the send button's click listener
        // needs it.
        FragmentActivity owner = requireActivity();
        ViewModelStore store = owner.getViewModelStore();
        ViewModelProvider.Factory factory = owner.getDefaultViewModelProviderFactory();
        CreationExtras extras = owner.getDefaultViewModelCreationExtras();
        ViewModelProvider provider = new ViewModelProvider(store, factory, extras);
        Class<DevicesViewModel> modelClass = DevicesViewModel.class;
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        final DevicesViewModel devices = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName), modelClass);

        // Refresh the message box state when the current device changes
        devices.getCurrentDevice().observe(getViewLifecycleOwner(), device -> refreshNewMessageBoxState(device));

        // Tied to the view lifecycle, so the menu is removed when the view is destroyed and added
        // again with the next view.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short list against the bottom, next to the message box.
        mLayoutManager.setStackFromEnd(true);
        binding.listaMensajes.setLayoutManager(mLayoutManager);

        // Observe the messagesViewModel so the UI gets updated when the adapter gets set
        this.messagesViewModel.getAdapter().observe(getViewLifecycleOwner(), adapter -> setListAdapter(adapter));

        // Show the remaining length and watch the text
        this.binding.lengthBox.setText(this.getResources().getString(R.string.length_box, MAX_MESSAGE_LENGTH));
        // The watcher is one field instance, added to each new message box.
        this.binding.messageBox.addTextChangedListener(mTextEditorWatcher);

        binding.buttonSend.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                MessageFragment.this.sendMessage(devices, v);
            }
        });

        // Sets the initial button and balance state before any text change or device update
        // arrives.
        refreshNewMessageBoxState();
        // Starts the polling loop, dropping the one an earlier view of this fragment started. This
        // requires the activity to implement GuiManager.
        requestRefresh.removeCallbacksAndMessages(null);
        // Needs the Handler from onAttach. The host activity passed here becomes gm for every
        // later round too.
        requestListRefresh((GuiManager)getActivity());

        // Scroll to the last message whenever the adapter's list changes
        messagesViewModel.getAdapter().observe(getViewLifecycleOwner(), adapter -> scrollOnAdapterChange(adapter));
        MessageListAdapter a = messagesViewModel.getAdapter().getValue();
        // onCreateView assumes the view model already holds an adapter and throws otherwise.
        Objects.requireNonNull(a);

        // Scrolls now and again after 100 ms, since the first call can come before the list has
        // laid out its items.
        binding.listaMensajes.scrollToPosition(a.getItemCount() - 1);
        binding.listaMensajes.postDelayed(new Runnable(){
            public void run(){
                MessageFragment.this.scrollToLastMessage(a);
            }
        }, 100);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView()
    {
        // The adapter lives in the view model beyond this view, so the listeners that reach into
        // binding and the menu are removed here.
        MessageListAdapter a = messagesViewModel.getAdapter().getValue();
        Objects.requireNonNull(a);
        a.removeOnMessageListAdapterChangeListener(scrollListener);
        a.removeOnSelectionModeChangeListener(selectionModeListener);
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // The no-argument Handler binds to the calling thread's Looper, here the main thread, so
        // polling rounds run on the UI thread.
        this.requestRefresh = new Handler();
        // Add a new function to handle the ack message
        this.onResponseReceived = ServiceDeclaration.getInstance(MessageReceiverService.class).service.
                registerMessageConsumer(":FF,43", this::handleBuoyResponse);
    }

    @Override
    public void onDetach()
    {
        // Uses the reference kept in onAttach, so only this fragment's consumer is removed.
        ServiceDeclaration.getInstance(MessageReceiverService.class).service.
                unregisterMessageConsumer(":FF,43", onResponseReceived);

        super.onDetach();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater m)
    {
        // Inflates the message menu and ties the delete item's visibility to the adapter's
        // selection mode.
        m.inflate(R.menu.message_menu, menu);

        MessageListAdapter a = messagesViewModel.getAdapter().getValue();
        Objects.requireNonNull(a);

        // The delete item is shown only while the adapter is in selection mode. The listener for
        // an earlier menu is replaced.
        a.removeOnSelectionModeChangeListener(selectionModeListener);
        // Captures this menu, so the listener shows or hides the delete item of the menu it was
        // made for.
        selectionModeListener = b -> {
            MenuItem item = menu.findItem(R.id.action_delete_messages);
            item.setVisible(b);
        };
        a.addOnSelectionModeChangeListener(selectionModeListener);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        // Resyncs the delete item with the current selection mode each time the menu is prepared.
        final MessageListAdapter a = messagesViewModel.getAdapter().getValue();
        final MenuItem deleteItem = menu.findItem(R.id.action_delete_messages);

        Objects.requireNonNull(a);
        deleteItem.setVisible(a.isInSelectMode());
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem m)
    {
        // Only the delete item is handled; returning false lets other menu providers handle the
        // rest.
        int id = m.getItemId();
        if (id == R.id.action_delete_messages) {
            MessageListAdapter a = messagesViewModel.getAdapter().getValue();
            Objects.requireNonNull(a);
            a.deleteSelectedMessages();
            return true; // consumed
        }
        return false; // message not handled by the menu
    }

    /**
     * Nothing needs restoring when the menu closes.
     */
    @Override
    public void onMenuClosed(@NonNull Menu m)
    {
    }
}
