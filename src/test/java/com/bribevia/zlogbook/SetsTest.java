/*
 * Robolectric tests that drive the app's sets screens through AppHost: the list of stored sets,
 * the editor for one set with its dates, positions and catches, sending a set through a
 * StandInBuoy and polling it until it turns sent, and swipe-delete with undo. Each test launches a
 * host in try-with-resources, seeds MainActivity.messagesDb directly or by clicking, then advances
 * the main looper with idle, frame or idleFor so that dialogs, snackbars and lists catch up before
 * the asserts. The helpers at the bottom find views and fill dialogs, and they call the list's
 * ItemTouchHelper callback directly in place of touch gestures. Stored sets outlive a host within
 * a test, and two tests check this by launching a second host.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.adapters.FishListAdapter;
import com.bribevia.zlogbook.data.FishData;
import com.bribevia.zlogbook.data.FishType;
import com.bribevia.zlogbook.data.SetData;
import com.bribevia.zlogbook.fragments.SetFragment;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers fix an English locale and a 411 by 891 dp screen, so the English texts asserted
 * below and the list's row count hold on every machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-w411dp-h891dp")
public class SetsTest {

    /**
     * The date pattern the screens show, used to build expected row and field texts from epoch
     * milliseconds.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy/MM/dd - HH:mm:ss");

    @Test
    public void listShowsStoredSetsInOrderAndOpensThem() {
        try (AppHost host = AppHost.launch()) {
            long now = System.currentTimeMillis();
            // The open set has no end, because storedSet skips positions when end is 0, so only
            // its start time is set, two hours back, and then saved again.
            SetData open = storedSet(SetData.SetState.OPEN, null, 0, FishType.BDD, 4);
            open.getStartPosition().setTimestamp(now - 7200000);
            MainActivity.messagesDb.updateSet(open);
            SetData sent = storedSet(SetData.SetState.SENT, "SOS123456", now - 86400000L, FishType.BCAT, 12, FishType.BDD, 5);
            SetData cancelled = storedSet(SetData.SetState.CANCELLED, null, now - 3600000L, FishType.BDD, 3);

            host.open(R.id.navigation_sets);
            RecyclerView list = host.activity().findViewById(R.id.setListView);
            // The test expects the open set first, then the others by end time with the newest
            // first: cancelled, which ended an hour ago, then sent, which ended a day ago.
            assertEquals(3, list.getChildCount());
            assertRow(list, 0, "En curso...", "4 kg", 0xFFFAFAFA);
            assertRow(list, 1, shown(cancelled.getEndPosition().getTimestamp()), "3 kg", 0xFFFFCCCC);
            // The sent set's row weight is the sum of its catches: 12 + 5 = 17 kg.
            assertRow(list, 2, shown(sent.getEndPosition().getTimestamp()), "17 kg", 0xFFD5FDD5);
            assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.transaction_item_store)).getCurrentTextColor());

            list.getChildAt(2).performClick();
            idle();
            assertTrue(host.activity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetFragment);
            assertEquals("Total: 17 kg", text(host.activity().findViewById(R.id.totalWeight)));
            assertEquals("Sent from SOS123456", text(host.activity().findViewById(R.id.send_status)));
            // Opening a sent set shows its sender and hides the add-catch button, so a sent set
            // can't gain catches.
            assertEquals(View.GONE, host.activity().findViewById(R.id.bAddFish).getVisibility());

            host.open(R.id.navigation_sets);
            host.activity().findViewById(R.id.bAddSet).performClick();
            idle();
            assertEquals("Total: 0 kg", text(host.activity().findViewById(R.id.totalWeight)));
            assertEquals(View.VISIBLE, host.activity().findViewById(R.id.bAddFish).getVisibility());
            // The add button stores a new empty set at once, so three sets become four.
            assertEquals(4, MainActivity.messagesDb.getSets().size());
        }
    }

    @Test
    public void editingASetKeepsDatesPositionsAndCatches() {
        LocalDateTime start = LocalDateTime.now().minusHours(5).truncatedTo(ChronoUnit.MINUTES);
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_sets);
            host.activity().findViewById(R.id.bAddSet).performClick();
            idle();

            pickDateTime(host, R.id.startPosition, start);
            assertEquals(start.format(SHOWN), text(widgetField(host, R.id.startPosition, R.id.widget_position_edit_date)));

            // "3O" has a letter O in the minutes field, so the dialog must refuse it; the negative
            // degrees pick the S and W hemispheres.
            Dialog coordinates = openCoordinates(host, R.id.startPosition, "-43", "3O", "15.5", "-8", "15", "0");
            coordinates.findViewById(R.id.btnDialog).performClick();
            idle();
            assertEquals("The value entered is not valid", snackbar(host));
            assertTrue(coordinates.isShowing());
            // Lets that snackbar time out: one that must wait for another is held only weakly
            // meanwhile, and a garbage collection then drops the swipe's snackbar below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ((EditText) coordinates.findViewById(R.id.inputLatMinute)).setText("30");
            coordinates.findViewById(R.id.btnDialog).performClick();
            idle();
            assertFalse(coordinates.isShowing());
            // Line separators are normalized so the expected two-line text doesn't depend on the
            // platform.
            assertEquals("43° 30' 15.50\" S \n8° 15' 0.00\" W", text(widgetField(host, R.id.startPosition, R.id.widget_position_edit_coord)).replace(System.lineSeparator(), "\n"));
            // Reopened and accepted unchanged, the position keeps its hemispheres.
            openCoordinates(host, R.id.startPosition).findViewById(R.id.btnDialog).performClick();
            idle();
            assertEquals("43° 30' 15.50\" S \n8° 15' 0.00\" W", text(widgetField(host, R.id.startPosition, R.id.widget_position_edit_coord)).replace(System.lineSeparator(), "\n"));

            // A whole-second time ten minutes back: for example, 1234567 ms becomes 1234000 and
            // then 634000 after subtracting 600000.
            long fix = System.currentTimeMillis() / 1000 * 1000 - 600000;
            buoy.setGpsFix(-43.25, -8.5, fix);
            widgetField(host, R.id.endPosition, R.id.widget_position_btn_auto).performClick();
            // The auto button gets the fix from the buoy off the main thread, so the test waits
            // until the coordinate field is filled.
            assertTrue(host.waitFor(() -> !text(widgetField(host, R.id.endPosition, R.id.widget_position_edit_coord)).isEmpty()));
            assertTrue(buoy.getCommands().contains("@FF,44,00"));
            assertEquals(shown(fix), text(widgetField(host, R.id.endPosition, R.id.widget_position_edit_date)));
            assertEquals("43° 15' 0.00\" S \n8° 30' 0.00\" W", text(widgetField(host, R.id.endPosition, R.id.widget_position_edit_coord)).replace(System.lineSeparator(), "\n"));

            // The catches add up 12 + 5 + 7 = 24 kg.
            addCatch(host, "BDD", "12");
            addCatch(host, "BCAT", "5");
            addCatch(host, "BDIEU", "7");
            assertEquals("Total: 24 kg", text(host.activity().findViewById(R.id.totalWeight)));

            RecyclerView fishes = host.activity().findViewById(R.id.fishList);
            fishes.getChildAt(0).performClick();
            idle();
            // Passing null species keeps the spinner on BDD and changes only the kilos, so the
            // total goes from 24 to 20 + 5 + 7 = 32.
            fillCapture(host, null, "20");
            assertEquals("20 kg", text(fishes.getChildAt(0).findViewById(R.id.transaction_item_price)));
            assertEquals("Total: 32 kg", text(host.activity().findViewById(R.id.totalWeight)));

            // Row 1 is BCAT 5, so removing it leaves 32 - 5 = 27, and undo brings back 32.
            swipe(fishes, 1);
            assertEquals("Capture removed", snackbar(host));
            assertEquals("Total: 27 kg", text(host.activity().findViewById(R.id.totalWeight)));
            undo(host);
            assertEquals(3, fishes.getChildCount());
            assertEquals("Total: 32 kg", text(host.activity().findViewById(R.id.totalWeight)));
            // A copy of the list restored from a parcel keeps its set, so its undo puts the capture back too
            Parcel parcel = Parcel.obtain();
            ((FishListAdapter) fishes.getAdapter()).writeToParcel(parcel, 0);
            // The read position is rewound to the start, or createFromParcel would read past what
            // was written.
            parcel.setDataPosition(0);
            FishListAdapter copy = FishListAdapter.CREATOR.createFromParcel(parcel);
            // Row 2 is BDIEU; the check reads the stored set, not the on-screen list, so it shows
            // that the copy acted on the database.
            copy.onItemDismiss(2);
            copy.restoreLatestDeletion();
            assertEquals(3, MainActivity.messagesDb.getSets().get(0).getFishes().size());

            // Dragging BDIEU from the last row to the top gives the order that the relaunch below
            // expects to be saved.
            drag(fishes, 2, 0);
            assertEquals("BDIEU", text(fishes.getChildAt(0).findViewById(R.id.transaction_item_store)));
        }

        // A second launch reads everything back from storage, which proves the edits were saved
        // and not only shown.
        try (AppHost host = AppHost.launch()) {
            List<SetData> sets = MainActivity.messagesDb.getSets();
            assertEquals(1, sets.size());
            SetData set = sets.get(0);
            assertEquals(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), set.getStartPosition().getTimestamp());
            // Coordinates are stored as signed arc seconds with south and west negative: 43*3600 +
            // 30*60 + 15.5 = 156615.5, so latitude is -156615.5 and longitude is -(28800 + 900) =
            // -29700.
            assertEquals(-(43 * 3600 + 30 * 60 + 15.5), set.getStartPosition().getLatitude(), 0.001);
            assertEquals(-(8 * 3600 + 15 * 60), set.getStartPosition().getLongitude(), 0.001);
            // The buoy fix was given in degrees, so -43.25 becomes -155700 and -8.5 becomes -30600
            // arc seconds.
            assertEquals(-43.25 * 3600, set.getEndPosition().getLatitude(), 0.001);
            assertEquals(-8.5 * 3600, set.getEndPosition().getLongitude(), 0.001);
            assertTrue(set.getEndPosition().isAutomatic());
            List<String> catches = new ArrayList<>();
            for (FishData fish : set.getFishes()) {
                catches.add(fish.getCode() + " " + fish.getQuantity());
            }
            assertEquals(Arrays.asList("BDIEU 7", "BDD 20", "BCAT 5"), catches);
        }
    }

    @Test
    public void aValidSetIsSentAndTurnsSent() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_sets);
            host.activity().findViewById(R.id.bAddSet).performClick();
            idle();
            addCatch(host, "BDD", "12");
            addCatch(host, "BCAT", "5");
            host.activity().findViewById(R.id.bSend).performClick();
            idle();
            // With catches but no start date, sending is refused with a snackbar, and nothing
            // reaches the buoy.
            assertEquals("Set the start date", snackbar(host));

            pickDateTime(host, R.id.startPosition, LocalDateTime.now().minusHours(4));
            openCoordinates(host, R.id.startPosition, "43", "30", "0", "-8", "15", "0").findViewById(R.id.btnDialog).performClick();
            idle();
            buoy.setGpsFix(43.25, -8.5, System.currentTimeMillis() - 60000);
            widgetField(host, R.id.endPosition, R.id.widget_position_btn_auto).performClick();
            assertTrue(host.waitFor(() -> !text(widgetField(host, R.id.endPosition, R.id.widget_position_edit_coord)).isEmpty()));
            host.activity().findViewById(R.id.bSend).performClick();

            // The buoy receives the set as a binary message; the test waits because sending runs
            // off the main thread.
            assertTrue(host.waitFor(() -> buoy.getMessageIds().size() == 1));
            byte[] payload = buoy.getMessage(buoy.getMessageIds().get(0));
            assertEquals(16, payload.length);
            assertEquals(8, payload[0]);
            // BigInteger with signum 1 reads payload bytes 4 to 9 as an unsigned number, and %012X
            // pads it to 12 hex digits, two per byte.
            assertEquals("17C208FB54B0", String.format("%012X", new java.math.BigInteger(1, Arrays.copyOfRange(payload, 4, 10))));
            // From byte 10 the payload holds one 3-byte entry per catch, in the order they were
            // added.
            assertEquals("BDD 12 BCAT 5", catchesOf(payload, 10));
            // The set takes the buoy's message id and sender, and stays SENDING until the buoy
            // reports delivery.
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getSets().get(0).getMessageId() == 1));
            assertEquals("SOS123456", MainActivity.messagesDb.getSets().get(0).getSender());
            assertEquals("Sending from SOS123456…", text(host.activity().findViewById(R.id.send_status)));
            assertEquals(SetData.SetState.SENDING, MainActivity.messagesDb.getSets().get(0).getState());

            // Messages are marked delivered and the buoy advertises again; the idle time lets the
            // app reconnect and poll the set's state.
            buoy.deliverAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            buoy.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(host.waitFor(() -> "Sent from SOS123456".equals(text(host.activity().findViewById(R.id.send_status)))));
            assertTrue(buoy.getCommands().contains("@FF,43,0001,2A"));
            assertEquals(SetData.SetState.SENT, MainActivity.messagesDb.getSets().get(0).getState());
        }
    }

    @Test
    public void aRefusedSetDoesNotTakeTheNextMessagesReply() {
        try (AppHost host = AppHost.launch()) {
            // This buoy is built with 13 where the other tests pass 17.
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 13);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_sets);
            host.activity().findViewById(R.id.bAddSet).performClick();
            idle();
            // Sending without a start date is refused, so the set must stay unsent even though a
            // message goes out next.
            host.activity().findViewById(R.id.bSend).performClick();
            idle();
            assertEquals("Set the start date", snackbar(host));

            host.open(R.id.navigation_messages);
            ((EditText) host.activity().findViewById(R.id.message_box)).setText("Hola");
            host.activity().findViewById(R.id.button_send).performClick();
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getMessages().size() == 1));
            SetData set = MainActivity.messagesDb.getSets().get(0);
            assertNull(set.getSender());
            // -1 and a null sender mark a set that was never handed to the buoy; the chat
            // message's reply must not be applied to it.
            assertEquals(-1, set.getMessageId());
            assertEquals(SetData.SetState.OPEN, set.getState());
        }
    }

    @Test
    public void theSetListPollsSendingSetsAndCancelsThoseWithoutSender() {
        StandInBuoy buoy;
        try (AppHost host = AppHost.launch()) {
            buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            storedSet(SetData.SetState.OPEN, null, System.currentTimeMillis() - 3600000L, FishType.BDD, 4);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_sets);
            ((RecyclerView) host.activity().findViewById(R.id.setListView)).getChildAt(0).performClick();
            idle();
            host.activity().findViewById(R.id.bSend).performClick();
            // The first host closes once the set has message id 1, before any delivery, so the set
            // is left SENDING.
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getSets().get(0).getMessageId() == 1));
        }
        // Stored while no host runs: a SENDING set whose sender is a different buoy name from the
        // one the test logs into.
        SetData orphan = storedSet(SetData.SetState.SENDING, "SOS999999", System.currentTimeMillis() - 86400000L, FishType.BDD, 3);
        buoy.deliverAll();

        try (AppHost host = AppHost.launch()) {
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_sets);
            RecyclerView list = host.activity().findViewById(R.id.setListView);
            // On the new launch, the list polls the logged-in buoy about message 1, now delivered,
            // and the set turns SENT.
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getSets().get(0).getState() == SetData.SetState.SENT));
            // A frame lets the list redraw its rows with the new states before the colors are
            // checked.
            frame();
            assertRow(list, 0, shown(MainActivity.messagesDb.getSets().get(0).getEndPosition().getTimestamp()), "4 kg", 0xFFD5FDD5);
            assertRow(list, 1, shown(orphan.getEndPosition().getTimestamp()), "3 kg", 0xFFFFCCCC);
            // The set sent under another sender's name ends CANCELLED in storage, and its row
            // shows the cancelled color.
            assertEquals(SetData.SetState.CANCELLED, MainActivity.messagesDb.getSets().get(1).getState());
        }
    }

    @Test
    public void sendingSetsArePolledOnceARoundWhereShownAndNoLongerOnceLeft() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            // The chat message takes id 3, so its reply can't be matched to the sets stored below
            // with ids 1 and 2.
            buoy.setNextMessageId(3);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_messages);
            ((EditText) host.activity().findViewById(R.id.message_box)).setText("Hola");
            host.activity().findViewById(R.id.button_send).performClick();
            assertTrue(host.waitFor(() -> buoy.getMessageIds().size() == 1));
            buoy.markDelivered(3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            buoy.advertise();
            for (int id = 1; id <= 2; id++) {
                SetData set = storedSet(SetData.SetState.SENDING, "SOS123456", System.currentTimeMillis() - id * 3600000L, FishType.BDD, 4);
                set.setMessageId(id);
                MainActivity.messagesDb.updateSet(set);
            }
            // The list asks about both sets once a round, however many replies came back.
            host.open(R.id.navigation_sets);
            // Two rounds are skipped so polls made while the screen opens aren't counted; then two
            // sets times two rounds gives 4 polls.
            assertEquals(4, pollsOver(host, buoy, 2, 2));
            // A shown set is asked about once a round, and no more once the screen is left.
            ((RecyclerView) host.activity().findViewById(R.id.setListView)).getChildAt(0).performClick();
            idle();
            // Only the opened set is polled now: one set times two rounds gives 2.
            assertEquals(2, pollsOver(host, buoy, 1, 2));
            host.open(R.id.navigation_gps);
            // After moving to the GPS screen, three counted rounds give no polls at all.
            assertEquals(0, pollsOver(host, buoy, 1, 3));
        }
    }

    @Test
    public void aSwipedSetIsDeletedAndUndoRestoresIt() {
        try (AppHost host = AppHost.launch()) {
            long now = System.currentTimeMillis();
            storedSet(SetData.SetState.OPEN, null, now - 3600000L, FishType.BDD, 4);
            SetData older = storedSet(SetData.SetState.SENT, "SOS123456", now - 86400000L, FishType.BCAT, 12, FishType.BDD, 5);
            host.open(R.id.navigation_sets);
            RecyclerView list = host.activity().findViewById(R.id.setListView);

            // Row 1 is the older sent set, because the open one, with a later end, sorts first.
            swipe(list, 1);
            assertEquals("Set removed", snackbar(host));
            assertEquals(1, list.getChildCount());
            assertEquals(1, MainActivity.messagesDb.getSets().size());

            undo(host);
            assertEquals(2, list.getChildCount());
            assertRow(list, 1, shown(older.getEndPosition().getTimestamp()), "17 kg", 0xFFD5FDD5);
            SetData restored = MainActivity.messagesDb.getSets().get(1);
            // Undo puts back the same stored set, with the same id, state and catches, not a new
            // copy.
            assertEquals(older.getId(), restored.getId());
            assertEquals(SetData.SetState.SENT, restored.getState());
            assertEquals(17, restored.getTotalWeight());
        }
    }

    // ---- helpers ----

    /** The state polls the buoy gets over `rounds` rounds of 5 s, after `skipped` such rounds. */
    private static int pollsOver(AppHost host, StandInBuoy buoy, int skipped, int rounds) {
        // For example, with skipped 2 and rounds 2, rounds 0 and 1 run first, the baseline is
        // taken at the start of round 2, and rounds 2 and 3 are counted.
        int before = 0;
        for (int round = 0; round < skipped + rounds; round++) {
            if (round == skipped) {
                before = statePolls(buoy);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // After each simulated 5 s the host settles, so work started by that round finishes
            // before the next count.
            host.settle();
        }
        return statePolls(buoy) - before;
    }

    private static int statePolls(StandInBuoy buoy) {
        // Every command with the "@FF,43," prefix counts as one state poll, whatever set id
        // follows.
        return (int) buoy.getCommands().stream().filter(c -> c.startsWith("@FF,43,")).count();
    }

    /** A set stored as the app stores one: created empty, its catches added, then updated. */
    private static SetData storedSet(SetData.SetState state, String sender, long end, Object... catches) {
        SetData set = MainActivity.messagesDb.createEmptySet();
        // Catches come as pairs of a FishType and an Integer in kilos; an odd count or other types
        // throws.
        for (int i = 0; i < catches.length; i += 2) {
            set.addFish(MainActivity.messagesDb.addFishToSet((FishType) catches[i], (Integer) catches[i + 1], set));
        }
        // With end 0 the positions stay unset, which is how an open set is stored; otherwise the
        // start is two hours before the end.
        if (end != 0) {
            set.getStartPosition().setTimestamp(end - 7200000);
            set.getStartPosition().setCoordinates(156600, -29700);
            set.getEndPosition().setTimestamp(end);
            set.getEndPosition().setCoordinates(157500, -30600);
        }
        set.setSender(sender);
        set.setState(state);
        // The final update saves the sender and state; catches are already stored by addFishToSet.
        MainActivity.messagesDb.updateSet(set);
        return set;
    }

    private static String shown(long epochMillis) {
        // Formatted in the system zone, so the expected text matches what the screen shows on any
        // machine.
        return java.time.Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).format(SHOWN);
    }

    private static String catchesOf(byte[] payload, int from) {
        StringBuilder s = new StringBuilder();
        // Reads 3-byte entries while a whole entry fits: with a 16-byte payload from 10, entries
        // start at 10 and 13, and any trailing partial bytes are ignored.
        for (int i = from; i + 2 < payload.length; i += 3) {
            int code = payload[i] & 0xFF;
            // The code byte is read unsigned and matched to a FishType by getValue; if nothing
            // matches, get throws.
            FishType type = Arrays.stream(FishType.values()).filter(t -> t.getValue() == code).findFirst().get();
            // The quantity is a big-endian unsigned 16-bit value, so bytes 0x00 0x0C give 12.
            s.append(s.length() == 0 ? "" : " ").append(type).append(' ').append((payload[i + 1] & 0xFF) << 8 | (payload[i + 2] & 0xFF));
        }
        return s.toString();
    }

    private static void assertRow(RecyclerView list, int row, String date, String weight, int background) {
        View item = list.getChildAt(row);
        assertEquals(date, text(item.findViewById(R.id.transaction_item_store)));
        assertEquals(weight, text(item.findViewById(R.id.transaction_item_price)));
        // The state color is on the row's foregroundView, which must hold a ColorDrawable, or the
        // cast fails.
        assertEquals(background, ((ColorDrawable) item.findViewById(R.id.foregroundView).getBackground()).getColor());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static View widgetField(AppHost host, int widget, int field) {
        // Start and end widgets share field ids, so the field is looked up inside the given widget
        // only.
        return host.activity().findViewById(widget).findViewById(field);
    }

    private static void pickDateTime(AppHost host, int widget, LocalDateTime at) {
        widgetField(host, widget, R.id.widget_position_edit_date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so the month is lowered by one.
        date.updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time dialog, which is now the latest dialog; seconds are
        // never set.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.getHour(), at.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Dialog openCoordinates(AppHost host, int widget, String... fields) {
        widgetField(host, widget, R.id.widget_position_edit_coord).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.inputLatDegree, R.id.inputLatMinute, R.id.inputLatSecond, R.id.inputLongDegree, R.id.inputLongMinute, R.id.inputLongSecond};
        // Fields fill in order, latitude then longitude, each as degrees, minutes and seconds;
        // with none given, the dialog keeps its current values, and more than six throws.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        }
        return dialog;
    }

    private static void addCatch(AppHost host, String species, String kilos) {
        host.activity().findViewById(R.id.bAddFish).performClick();
        idle();
        fillCapture(host, species, kilos);
    }

    private static void fillCapture(AppHost host, String species, String kilos) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (species != null) {
            String[] types = host.activity().getResources().getStringArray(R.array.fish_types);
            ((Spinner) dialog.findViewById(R.id.inputFishType)).setSelection(Arrays.asList(types).indexOf(species));
        }
        ((EditText) dialog.findViewById(R.id.inputKilos)).setText(kilos);
        dialog.findViewById(R.id.btnDialog).performClick();
        idle();
        // The extra frame lets the catch list lay out its new or changed row before the test reads
        // it.
        frame();
    }

    /** The callback the list's ItemTouchHelper was given. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper attaches itself to the list as an item decoration, and its
                // callback is read from the private field mCallback.
                return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    /** A swipe, as ItemTouchHelper reports it once the row has left the list. */
    private static void swipe(RecyclerView list, int row) {
        ItemTouchHelper.Callback callback = touchCallback(list);
        assertTrue(callback.isItemViewSwipeEnabled());
        // onSwiped is called directly, with no gesture or animation, so the row is still in the
        // list when the adapter removes it.
        callback.onSwiped(list.getChildViewHolder(list.getChildAt(row)), ItemTouchHelper.START);
        frame();
    }

    /**
     * A long-press drag, as ItemTouchHelper reports the row lifted, passing over another and let
     * go; let go, the row is back at its own elevation.
     */
    private static void drag(RecyclerView list, int from, int to) {
        ItemTouchHelper.Callback callback = touchCallback(list);
        assertTrue(callback.isLongPressDragEnabled());
        RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(from));
        float elevation = row.itemView.getElevation();
        // Drawn as an active drag, which may change the row's elevation while it is lifted.
        callback.onChildDraw(new Canvas(), list, row, 0, 10, ItemTouchHelper.ACTION_STATE_DRAG, true);
        callback.onMove(list, row, list.getChildViewHolder(list.getChildAt(to)));
        callback.clearView(list, row);
        // clearView must undo any lift from onChildDraw, so the row ends at the elevation it had
        // before.
        assertEquals(elevation, row.itemView.getElevation(), 0f);
        frame();
    }

    /** Runs what the main looper has due: the UI's own work, with no app thread involved. */
    private static void idle() {
        // Runs only tasks already due; timed work such as snackbar timeouts waits for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the next frame draw, so lists lay out their rows. */
    private static void frame() {
        // 50 ms of looper time is enough for a frame to pass so lists lay out their rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String snackbar(AppHost host) {
        List<View> found = new ArrayList<>();
        collect(host.activity().getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        assertFalse("no snackbar", found.isEmpty());
        // The last match in view-tree order is taken as the newest snackbar when an older one is
        // still attached.
        return text(found.get(found.size() - 1));
    }

    private static void undo(AppHost host) {
        List<View> found = new ArrayList<>();
        collect(host.activity().getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, found);
        assertFalse("no snackbar action", found.isEmpty());
        // Clicks the action of the last snackbar found, which is the Undo of the most recent
        // removal.
        found.get(found.size() - 1).performClick();
        frame();
    }

    private static void collect(View view, int id, List<View> found) {
        // Only shown views count, so snackbars that are hidden or being dismissed are skipped.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        // A depth-first walk that adds matches in tree order, which snackbar and undo rely on when
        // they take the last one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
