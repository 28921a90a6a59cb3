package com.bribevia.zlogbook.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.GuiManager;
import com.bribevia.zlogbook.MainActivity;
import com.bribevia.zlogbook.PositionWidget;
import com.bribevia.zlogbook.R;
import com.bribevia.zlogbook.adapters.FishListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothCommand;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageBuilder;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumer;
import com.bribevia.zlogbook.data.FishType;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.databinding.FragmentSetBinding;
import com.bribevia.zlogbook.fragments.dialogs.CapturePickerFragment;
import com.bribevia.zlogbook.fragments.dialogs.CoordinatePickerFragment;
import com.bribevia.zlogbook.fragments.dialogs.DateTimePickerFragment;
import com.bribevia.zlogbook.services.MessageReceiverService;
import com.bribevia.zlogbook.services.ServiceDeclaration;
import com.bribevia.zlogbook.utils.SimpleItemTouchHelperCallback;
import com.bribevia.zlogbook.viewmodels.DevicesViewModel;

import java.time.ZoneId;
import java.time.ZonedDateTime;

// Klasa koja stvara i inicijalizira fragment za entry za set ulova.
public class SetFragment extends Fragment
{
    private SetData set;

    private FishListAdapter adapter = null;

    private BluetoothMessageConsumer gpsConsumer = null;
    private PositionWidget autoPositionRequest = null;

    private FragmentSetBinding binding = null;

    private DevicesViewModel devices = null;
    private BluetoothMessageConsumer onResponseReceived = null;

    private Handler requestRefresh = null;

    // Obrađuje odgovor uređaja s GPS podacima i upisuje ih u poziciju koja ih je zatražila.
    void handleGpsResponse(GuiManager gui, BluetoothDeviceData device, String message)
    {
        // The consumer is removed on the first response, so each GPS request is answered at most
        // once. The auto buttons come back even when the message is invalid.
        Log.d("AUTO_COORDINATES", message);
        ServiceDeclaration.getInstance(MessageReceiverService.class).service
                .unregisterMessageConsumer(":FF,44", gpsConsumer);
        binding.startPosition.setAutoEnabled(true);
        binding.endPosition.setAutoEnabled(true);

        if ((autoPositionRequest != null) && BluetoothMessageBuilder.isMessageValid(message))
        {
            // The first seven characters are dropped before splitting. After that, field 0 is the
            // buoy timestamp, field 1 the latitude and field 2 the longitude, all in hex.
            String[] fields = message.substring(7).split(",");
            // Parsing as long and casting to int keeps only the low 32 bits of the hex value.
            int rawLatitude = (int) Long.parseLong(fields[1], 16);
            // Širina dolazi kao 23-bitna vrijednost s predznakom
            int latitude = ((rawLatitude >> 22) & 1) == 1 ? rawLatitude | 0xff800000 : rawLatitude & 0x7fffff;

            SetData.PositionData position = autoPositionRequest.getPosition();
            // Longitude gets no 23-bit sign extension; it is the low 32 bits of the parsed value.
            // Both coordinates are divided by 10.
            position.setCoordinates(latitude / 10.0F, (int) Long.parseLong(fields[2], 16) / 10.0F);
            position.setBuoyTimestamp(Long.parseLong(fields[0], 16));
            position.setAutomatic(true);
            autoPositionRequest.setPosition(position);
        }
        // Cleared in every case, so a late or repeated response cannot write into a widget from an
        // earlier request.
        autoPositionRequest = null;
    }

