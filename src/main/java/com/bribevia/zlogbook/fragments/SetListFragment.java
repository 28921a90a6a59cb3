/*
 * Shows the stored sets in a swipeable list and keeps polling Bluetooth devices for the state of
 * sets still marked SENDING. When the view is created, and again five seconds after each state
 * reply, requestListRefresh builds state-check commands for the sending sets and sends one
 * device's batch through the GuiManager. handleMessageReceived parses a reply, marks matching sets
 * SENT and schedules the next refresh on the shared Handler. onAttach must run before any reply or
 * refresh, since it creates that Handler and registers the consumer that onDetach removes.
 */
package com.bribevia.zlogbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.ReceivedMessageDispatcher;
import com.bribevia.zlogbook.adapters.SetListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.databinding.FragmentSetListBinding;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.utils.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Displays the sets, by using {@link SetListAdapter} as an adapter
 */
public class SetListFragment extends Fragment {

    /**
     * Set in onCreateView, it holds the list view and the add button.
     */
    FragmentSetListBinding binding = null;

    /**
     * Created in onCreate, so every later callback here assumes it is non-null.
     */
    private SetListAdapter adapter = null;

    RecyclerView.LayoutManager mLayoutManager = null;

    /**
     * Handle returned by the registration in onAttach, kept so onDetach can unregister the same
     * consumer.
     */
    private BluetoothMessageConsumer onResponseReceived = null;
    /**
     * Created in onAttach; every delayed refresh goes through it, so a new reply can cancel the
     * pending ones.
     */
    private Handler requestRefresh = null;

    /**
     * The static entry points forward to the private implementations, letting helper classes such
     * as SetListRefreshTask call them.
     */
    public static void onAddSetClicked(SetListFragment fragment, View view) {
        fragment.onAddSetClickImpl(view);
    }

    public static void refreshAfterSent(SetListFragment fragment, GuiManager supportActivity) {
        fragment.refreshAfterSentImpl(supportActivity);
    }

    public static void handleMessageReceived(SetListFragment fragment, GuiManager supportActivity, BluetoothDeviceData deviceData, String s) {
        fragment.handleMessageReceivedImpl(supportActivity, deviceData, s);
    }

    public static void refreshAfterRetry(SetListFragment fragment, GuiManager supportActivity) {
        fragment.refreshAfterRetryImpl(supportActivity);
    }

    /**
     * Both the sent path and the retry path run the same full list refresh.
     */
    private void refreshAfterSentImpl(GuiManager supportActivity) {
        requestListRefresh(supportActivity);
    }

    private void refreshAfterRetryImpl(GuiManager supportActivity) {
        requestListRefresh(supportActivity);
    }

    /**
     * Handles one state-check reply. The example "T10:FF,43,05,01" splits on commas into four
     * fields. Field 2, "05", read as hex gives message id 5, and field 3, "01", means success. A
     * reply with fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-hex id
     * throws NumberFormatException.
     */
    private void handleMessageReceivedImpl(GuiManager supportActivity, BluetoothDeviceData deviceData, String s) {

        // Split successMessageResponse
        // T10:FF,43,05,01.
        // CONTROL
        // :FF,43,05,01

        // :ISN,43,numID,Error code

        String[] words = s.split(",");
        String error_code = words[3];
        boolean success = "01".equals(error_code);
        int set_id = Integer.parseInt(words[2],16);

        // Requires the GuiManager to be a MainActivity. The reply is acted on only while this list
        // is the fragment in the container; otherwise it is dropped and no refresh is scheduled.
        Fragment frag = ((MainActivity)supportActivity).getSupportFragmentManager().findFragmentById(R.id.container);

        if (frag instanceof SetListFragment) {
            // Each reply replaces the refresh still pending, so the replies to one batch schedule
            // one refresh.
            requestRefresh.removeCallbacksAndMessages(null);
            if (success) {
                List<SetData> al = adapter.toList();
                int len = al.size();
                // Every set of the replying buoy whose message id matches is marked SENT.
                for (int i = 0; i < len; i++) {
                    // A set matches only when both the message id and the replying device's ISN
                    // agree, so with a null deviceData no set is marked.
                    if (al.get(i).getMessageId() == set_id && deviceData != null && deviceData.isn.equals(al.get(i).getSender())) {
                        al.get(i).setState(SetData.SetState.SENT);
                        adapter.notifyItemChanged(i);
                        // One refresh is posted for each matching set, so several matches queue
                        // several refreshes five seconds out. If nothing matches, no refresh is
                        // scheduled at all.
                        requestRefresh.postDelayed(new SetListRefreshTask(this, supportActivity, 0), 5000);
                    }
                }
            } else {
                // POSSIBLE ENDLESS LOOP
                requestRefresh.postDelayed(new SetListRefreshTask(this, supportActivity, 1), 5000);
            }
        }
    }

