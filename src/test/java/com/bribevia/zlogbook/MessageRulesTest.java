/*
 * Exercises the message rules one at a time through the real Messages screen, with StandInBuoy
 * logging every command the app writes so that tests can match them by prefix. The tests cover the
 * send-button rules, the command chosen for a buoy, rejection, delivery polling, inbox reply
 * parsing and list selection. The helpers send, polls, state and background read the list adapter,
 * the buoy's command log and the view holders. reply and hex build buoy lines by hand to feed
 * straight into BluetoothMessageConsumers.onMessageReceived. Timing is driven by idling the main
 * looper in 5 s steps, and MainActivity.messagesDb is read directly to check what is stored beyond
 * the screen.
 */
package com.bribevia.zlogbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bribevia.zlogbook.adapters.MessageListAdapter;
import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;
import com.bribevia.zlogbook.bluetooth.BluetoothMessageConsumers;
import com.bribevia.zlogbook.data.MessageData;
import com.bribevia.zlogbook.stubs.AppHost;
import com.bribevia.zlogbook.stubs.StandInBuoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/** The rules, branches and reply parsing that sending, delivery and receiving rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class MessageRulesTest {

    @Test
    public void theSendButtonNeedsABuoyOneTo80CharactersAndBalanceOrAnSos() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            // Balance is 0 from the start, so once the buoy is logged in only the SOS below can
            // enable sending.
            buoy.setBalance(0);
            host.open(R.id.navigation_messages);
            EditText box = host.activity().findViewById(R.id.message_box);
            View send = host.activity().findViewById(R.id.button_send);
            box.setText("Hola");
            // With text but no logged-in buoy, the button stays off and no balance is shown.
            assertFalse(send.isEnabled());
            assertEquals(View.GONE, host.activity().findViewById(R.id.balance_box).getVisibility());

            host.open(R.id.navigation_devices);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_messages);
            box = host.activity().findViewById(R.id.message_box);
            send = host.activity().findViewById(R.id.button_send);
            box.setText("Hola");
            assertFalse(send.isEnabled());
            // Logged in with zero balance: the count is shown and sending stays off.
            assertEquals("Messages available: 0", text(host, R.id.balance_box));

            // An SOS lifts the balance limit and the message goes as an SOS message.
            buoy.setSos(1);
            // settle lets the app process the buoy's changed SOS state before the button is read.
            host.settle();
            assertTrue(send.isEnabled());
            assertEquals(View.GONE, host.activity().findViewById(R.id.balance_box).getVisibility());
            // 41 characters, 82 bytes: the button and the colour count bytes, as the counter does.
            box.setText("ñ".repeat(41));
            // The counter is 80 minus the byte count: 80 − 82 = −2, so the text turns red and
            // sending is off.
            assertEquals("-2 characters left", text(host, R.id.length_box));
            assertFalse(send.isEnabled());
            assertEquals(Color.RED, box.getCurrentTextColor());
            // Empty text disables sending even under SOS.
            box.setText("");
            assertFalse(send.isEnabled());
            // Eighty single-byte characters is the longest allowed: 80 − 80 = 0 left, so the
            // button is on and the text is black.
            box.setText("x".repeat(80));
            assertTrue(send.isEnabled());
            assertEquals(Color.BLACK, box.getCurrentTextColor());
            send.performClick();
            assertTrue(host.waitFor(() -> buoy.getMessageIds().size() == 1));
            // Only the prefix is matched: the command code, then the opening quote and a leading
            // 00 before the payload hex.
            assertTrue(buoy.getCommands().stream().anyMatch(c -> c.startsWith("@FF,3B,\"00")));
        }
    }

    @Test
    public void anOldBuoyHasNoBalanceAndTakesMessagesAs42() {
        try (AppHost host = AppHost.launch()) {
            // This buoy differs from the others only in its last constructor argument, 13 instead
            // of 17, and that alone changes what follows.
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 13);
            buoy.setBalance(0);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_messages);
            ((EditText) host.activity().findViewById(R.id.message_box)).setText("Hola");
            // Even with balance 0 the balance box stays hidden and the button stays on, unlike the
            // 17 buoy in the test above.
            assertEquals(View.GONE, host.activity().findViewById(R.id.balance_box).getVisibility());
            assertTrue(host.activity().findViewById(R.id.button_send).isEnabled());
            host.activity().findViewById(R.id.button_send).performClick();
            assertTrue(host.waitFor(() -> buoy.getMessageIds().size() == 1));
            // The payload is a 00 byte followed by the hex of "Hola" (48 6F 6C 61), sent under 42
            // rather than 3B.
            assertTrue(buoy.getCommands().stream().anyMatch(c -> c.startsWith("@FF,42,\"00486F6C61\",")));
            assertTrue(host.waitFor(() -> list(host).getAdapter().getItemCount() == 1));
        }
    }

    @Test
    public void aMessageTheBuoyRejectsIsNotKeptAndStaysInTheBox() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            User.logIn(host, buoy, "pass");
            buoy.setBalance(0); // spent since its last advert
            host.open(R.id.navigation_messages);
            EditText box = host.activity().findViewById(R.id.message_box);
            box.setText("Hola");
            // The app still counts on the balance from the last advert, so the button is on and
            // the refusal has to come from the buoy.
            assertTrue(host.activity().findViewById(R.id.button_send).isEnabled());
            host.activity().findViewById(R.id.button_send).performClick();
            // Checked right after the click, before any waiting: the box is disabled while the
            // send is in flight.
            assertFalse(box.isEnabled());
            assertTrue(host.waitFor(() -> box.isEnabled()));
            // After the refusal the box comes back with its text intact for another try, and
            // nothing reaches the list or the database.
            assertEquals("Hola", box.getText().toString());
            assertTrue(host.activity().findViewById(R.id.button_send).isEnabled());
            assertEquals(0, list(host).getAdapter().getItemCount());
            assertEquals(0, MainActivity.messagesDb.getMessages().size());
        }
    }

    @Test
    public void deliveryIsPolledOnceTheBuoyHasSentThatFarUntilSentAndAnUnknownBuoysMessageFails() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            // Ids start at 0x1A, so the two messages get 0x1A and 0x1B, which polls looks for as
            // 001A and 001B.
            buoy.setNextMessageId(0x1A);
            User.logIn(host, buoy, "pass");
            host.open(R.id.navigation_messages);
            send(host, "Uno");
            send(host, "Dos");
            assertEquals(List.of(0x1A, 0x1B), buoy.getMessageIds());
            assertEquals(0x1A, MainActivity.messagesDb.getMessages().get(0).getBuoyMessageId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            host.settle();
            // Five seconds pass without any delivery reported, and no poll is sent for either id.
            assertEquals(0, polls(buoy, "001A") + polls(buoy, "001B"));

            buoy.markDelivered(0x1B);
            // The advert is what the app learns from; markDelivered alone changes only the buoy's
            // side.
            buoy.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(host.waitFor(() -> state(host, 1) == MessageData.MessageState.SENT));
            // Reaching 0x1B also starts polling for the earlier 0x1A, which stays SENDING because
            // only 0x1B was marked.
            assertTrue(polls(buoy, "001A") >= 1);
            assertEquals(MessageData.MessageState.SENDING, state(host, 0));
            int asked = polls(buoy, "001A");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Another 5 s brings a fresh poll for 0x1A while that message is still pending.
            assertTrue(host.waitFor(() -> polls(buoy, "001A") > asked));
            assertEquals(MessageData.MessageState.SENDING, state(host, 0));
            // One poll round every 5 s, however many state replies came back.
            for (int window = 0; window < 3; window++) {
                int before = polls(buoy, "001A");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                host.settle();
                // Exactly one more poll per window; duplicate timers, or a poll per reply, would
                // push the count higher.
                assertEquals(before + 1, polls(buoy, "001A"));
            }
            // The screen's view made again while the screen stays: still one round every 5 s.
            FragmentManager screens = host.activity().getSupportFragmentManager();
            Fragment screen = screens.findFragmentById(R.id.container);
            screens.beginTransaction().detach(screen).commitNow();
            screens.beginTransaction().attach(screen).commitNow();
            host.settle();
            int again = polls(buoy, "001A");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            host.settle();
            assertEquals(again + 1, polls(buoy, "001A"));
            // The database agrees with the list: index 0 is 0x1A and index 1 is 0x1B.
            List<MessageData> stored = MainActivity.messagesDb.getMessages();
            assertEquals(MessageData.MessageState.SENDING, stored.get(0).getState());
            assertEquals(MessageData.MessageState.SENT, stored.get(1).getState());
        }
        // After a restart the buoy is not around: its message still sending can no longer be confirmed.
        try (AppHost host = AppHost.launch()) {
            host.open(R.id.navigation_messages);
            // Launched with no buoy logged in, the leftover SENDING message shows as ERROR with
            // its error indicator, and that change is stored; the SENT one is untouched.
            assertEquals(MessageData.MessageState.ERROR, state(host, 0));
            assertEquals(View.VISIBLE, list(host).findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.bubble_out_error_indicator).getVisibility());
            assertEquals(MessageData.MessageState.ERROR, MainActivity.messagesDb.getMessages().get(0).getState());
            assertEquals(MessageData.MessageState.SENT, state(host, 1));
        }
    }

    @Test
    public void aBuoyReportingItsMessageSentLeavesAnotherBuoysMessageWithTheSameId() {
        // Declared outside the first block so that the same buoy object can advertise again in the
        // second launch.
        StandInBuoy other;
        try (AppHost host = AppHost.launch()) {
            other = new StandInBuoy("SOS654321", "00:11:22:33:44:66", "PASS", 17);
            // Both buoys number their first message 0x1A, so the app ends up holding two messages
            // with the same buoy id.
            other.setNextMessageId(0x1A);
            User.logIn(host, other, "pass");
            host.open(R.id.navigation_messages);
            send(host, "Dos");
        }
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.setNextMessageId(0x1A);
            User.logIn(host, buoy, "pass");
            // The other buoy's advert arrives too, with no delivery marked on it.
            other.advertise();
            host.open(R.id.navigation_messages);
            send(host, "Uno");
            buoy.markDelivered(0x1A);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            buoy.advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(host.waitFor(() -> state(host, 1) == MessageData.MessageState.SENT));
            assertEquals(MessageData.MessageState.SENDING, state(host, 0));
            // Only the logged-in buoy's 0x1A becomes SENT; the other buoy's message with the same
            // id stays SENDING on screen and in storage, so a match is on buoy and id together.
            assertEquals(MessageData.MessageState.SENDING, MainActivity.messagesDb.getMessages().get(0).getState());
            assertEquals(MessageData.MessageState.SENT, MainActivity.messagesDb.getMessages().get(1).getState());
        }
    }

    @Test
    public void anInboxReplyIsReadByItsEncodingFlagAndANoneReplyStoresNothing() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            User.logIn(host, buoy, "pass");
            BluetoothDeviceData device = MainActivity.actionBarManager.getDeviceDataFromIsn("SOS123456").get();
            // Reply timestamps count seconds from 1980-01-01 and are written as uppercase hex.
            long seconds = (Instant.parse("2024-03-01T10:15:30Z").getEpochSecond() - Instant.parse("1980-01-01T00:00:00Z").getEpochSecond());
            String ts = Long.toHexString(seconds).toUpperCase();

            // The trailing 38 is this line's own XOR: the two F's and the two commas cancel,
            // leaving 0x3A ^ 0x34 ^ 0x36 = 0x38, so this is a framed reply with no fields, and it
            // must store nothing.
            BluetoothMessageConsumers.onMessageReceived(host.activity(), device, ":FF,46,38\r\n");
            // Flag 01 marks ISO-8859-1 text, where ñ is the single byte F1.
            BluetoothMessageConsumers.onMessageReceived(host.activity(), device, reply(":FF,46," + ts + ",01" + hex("Señal".getBytes(StandardCharsets.ISO_8859_1)) + ","));
            // Flag 00 marks UTF-8 text, where Ñ takes two bytes but must still read back as one
            // character.
            BluetoothMessageConsumers.onMessageReceived(host.activity(), device, reply(":FF,46," + ts + ",00" + hex("Ñu".getBytes(StandardCharsets.UTF_8)) + ","));
            host.settle();

            List<MessageData> stored = MainActivity.messagesDb.getMessages();
            assertEquals(2, stored.size());
            assertEquals(List.of("Señal", "Ñu"), List.of(stored.get(0).getContent(), stored.get(1).getContent()));
            // The stored epoch is the same instant in milliseconds, so the 1980 offset is undone
            // when the reply is parsed.
            assertEquals(Instant.parse("2024-03-01T10:15:30Z").toEpochMilli(), stored.get(0).getMessageEpoch());
            // One @FF,4C command per stored message, and none for the empty reply.
            assertTrue(host.waitFor(() -> buoy.getCommands().stream().filter(c -> c.startsWith("@FF,4C,")).count() == 2));
        }
    }

    @Test
    public void aShortClickTogglesASelectionAndTheLastOneOffLeavesSelecting() {
        try (AppHost host = AppHost.launch()) {
            StandInBuoy buoy = new StandInBuoy("SOS123456", "00:11:22:33:44:55", "PASS", 17);
            buoy.addInboxMessage("Hola", Instant.parse("2024-03-01T10:15:30Z").toEpochMilli());
            buoy.addInboxMessage("Adios", Instant.parse("2024-03-01T11:00:00Z").toEpochMilli());
            User.logIn(host, buoy, "pass");
            assertTrue(host.waitFor(() -> MainActivity.messagesDb.getMessages().size() == 2));
            host.open(R.id.navigation_messages);
            RecyclerView list = list(host);
            MenuItem delete = ((Toolbar) host.activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete_messages);

            list.getChildAt(0).performClick();
            host.settle();
            // Outside selection mode, a short click selects nothing and the delete action stays
            // hidden.
            assertFalse(delete.isVisible());
            list.getChildAt(0).performLongClick();
            list.getChildAt(1).performClick();
            host.settle();
            // The long click starts selecting with item 0, and the short click then adds item 1,
            // which turns cyan.
            assertTrue(delete.isVisible());
            assertEquals(Color.CYAN, background(list, 1));
            list.getChildAt(0).performClick();
            list.getChildAt(1).performClick();
            host.settle();
            // Clicking both again turns both off; with none left, selection mode ends and delete
            // is hidden.
            assertFalse(delete.isVisible());
            assertEquals(Color.TRANSPARENT, background(list, 0));
            list.getChildAt(0).performClick();
            host.settle();
            // With selection mode over, a short click on item 0 no longer selects it.
            assertEquals(Color.TRANSPARENT, background(list, 0));
        }
    }

    private static void send(AppHost host, String text) {
        // The item count is taken first so the wait can tell the new message was listed.
        int before = list(host).getAdapter().getItemCount();
        ((EditText) host.activity().findViewById(R.id.message_box)).setText(text);
        // Asserting the button is enabled makes a rule that blocks the send fail here, not as a
        // timeout in the wait.
        assertTrue(host.activity().findViewById(R.id.button_send).isEnabled());
        host.activity().findViewById(R.id.button_send).performClick();
        assertTrue(host.waitFor(() -> list(host).getAdapter().getItemCount() == before + 1));
    }

    private static int polls(StandInBuoy buoy, String id) {
        // Matches @FF,43, then the id as given, such as 001A, then a comma, so the id must be a
        // whole field.
        return (int) buoy.getCommands().stream().filter(c -> c.startsWith("@FF,43," + id + ",")).count();
    }

    private static MessageData.MessageState state(AppHost host, int position) {
        // Reads the adapter's own list rather than the database, so it reports what the screen
        // holds.
        return ((MessageListAdapter) list(host).getAdapter()).toList().get(position).getState();
    }

    private static int background(RecyclerView list, int position) {
        // Throws if the row is not laid out (the holder is null) or if its background is not a
        // ColorDrawable.
        return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
    }

    /** A reply line as the buoy frames it: CRC = XOR from ':' through the last comma. */
    private static String reply(String body) {
        // Example: for ":A," the XOR is 0x3A ^ 0x41 ^ 0x2C = 0x57, so the line becomes
        // ":A,57\r\n".
        int x = 0;
        for (char c : body.toCharArray()) {
            // Only the low byte of each char is folded in.
            x ^= c & 0xFF;
        }
        return body + String.format("%02X", x) + "\r\n";
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF gives 0–255, so each byte prints as exactly two digits; for example, −15
            // prints as F1.
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    private static RecyclerView list(AppHost host) {
        return host.activity().findViewById(R.id.lista_mensajes);
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }
}