    // Obrađuje odgovor uređaja na slanje seta; ako je set prihvaćen, označava ga poslanim i ponovno prikazuje.
    void handleSendResponse(GuiManager gui, BluetoothDeviceData device, String message)
    {
        // Field 2 is the message id in hex and field 3 is the acceptance flag; only "01" counts as
        // accepted.
        String[] fields = message.split(",");
        boolean accepted = "01".equals(fields[3]);
        int messageId = Integer.parseInt(fields[2], 16);

        // Runs only while a SetFragment is in the screen container. A response arriving while another
        // screen is shown is ignored.
        if (((MainActivity) gui).getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetFragment)
        {
            // A response for a different message id, or from a buoy that is not the set's sender,
            // leaves the state alone but still schedules a status refresh.
            if (accepted && (set.getMessageId() == messageId) && (device != null) && device.isn.equals(set.getSender()))
            {
                set.setState(SetData.SetState.SENT);

                FragmentActivity activity = (FragmentActivity) gui;
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // A new fragment is built from the updated set, so the shown screen reflects the
                // SENT state.
                fragmentTransaction.replace(R.id.container, SetFragment.newInstance(set), null);
                fragmentTransaction.commitAllowingStateLoss();
                activity.setTitle(R.string.menu_sets_list);
            }

            // Polls again after 5 s whether or not the set was accepted, in place of the round
            // already pending, so each reply keeps the one polling loop instead of adding one.
            requestRefresh.removeCallbacksAndMessages(null);
            requestRefresh.postDelayed(() -> requestSendStatusRefresh(gui), 5000L);
        }
    }

    // Postavlja datum i vrijeme odabrane u pickeru na poziciju widget-a.
    static void applyDateTime(
            PositionWidget widget, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute)
    {
        // Seconds and nanos are zeroed and the device's default zone is used. monthOfYear must be
        // 1-12; out-of-range fields throw DateTimeException.
        ZonedDateTime dateTime = ZonedDateTime.of(year, monthOfYear, dayOfMonth, hourOfDay, minute, 0, 0, ZoneId.systemDefault());

        // Postavljamo datum i vrijeme u jednu od pozicija widget-a
        SetData.PositionData position = widget.getPosition();
        position.setTimestamp(dateTime.toInstant().toEpochMilli());
        // Any value entered by hand marks the position as not automatic.
        position.setAutomatic(false);
        widget.setPosition(position);
    }

    public static SetFragment newInstance(SetData set)
    {
        SetFragment fragment = new SetFragment();
        Bundle bundle = new Bundle();
        // Read back under the same "set" key in onCreateView.
        bundle.putParcelable("set", set);
        fragment.setArguments(bundle);

        return fragment;
    }

    // Postavlja koordinate odabrane u pickeru (u sekundama luka) na poziciju widget-a.
    static void applyCoordinates(PositionWidget positionWidget,
                                         int latitudeDegrees, int latitudeMinutes, float latitudeSeconds,
                                         int longitudeDegrees, int longitudeMinutes, float longitudeSeconds)
    {
        // The value is in arc seconds: minutes * 60 plus |degrees| * 3600 plus seconds. For -1
        // degree, 30 minutes and 15.5 s this gives 1800 + 3600 + 15.5 = 5415.5, negated below to
        // -5415.5. Degrees of 0 add nothing.
        double latitude = latitudeMinutes * 60 + Math.abs(latitudeDegrees) * 60 * 60 + latitudeSeconds;
        double longitude = longitudeMinutes * 60 + Math.abs(longitudeDegrees) * 60 * 60 + longitudeSeconds;

        if (latitudeDegrees < 0)
        {
            latitude = -1 * latitude;
        }

        if (longitudeDegrees < 0)
        {
            longitude = -1 * longitude;
        }

        SetData.PositionData position = positionWidget.getPosition();
        position.setCoordinates(latitude, longitude);
        position.setAutomatic(false);
        positionWidget.setPosition(position);
    }

    // Dodaje ribu odabranu u pickeru u set ulova i u listu.
    void addFishFromPicker(FishType fishType, int count)
    {
        adapter.add(MainActivity.messagesDb.addFishToSet(fishType, count, set));
    }

    // Otvara picker za dodavanje ribe u set.
    void onCapturePickerClick(View view)
    {
        CapturePickerFragment captureRequest = new CapturePickerFragment();
        captureRequest.show(getParentFragmentManager(), "dateTimeRequest");
        captureRequest.setOnCaptureSetListener(this::addFishFromPicker);
    }

