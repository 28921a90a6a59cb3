/*
 * Walks the everyday messages tasks end to end: receiving inbox messages from a logged-in buoy,
 * sending one and seeing it delivered, deleting a selection, and marking shown messages read. Each
 * test logs in through User, drives the Messages screen through AppHost, and checks three sides
 * that must agree. These are the commands StandInBuoy logged, the rows of the lista_mensajes
 * adapter, and MainActivity.messagesDb. The helpers at the end read view holders by adapter
 * position, so rows must be laid out before they are called.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.data.MessageData;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/** The messages jobs, each tried as a user does, with the stand-in buoy on the other side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class MessagesTest {

    /**
     * Fixed instants let stored epochs be compared exactly; HOLA_TIME is the earlier one, so that
     * message comes first.
     */
    private static final long HOLA_TIME = Instant.parse("2024-03-01T10:15:30Z").toEpochMilli();
    private static final long ADIOS_TIME = Instant.parse("2024-03-01T11:00:00Z").toEpochMilli();

    @Test
    public void inboxMessagesAreStoredShownAnnouncedAndDeletedOnTheBuoyOnce() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.addInboxMessage("Hola", HOLA_TIME);
            buoy.addInboxMessage("Señal", ADIOS_TIME);
            User.logIn(host, buoy, "pass");

            // Waits on both conditions at once, so neither the buoy side nor the stored side is
            // read part-way through.
            assertTrue(host.waitFor(() -> buoy.getInboxSize() == 0 && MainActivity.messagesDb.getMessages().size() == 2));
            List<MessageData> stored = MainActivity.messagesDb.getMessages();
            assertEquals("Hola", stored.get(0).getContent());
            assertEquals("Señal", stored.get(1).getContent());
            for (MessageData m : stored) {
                assertEquals("SOS123456", m.getSender());
                assertEquals(MessageData.MessageState.RECEIVED, m.getState());
            }
            assertEquals(HOLA_TIME, stored.get(0).getMessageEpoch());
            // One @FF,4C command per message handed over.
            assertEquals(2, buoy.getCommands().stream().filter(c -> c.startsWith("@FF,4C,")).count());

            NotificationManager notifications = host.activity().getSystemService(NotificationManager.class);
            // Looked up by id 2021 on the shadow NotificationManager; the title must be the buoy's
            // ISN.
            Notification notification = shadowOf(notifications).getNotification(2021);
            assertEquals("new-message", notification.getChannelId());
            assertEquals("SOS123456", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

            host.open(R.id.navigation_messages);
            RecyclerView list = list(host);
            assertEquals(2, list.getAdapter().getItemCount());
            // View type 0 is the incoming row; the sent test expects 1 for its outgoing row.
            assertEquals(0, list.getAdapter().getItemViewType(0));
            assertEquals("Señal", snippet(list, 1));

            // The buoy hands the first message over again: it is deleted there but not stored or listed twice.
            buoy.addInboxMessage("Hola", HOLA_TIME);
            assertTrue(host.waitFor(() -> buoy.getInboxSize() == 0));
            host.settle();
            // A third @FF,4C shows the repeat was still deleted on the buoy, while the database
            // and the list stay at two.
            assertEquals(3, buoy.getCommands().stream().filter(c -> c.startsWith("@FF,4C,")).count());
            assertEquals(2, MainActivity.messagesDb.getMessages().size());
            assertEquals(2, list.getAdapter().getItemCount());

            // Each visit to Messages leaves one scroll and one menu listener on the list, not one more per visit
            for (int visit = 0; visit < 3; visit++) {
                host.open(R.id.navigation_devices);
                host.open(R.id.navigation_messages);
            }
            // The listener lists are read by reflection using these field names, so renaming
            // either field breaks this check.
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(list(host).getAdapter(), "messageListAdapterChangeEvents")).size());
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(list(host).getAdapter(), "selectionModeChangedEvents")).size());
        }
    }

    @Test
    public void aSentMessageIsSendingUntilTheBuoyReportsItDelivered() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_messages);
            EditText box = host.activity().findViewById(R.id.message_box);
            View send = host.activity().findViewById(R.id.button_send);
            // With an empty box, sending is off even though a buoy is logged in.
            assertFalse(send.isEnabled());

            box.setText("Ñandú");
            // Ñandú is 7 UTF-8 bytes (Ñ and ú take two each), so 80 − 7 = 73.
            assertEquals("73 characters left", text(host, R.id.length_box));
            assertEquals("Messages available: 10", text(host, R.id.balance_box));
            assertTrue(send.isEnabled());
            send.performClick();

            assertTrue(host.waitFor(() -> buoy.getMessageIds().size() == 1));
            int id = buoy.getMessageIds().get(0);
            // The payload's first byte is skipped, and the rest must decode as UTF-8 to the typed
            // text.
            assertEquals("Ñandú", new String(buoy.getMessage(id), 1, buoy.getMessage(id).length - 1, StandardCharsets.UTF_8));
            assertTrue(host.waitFor(() -> list(host).getAdapter().getItemCount() == 1));
            host.settle();
            // A send the buoy accepts clears the box, unlike a refused one, which keeps its text.
            assertEquals("", box.getText().toString());
            // View type 1 is the outgoing row.
            assertEquals(1, list(host).getAdapter().getItemViewType(0));
            assertEquals(View.VISIBLE, indicator(host, R.id.bubble_out_sending_indicator));
            MessageData stored = MainActivity.messagesDb.getMessages().get(0);
            assertEquals(MessageData.MessageState.SENDING, stored.getState());
            // The stored message keeps the buoy's id and ISN; delivery is later matched on both.
            assertEquals(id, stored.getBuoyMessageId());
            assertEquals("SOS123456", stored.getBuoy());

            // Delivered: the buoy's adverts tell the app, whose next poll asks about it.
            buoy.markDelivered(id);
            // Five seconds pass before the advert and five more after it, so a 5 s poll round
            // falls on each side.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            buoy.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(host.waitFor(() -> indicator(host, R.id.bubble_out_sent_indicator) == View.VISIBLE));
            // %04X writes the id as four uppercase hex digits, for example 0x1A as 001A, as the
            // poll command carries it.
            assertTrue(buoy.getCommands().stream().anyMatch(c -> c.startsWith(String.format("@FF,43,%04X,", id))));
            assertEquals(View.GONE, indicator(host, R.id.bubble_out_sending_indicator));
            assertEquals(MessageData.MessageState.SENT, MainActivity.messagesDb.getMessages().get(0).getState());
        }
    }

    @Test
    public void selectedMessagesAreDeletedAndStayGoneAfterARestart() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.addInboxMessage("Hola", HOLA_TIME);
            buoy.addInboxMessage("Adios", ADIOS_TIME);
            User.logIn(host, buoy, "pass");
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getMessages().size() == 2));
            host.open(R.id.navigation_messages);
            Menu menu = ((Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu();
            MenuItem delete = menu.findItem(R.id.action_delete_messages);
            assertFalse(delete.isVisible());

            // A long click on the first row selects it, which shows the delete action.
            list(host).getChildAt(0).performLongClick();
            host.settle();
            assertTrue(delete.isVisible());
            // performIdentifierAction runs the toolbar item as a tap would; true means the menu
            // handled it.
            assertTrue(menu.performIdentifierAction(R.id.action_delete_messages, 0));
            host.settle();

            // After the delete, selection mode ends and only the unselected Adios remains.
            assertFalse(delete.isVisible());
            assertEquals(1, list(host).getAdapter().getItemCount());
            assertEquals("Adios", snippet(list(host), 0));
        }
        // A fresh launch reads from storage, so the deletion must have been written there, not
        // only applied to the list.
        try (AppHost host = AppHost.launch()) {
            host.open(R.id.navigation_messages);
            assertEquals(1, list(host).getAdapter().getItemCount());
            assertEquals("Adios", snippet(list(host), 0));
        }
    }

    @Test
    public void messagesShownAreMarkedRead() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.addInboxMessage("Hola", HOLA_TIME);
            User.logIn(host, buoy, "pass");
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getMessages().size() == 1));
            // The message counts as new until it is shown.
            assertTrue(MainActivity.messagesDb.getMessages().get(0).isNew());

            host.open(R.id.navigation_messages);
            assertEquals("Hola", snippet(list(host), 0));
            // Opening Messages with the row shown clears the flag in the database.
            assertFalse(MainActivity.messagesDb.getMessages().get(0).isNew());
        }
    }

    private static RecyclerView list(AppHost host) {
        return host.activity().findViewById(R.id.lista_mensajes);
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    private static String snippet(RecyclerView list, int position) {
        // Throws if the row at that position is not laid out, because the holder is then null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.test_holder_snippet)).getText().toString();
    }

    private static int indicator(AppHost host, int id) {
        // Always reads row 0, the only row in the sending test.
        return list(host).findViewHolderForAdapterPosition(0).itemView.findViewById(id).getVisibility();
    }
}