    /**
     * Rebuilds the pending state checks: each SENDING set yields one check command, grouped under
     * its sender ISN. Sets with no sender, or whose sender the action bar manager no longer finds,
     * become CANCELLED and are saved. Sets in any other state are skipped.
     */
    private void requestListRefresh(GuiManager supportActivity) {
        HashMap<String, List<BluetoothCommand>> message_map = new HashMap<>();
        List<SetData> sets = adapter.toList();
        for (SetData set : sets) {
            if (set.getState()==SetData.SetState.SENDING) {
                String deviceName = set.getSender();
                if (deviceName!=null) {
                    if (MainActivity.actionBarManager.getDeviceDataFromIsn(deviceName).orElse(null)==null) {
                        set.setState(SetData.SetState.CANCELLED);
                        MainActivity.messagesDb.updateSet(set);
                    } else {
                        // A check is queued only when the device reports no message yet (-1) or a
                        // last sent id at least the set's id. With lastMessageSent 7, set 5 is
                        // checked, while set 9 stays SENDING and waits for a later refresh.
                        BluetoothDeviceData device = MainActivity.actionBarManager.getDeviceDataFromIsn(deviceName).orElse(null);
                        // -1 means no message has been sent yet by the device
                        if (device != null && (device.lastMessageSent == -1 || device.lastMessageSent >= set.getMessageId())) {
                            if (!message_map.containsKey(deviceName))
                                message_map.put(deviceName, new ArrayList<>());
                            List<BluetoothCommand> message_list = message_map.get(deviceName);
                            // The key was just added if it was missing, so get cannot return null
                            // here.
                            Objects.requireNonNull(message_list).add(BluetoothMessageBuilder.checkMessageState(set.getMessageId()));
                        }
                    }
                } else {
                    set.setState(SetData.SetState.CANCELLED);
                    MainActivity.messagesDb.updateSet(set);
                }
            }
        }
        // Only the first device gets its batch sent
        for (Map.Entry<String, List<BluetoothCommand>> entry : message_map.entrySet()) {
            // HashMap iteration order is unspecified, so which device's batch goes out does not
            // follow list order. With no SENDING sets the map is empty and nothing is sent.
            BluetoothDeviceData devdata = MainActivity.actionBarManager.getDeviceDataFromIsn(entry.getKey()).orElse(null);
            supportActivity.sendBluetoothCommandBatch(entry.getValue(), devdata);
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The no-argument Handler binds to the calling thread's Looper, here the main thread, so
        // the delayed refreshes run on the UI thread.
        requestRefresh = new Handler();
        // Registered under the same key that onDetach uses to unregister, with this fragment
        // handed to the dispatcher.
        onResponseReceived = ServiceDeclaration.getInstance(MessageReceiverService.class).service.
                registerMessageConsumer(":FF,43", new ReceivedMessageDispatcher(3, this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here rather than in onCreateView, so the list survives view recreation for as long
        // as the fragment instance lives.
        adapter = new SetListAdapter();
        final SetListFragment fragment = this;

        // Tapping a set opens SetFragment with the set passed as a Parcelable under "set". Adding
        // the transaction to the back stack lets Back return to this list.
        adapter.addOnSetClickedEventListener(new SetListAdapter.OnSetClickedEventListener() {
            @Override
            public void onSetClickedEvent(SetData set) {
                Log.d("SLF_LISTENER","LISTENER EJECUTADO");
                FragmentTransaction transaction = fragment.requireActivity().getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putParcelable("set", set);
                transaction.replace(R.id.container, SetFragment.class, args).addToBackStack(null).commit();
            }
        });

        // Every stored set is loaded and then sorted once, in the order SetListAdapter defines.
        for(SetData set : MainActivity.messagesDb.getSets()) {
            adapter.add(set);
        }
        adapter.sort();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSetListBinding.inflate(inflater, container, false);
        mLayoutManager = new LinearLayoutManager(getContext());
        binding.setListView.setLayoutManager(mLayoutManager);

        // Attaches swipe handling, with the callback given the root view and the adapter.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(binding.getRoot(), adapter, false, true);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(binding.setListView);

        // Needs the hosting activity to be a GuiManager. It runs each time the view is created,
        // including on return from SetFragment through the back stack, so state checks restart
        // then.
        this.requestListRefresh((GuiManager)getActivity());

        binding.setListView.setAdapter(adapter);
        binding.bAddSet.setOnClickListener(new ButtonClickListener());

        return binding.getRoot();
    }

    /**
     * Passing null arguments opens SetFragment without a set, unlike a tap on an existing set.
     */
    private void onAddSetClickImpl(View view) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, SetFragment.class, null).addToBackStack(null).commit();
    }

    /**
     * A non-static inner class, so it can call the enclosing fragment's private onAddSetClickImpl.
     */
    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onAddSetClickImpl(view);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters with the key and handle stored in onAttach.
        ServiceDeclaration.getInstance(MessageReceiverService.class).service.
                unregisterMessageConsumer(":FF,43", this.onResponseReceived);
    }
}