    // Traži GPS podatke od uređaja za zadanu poziciju.
    void requestAutomaticDataListener(PositionWidget autoPositionRequest)
    {
        BluetoothCommand command = BluetoothMessageBuilder.requestGPS();
        // Only one GPS request can be pending, because it is tracked in this single field. Both
        // auto buttons are disabled below until the response arrives.
        this.autoPositionRequest = autoPositionRequest;
        // Registered before sending, so a fast response is not missed.
        gpsConsumer = MainActivity.getMessageReceiver().registerMessageConsumer(command.responseType, this::handleGpsResponse);

        if (sendCommand(command))
        {
            binding.startPosition.setAutoEnabled(false);
            binding.endPosition.setAutoEnabled(false);
        }
        else
        {
            MainActivity.getMessageReceiver().unregisterMessageConsumer(command.responseType, gpsConsumer);
            this.autoPositionRequest = null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // The no-argument Handler binds to the looper of the thread calling onAttach, so refresh
        // callbacks run there.
        requestRefresh = new Handler();

        // Registered for the whole time the fragment is attached and removed in onDetach.
        onResponseReceived = ServiceDeclaration.getInstance(MessageReceiverService.class).service
                .registerMessageConsumer(":FF,43", this::handleSendResponse);
    }

    // Dohvaća view model uređaja zajednički s aktivnošću.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        devices = new ViewModelProvider(requireActivity()).get(DevicesViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = FragmentSetBinding.inflate(inflater, container, false);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            set = bundle.getParcelable("set");
        }
        // With no arguments or no parcelled set, a new empty set is created in the database.
        if (set == null)
        {
            set = MainActivity.messagesDb.createEmptySet();
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        binding.fishList.setLayoutManager(layoutManager);

        adapter = new FishListAdapter(set, set.getFishes());
        adapter.setEditable(set.getState() == SetData.SetState.OPEN);
        // Clearing first leaves exactly one total-weight listener on this adapter.
        adapter.clearOnFishListAdapterChangeListeners();
        adapter.addOnFishListAdapterChangeListener(adapter ->
                binding.totalWeight.setText(getResources().getString(R.string.total_weight_format, set.getTotalWeight())));

        // Swiping is allowed only while the set is OPEN.
        ItemTouchHelper swipe = new ItemTouchHelper(new SimpleItemTouchHelperCallback(binding.getRoot(), adapter,
                set.getState() == SetData.SetState.OPEN, set.getState() == SetData.SetState.OPEN));
        swipe.attachToRecyclerView(binding.fishList);

        binding.fishList.setAdapter(adapter);

        binding.startPosition.setPosition(set.getStartPosition());
        binding.startPosition.addOnAutomaticDataRequestedListener(this::requestAutomaticDataListener);
        binding.startPosition.addOnCoordinatesRequestedListener(this::requestCoordinatesListener);
        binding.startPosition.addOnDateTimeRequestedListener(this::requestDateTimeListener);
        binding.startPosition.setEditable(set.getState() == SetData.SetState.OPEN);

        binding.endPosition.setPosition(set.getEndPosition());
        binding.endPosition.addOnAutomaticDataRequestedListener(this::requestAutomaticDataListener);
        binding.endPosition.addOnCoordinatesRequestedListener(this::requestCoordinatesListener);
        binding.endPosition.addOnDateTimeRequestedListener(this::requestDateTimeListener);
        binding.endPosition.setEditable(set.getState() == SetData.SetState.OPEN);

        binding.totalWeight.setText(getResources().getString(R.string.total_weight_format, set.getTotalWeight()));

        if (set.getState() == SetData.SetState.OPEN)
        {
            binding.bAddFish.setOnClickListener(this::onCapturePickerClick);
            binding.bAddFish.setVisibility(View.VISIBLE);
        }
        else
        {
            binding.bAddFish.setVisibility(View.GONE);
        }

        // The current-device observer registered below can change this visibility again.
        if (set.getState() != SetData.SetState.SENT)
        {
            binding.bSend.setOnClickListener(this::sendSet);
            binding.bSend.setVisibility(View.VISIBLE);
        }
        else
        {
            binding.bSend.setVisibility(View.GONE);
        }

        switch (set.getState())
        {
            case SENT:
                if (set.getSender() != null)
                {
                    binding.sendStatus.setText(getResources().getString(R.string.sent, set.getSender()));
                }
                else
                {
                    binding.sendStatus.setText(R.string.sent_no_set);
                }

                binding.sendStatus.setTextColor(Color.DKGRAY);
                binding.sendStatus.setBackgroundColor(Color.parseColor("#FFD5FDD5"));
                binding.sendStatus.setVisibility(View.VISIBLE);
                break;

            case CANCELLED:
                binding.sendStatus.setText(R.string.cancelled);
                binding.sendStatus.setTextColor(Color.RED);
                binding.sendStatus.setBackgroundColor(Color.parseColor("#FFFFCCCC"));
                binding.sendStatus.setVisibility(View.VISIBLE);
                break;

            case SENDING:
                if (set.getSender() != null)
                {
                    binding.sendStatus.setText(getResources().getString(R.string.sending, set.getSender()));
                }
                else
                {
                    binding.sendStatus.setText(R.string.sending_no_logger);
                }
                binding.sendStatus.setTextColor(Color.DKGRAY);
                binding.sendStatus.setBackgroundColor(Color.YELLOW);
                binding.sendStatus.setVisibility(View.VISIBLE);
                break;

            default:
                binding.sendStatus.setVisibility(View.GONE);
                break;
        }
        // Starts the status polling loop, dropping the one an earlier view of this fragment
        // started; it does nothing unless the set is SENDING with a known sender.
        requestRefresh.removeCallbacksAndMessages(null);
        requestSendStatusRefresh((GuiManager) getActivity());

        adapter.setFragmentManager(getParentFragmentManager());
        devices.getCurrentDevice().observe(getViewLifecycleOwner(), this::updateSendButtonVisibility);

        return binding.getRoot();
    }

    @Override
    public void onDestroy()
    {
        // The set is written back on every destroy, including state changes made while polling,
        // and the polling loop ends with the fragment.
        MainActivity.messagesDb.updateSet(set);
        requestRefresh.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    // Metoda koja uklanja consumer odgovora na slanje seta unutar servisa za primanje poruka
    @Override
    public void onDetach()
    {
        super.onDetach();
        ServiceDeclaration.getInstance(MessageReceiverService.class).service
                .unregisterMessageConsumer(":FF,43", onResponseReceived);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The parent fragment manager can change across pauses, so the adapter gets it again.
        adapter.setFragmentManager(getParentFragmentManager());
    }

    // Event listener koji otvara fragment pickera za koordinate, kada korisnik pritisne na gumb za koordinate.
    void requestCoordinatesListener(PositionWidget widget)
    {
        CoordinatePickerFragment coordinateRequest = new CoordinatePickerFragment();

        SetData.PositionData position = widget.getPosition();
        // The picker is prefilled only when coordinates already exist.
        if (position.areCoordinatesSet())
        {
            coordinateRequest.setLatitude(position.getLatitude());
            coordinateRequest.setLongitude(position.getLongitude());
        }

        coordinateRequest.show(getParentFragmentManager(), "dateTimeRequest");
        coordinateRequest.setOnCoordinatesSetListener(
                (latitudeDegrees, latitudeMinutes, latitudeSeconds, longitudeDegrees, longitudeMinutes, longitudeSeconds) ->
                        applyCoordinates(widget, latitudeDegrees, latitudeMinutes, latitudeSeconds,
                                longitudeDegrees, longitudeMinutes, longitudeSeconds));
    }

    // Metoda koja se otprema set poruku pri akciji pritiska send buttona u trenutnome sučelju.
    void sendSet(View view)
    {
        GuiManager gui = ((GuiManager) getActivity());

        BluetoothDeviceData sender;
        // A stored sender ISN takes priority over the currently selected device. Either lookup may
        // yield null.
        if (set.getSender() != null)
        {
            sender = MainActivity.actionBarManager.getDeviceDataFromIsn(set.getSender()).orElse(null);
        }
        else
        {
            sender = devices.getCurrentDevice().getValue();
        }

        if ((gui != null) && set.isValid(gui) && sendCommand(BluetoothMessageBuilder.sendSetMessage(set, sender)))
        {
            // Only a set whose send went out waits for the buoy's reply.
            MainActivity.setToSend = set;

            // Pretpostavka je da ćemo sada značiti da će odašiljač ove poruke biti spremljen, ali
            // nećemo znati za sigurno dok ne primimo send potvrdu od trenutno odabranog uređaja.
            set.setSender(sender != null ? sender.isn : null);

            // SENDING is stored before the screen is rebuilt, so the new instance starts polling.
            set.setState(SetData.SetState.SENDING);

            MainActivity.messagesDb.updateSet(set);

            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, SetFragment.newInstance(set), null);
            fragmentTransaction.commitAllowingStateLoss();
            ((FragmentActivity) binding.getRoot().getContext()).setTitle(R.string.menu_sets_list);
        }
    }

    // Metoda koja pokazuje i čini klikabilnim send gumb ako je uređaj dodan, ali sakriva gumb i postavlja stanja na defaultna
    // ako se učaj baš isključio.
    public void updateSendButtonVisibility(BluetoothDeviceData device)
    {
        if (device != null)
        {
            // With a device present, the button needs the device's logbook flag and a set not yet
            // sent.
            binding.bSend.setVisibility(device.isLogBookEnabled() && set.getState() != SetData.SetState.SENT ? View.VISIBLE : View.GONE);
            binding.startPosition.setAutoEnabled(true);
            binding.endPosition.setAutoEnabled(true);
        }
        else
        {
            binding.bSend.setVisibility(View.GONE);
            binding.startPosition.setAutoEnabled(false);
            binding.endPosition.setAutoEnabled(false);
        }
    }

    // Event listener koji otvara fragment pickera za date i time, kada korisnik pritisne na gumb za /k-t/.
    void requestDateTimeListener(PositionWidget widget)
    {
        DateTimePickerFragment dateTimeRequest = new DateTimePickerFragment();

        SetData.PositionData position = widget.getPosition();
        // The picker is prefilled only when a timestamp already exists.
        if (position.isTimestampSet())
        {
            dateTimeRequest.setTimestamp(position.getTimestamp());
        }
        dateTimeRequest.show(getParentFragmentManager(), "dateTimeRequest");
        dateTimeRequest.setOnDateTimeSetListener((year, monthOfYear, dayOfMonth, hourOfDay, minute) ->
                applyDateTime(widget, year, monthOfYear, dayOfMonth, hourOfDay, minute));
    }

    // Metoda koje šalje poruke za provjeru statusa slanja setova ulova.
    void requestSendStatusRefresh(GuiManager gui)
    {
        // The loop keeps itself going every 10 s. It stops once the state leaves SENDING, the
        // sender is unknown or the fragment is destroyed.
        if ((set.getState() == SetData.SetState.SENDING) && (set.getSender() != null))
        {
            BluetoothDeviceData sender = MainActivity.actionBarManager.getDeviceDataFromIsn(set.getSender()).orElse(null);
            if (sender != null)
            {
                // A status check is sent only when the sender has no last message (-1) or has
                // reached this set's message id.
                if ((sender.lastMessageSent == -1) || (sender.lastMessageSent >= set.getMessageId()))
                {
                    gui.sendBluetoothCommand(BluetoothMessageBuilder.checkMessageState(set.getMessageId()), sender);
                }

                requestRefresh.postDelayed(() -> requestSendStatusRefresh(gui), 10000L);
            }
            else
            {
                // If the sender ISN no longer resolves to a device, the set is cancelled and
                // polling ends. The change is stored by the next updateSet.
                set.setState(SetData.SetState.CANCELLED);
            }
        }
    }

    // Metoda koja otprema bluetooth poruku.
    private boolean sendCommand(BluetoothCommand command)
    {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null)
        {
            activity.sendBluetoothCommand(command);
        }

        // The result is true whether or not an activity was attached.
        return true;
    }
}
