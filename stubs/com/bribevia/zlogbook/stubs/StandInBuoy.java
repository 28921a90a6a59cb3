// Stands in for the SOS buoy, a BLE device these machines lack. Under Robolectric's Bluetooth
// shadows it advertises, takes a GATT connection on the u-blox serial port service and answers each
// command line the app writes from its own state; in bootloader mode it takes a firmware image.
package com.bribevia.zlogbook.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A test plays the phone and drives this buoy: create it inside a Robolectric test, call
 * {@link #advertise()} while the app scans, and idle the main looper while the app talks to it.
 * Connection callbacks and every reply reach the app through the main looper.
 */
public class StandInBuoy {
    static final UUID SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    static final UUID FIFO = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long EPOCH_1980_MS = 315532800000L;
    private static final int CHUNK = 20;

    private final String isn;
    private final String password;
    private final int version;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    private int battery = 3;
    private int sos;
    private boolean flash, lights, ack, shutdown, logbook = true, bootloader;
    private int balance = 10;
    private int mapArea, mapVersion;
    private boolean hasFix;
    private double latitude, longitude;
    private long fixTime;
    private final Deque<Object[]> inbox = new ArrayDeque<>();
    private boolean inboxHeadRead;
    private final Map<Integer, byte[]> outbox = new LinkedHashMap<>();
    private final Set<Integer> delivered = new HashSet<>();
    private int nextId = 1;

    private Link session;
    private final List<String> commands = new ArrayList<>();
    private final TreeMap<Integer, Byte> image = new TreeMap<>();
    private int address;
    private int acked, nacked, garbled;

    public StandInBuoy(String isn, String macAddress, String password, int version) {
        this.isn = isn;
        this.password = password;
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(device).setName(isn);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---- advertising ----

    /**
     * Hands a scan result with the current state to every running scan whose filters match, on
     * the calling thread. Returns how many scans got it.
     */
    public int advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, scanRecord()));
        // Signal strength is fixed at -60 dBm in this stub, while a real scan reports the RSSI
        // measured for each advertisement it receives.
        ScanResult result = new ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos());
        int reached = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null
                    && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                // Every matching scan gets CALLBACK_TYPE_ALL_MATCHES on the calling thread,
                // whatever its ScanSettings asked for. A real scanner honours the requested
                // callback type, and with a report delay it hands results over in batches through
                // onBatchScanResults.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                reached++;
            }
        }
        return reached;
    }

    /**
     * The raw scan record: a flags AD, a manufacturer AD (company 0xFFFF) whose data is the buoy
     * frame from byte 7 on (length, "BOX", status, XOR check), then the complete local name.
     */
    public synchronized byte[] scanRecord() {
        byte[] name = isn.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[33 + name.length];
        r[0] = 2; r[1] = 1; r[2] = 6;
        r[3] = 27; r[4] = (byte) 0xFF; r[5] = (byte) 0xFF; r[6] = (byte) 0xFF;
        r[7] = 0x17;
        r[8] = 'B'; r[9] = 'O'; r[10] = 'X';
        r[16] = (byte) (version & 0x7F);
        int flags = flags();
        r[20] = (byte) (flags >> 8);
        r[21] = (byte) flags;
        r[22] = (byte) mapArea;
        r[23] = (byte) mapVersion;
        int last = delivered.stream().max(Integer::compare).orElse(0);
        r[25] = (byte) (last >> 8);
        r[26] = (byte) last;
        r[28] = (byte) (balance >> 8);
        r[29] = (byte) balance;
        for (int i = 8; i < 30; i++) {
            r[30] ^= r[i];
        }
        r[31] = (byte) (name.length + 1);
        r[32] = 9;
        System.arraycopy(name, 0, r, 33, name.length);
        return r;
    }

    /** Status bits: high byte S0, low byte S1, as the 4B reply and advertising bytes 20-21 carry them. */
    private int flags() {
        int s0 = (battery & 3) | (inbox.isEmpty() ? 0 : 4) | ((sos & 1) != 0 ? 8 : 0) | (flash ? 16 : 0) | (ack ? 32 : 0);
        int s1 = ((sos & 2) != 0 ? 1 : 0) | ((sos & 4) != 0 ? 2 : 0) | (lights ? 16 : 0) | (shutdown ? 32 : 0) | (logbook ? 64 : 0);
        return s0 << 8 | s1;
    }

    // ---- state (a version 14+ buoy pushes its status to a logged-in app when it changes) ----

    public synchronized void setBattery(int level) { int before = flags(); battery = level; changed(before); }
    /** SOS flags as the app numbers them: 1 emergency, 2 attack, 4 breakdown. */
    public synchronized void setSos(int flags) { int before = flags(); sos = flags; changed(before); }
    public synchronized int getSos() { return sos; }
    public synchronized void setFlash(boolean on) { int before = flags(); flash = on; changed(before); }
    public synchronized void setLights(boolean on) { int before = flags(); lights = on; changed(before); }
    public synchronized boolean isLights() { return lights; }
    public synchronized void setAck(boolean on) { int before = flags(); ack = on; changed(before); }
    public synchronized void setShutdown(boolean on) { int before = flags(); shutdown = on; changed(before); }
    /** Messages the buoy may still send (advertising bytes 28-29); each accepted 3D uses one. */
    public synchronized void setBalance(int messages) { balance = messages; }
    /** The map set the buoy carries (advertising bytes 22-23). */
    public synchronized void setMap(int area, int version) { mapArea = area; mapVersion = version; }

    public synchronized void setGpsFix(double latitudeDegrees, double longitudeDegrees, long epochMillis) {
        hasFix = true;
        latitude = latitudeDegrees;
        longitude = longitudeDegrees;
        fixTime = epochMillis;
    }

    public synchronized void addInboxMessage(String text, long epochMillis) {
        int before = flags();
        inbox.addLast(new Object[] {text, epochMillis});
        changed(before);
    }

    public synchronized int getInboxSize() { return inbox.size(); }

    /** In bootloader mode every command line gets NACK and the input is read as bootloader commands. */
    public synchronized void setBootloader(boolean on) {
        bootloader = on;
        if (session != null) {
            session.in.setLength(0);
        }
    }


    private void changed(int before) {
        if (version >= 14 && session != null && session.loggedIn && flags() != before) {
            status();
        }
    }

    // ---- what the buoy received ----

    /** Every command line received, from its "@FF," to before its CR LF. */
    public synchronized List<String> getCommands() { return new ArrayList<>(commands); }
    public synchronized boolean isConnected() { return session != null && shadowOf(session.gatt).isConnected(); }
    public synchronized boolean isLoggedIn() { return isConnected() && session.loggedIn; }

    /** Ids the buoy gave to accepted messages and sets, in order. */
    public synchronized List<Integer> getMessageIds() { return new ArrayList<>(outbox.keySet()); }
    /** The decoded payload of an accepted message: type byte (0 text, 8 set), then its data. */
    public synchronized byte[] getMessage(int id) { byte[] p = outbox.get(id); return p == null ? null : p.clone(); }
    /** The id the next accepted message gets, as on a buoy that has already sent some. */
    public synchronized void setNextMessageId(int id) { nextId = id; }
    public synchronized void markDelivered(int id) { if (outbox.containsKey(id)) delivered.add(id); }
    public synchronized void deliverAll() { delivered.addAll(outbox.keySet()); }

    /** The flash written in bootloader mode, byte by byte. */
    public synchronized TreeMap<Integer, Byte> getImage() { return new TreeMap<>(image); }
    public synchronized int getBlocksAcked() { return acked; }
    public synchronized int getBlocksNacked() { return nacked; }
    /** Line noise flips a bit of the n-th sub-block to arrive (1 the first; resent ones count too). */
    public synchronized void garbleSubBlock(int n) { garbled = n; }

    // ---- GATT link ----

    private void onNewGatt(BluetoothGatt gatt) {
        BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(FIFO,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fifo.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(fifo);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(fifo);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), fifo));
        // The connection here succeeds once the main looper runs, unless the app has closed the
        // GATT first. A real BLE connection can instead fail or time out and report an error
        // status.
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Sits between the GATT shadow and the app's callback, to see the link from the buoy's side. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic fifo;
        final StringBuilder in = new StringBuilder();
        boolean notifying, loggedIn;
        int reported;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic fifo) {
            this.gatt = gatt;
            this.app = app;
            this.fifo = fifo;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (StandInBuoy.this) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    session = this;
                } else if (session == this) {
                    session = null;
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (StandInBuoy.this) {
                if (CCCD.equals(d.getUuid())) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            synchronized (StandInBuoy.this) {
                if (session == this && FIFO.equals(c.getUuid()) && value != null) {
                    for (byte b : value) {
                        in.append((char) (b & 0xFF));
                    }
                    if (bootloader) {
                        bootloaderInput(this);
                    } else {
                        lines(this);
                    }
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        /** Runs on the main looper: a notification only reaches an app that enabled it. */
        void notifyApp(byte[] bytes) {
            synchronized (StandInBuoy.this) {
                if (session != this || !notifying || !shadowOf(gatt).isConnected()) {
                    return;
                }
            }
            // Notifications are always cut into 20-byte pieces here, whatever MTU was negotiated,
            // while a real link can carry up to the MTU less 3 bytes in each notification.
            for (int i = 0; i < bytes.length; i += CHUNK) {
                app.onCharacteristicChanged(gatt, fifo, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK)));
            }
        }
    }

    private void send(String text) {
        Link link = session;
        if (link != null) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            main.post(() -> link.notifyApp(bytes));
        }
    }

    // ---- application protocol ----

    private void lines(Link link) {
        int end;
        while ((end = link.in.indexOf("\r\n")) >= 0) {
            String line = link.in.substring(0, end);
            link.in.delete(0, end + 2);
            int at = line.lastIndexOf("@FF,");
            if (at >= 0) {
                command(link, line.substring(at));
            }
        }
        // A v14+ buoy reports a change the app did not just ask about, once no line is half read.
        if (version >= 14 && link.loggedIn && link.in.length() == 0 && flags() != link.reported) {
            status();
        }
    }

    private void command(Link link, String line) {
        commands.add(line);
        String body = line.substring(1);
        String op = body.length() >= 5 ? body.substring(3, 5) : "";
        if (op.equals("50")) {
            int open = body.indexOf('"');
            int close = body.lastIndexOf('"');
            link.loggedIn = open >= 0 && close > open && body.substring(open + 1, close).equals(password);
            link.reported = flags();
            reply("50", link.loggedIn ? "01" : "00");
            return;
        }
        int comma = body.lastIndexOf(',');
        if (comma < 0 || !body.substring(comma + 1).equals(xor(body.substring(0, comma + 1)))) {
            return;
        }
        if (!link.loggedIn) {
            return;
        }
        String[] f = body.substring(0, comma).split(",");
        try {
            switch (op) {
                case "4B": status(); break;
                case "40": sos |= 1; break;
                case "3E": sos |= 2; break;
                case "3F": sos |= 4; break;
                case "47": flash = Integer.parseInt(f[2], 16) != 0; break;
                case "4D":
                    lights = Integer.parseInt(f[2], 16) != 0;
                    reply("4D", lights ? "01" : "00");
                    break;
                case "3D": case "3B": case "3C": case "42": submit(op, f); break;
                case "43": reply("43", f[2], delivered.contains(Integer.parseInt(f[2], 16)) ? "01" : "00"); break;
                case "46":
                    if (inbox.isEmpty()) {
                        reply("46");
                    } else {
                        Object[] m = inbox.peekFirst();
                        inboxHeadRead = true;
                        reply("46", seconds1980((Long) m[1]),
                                "01" + hex(((String) m[0]).getBytes(StandardCharsets.ISO_8859_1)));
                    }
                    break;
                case "4C":
                    if (inboxHeadRead && !inbox.isEmpty()) {
                        inbox.removeFirst();
                        link.reported = -1;
                    }
                    inboxHeadRead = false;
                    reply("4C");
                    break;
                case "44":
                    reply("44", seconds1980(hasFix ? fixTime : EPOCH_1980_MS),
                            String.format("%06X", (int) Math.round(latitude * 36000) & 0x7FFFFF),
                            String.format("%08X", (int) Math.round(longitude * 36000)));
                    break;
                default: break;
            }
        } catch (RuntimeException malformed) {
            // a field the buoy cannot read gets no reply
        }
    }

    /** 3D text and 3C set (v14+), 3B text while in SOS, 42 either (older buoys). */
    private void submit(String op, String[] f) {
        byte[] p = f.length == 3 && f[2].length() > 2 && f[2].startsWith("\"") && f[2].endsWith("\"")
                ? unhex(f[2].substring(1, f[2].length() - 1)) : null;
        boolean ok;
        if (p == null || p.length < 2) {
            ok = false;
        } else if (p[0] == 0) {
            ok = !op.equals("3C") && (!op.equals("3B") || sos != 0) && (!op.equals("3D") || balance > 0);
        } else {
            ok = p[0] == 8 && (op.equals("3C") || op.equals("42")) && validSet(p);
        }
        int id = 0;
        if (ok) {
            id = nextId++;
            outbox.put(id, p);
            if (op.equals("3D")) {
                balance--;
            }
        }
        reply(op, String.format("%04X", id), ok ? "01" : "00");
    }

    /** "08", then date, time and end position (9 bytes), then 3 bytes per fish. */
    private static boolean validSet(byte[] p) {
        if (p.length < 10 || (p.length - 10) % 3 != 0) {
            return false;
        }
        int month = p[1] & 0x0F;
        int day = (p[2] & 0xFF) >> 3;
        int hour = (p[2] & 7) << 2 | (p[3] & 0xFF) >> 6;
        int minute = p[3] & 0x3F;
        return month >= 1 && month <= 12 && day >= 1 && day <= 31 && hour <= 23 && minute <= 59;
    }

    private void status() {
        if (session != null) {
            session.reported = flags();
        }
        reply("4B", "0000", String.format("%04X", flags()));
    }

    /** One reply line: ":FF,op,fields,CC" with CC the XOR from ':' through the last comma. */
    private void reply(String op, String... fields) {
        StringBuilder line = new StringBuilder(":FF,").append(op).append(',');
        for (String field : fields) {
            line.append(field).append(',');
        }
        send(line.append(xor(line.toString())).append("\r\n").toString());
    }

    // ---- bootloader ----

    private void bootloaderInput(Link link) {
        StringBuilder in = link.in;
        while (in.length() > 0) {
            char op = in.charAt(0);
            if (op == '@') {
                int end = in.indexOf("\r\n");
                if (end < 0) {
                    return;
                }
                String line = in.substring(0, end);
                commands.add(line.substring(Math.max(0, line.lastIndexOf("@FF,"))));
                in.delete(0, end + 2);
                send("NACK1\n\r");
            } else if (op == 'e') {
                in.delete(0, 1);
                image.clear();
                address = 0;
                send("ACK\n\r");
            } else if (op == 'A') {
                if (in.length() < 3) {
                    return;
                }
                address = in.charAt(1) << 8 | in.charAt(2);
                in.delete(0, 3);
                send("ACK\n\r");
            } else if (op == 'H') {
                if (in.length() < 4) {
                    return;
                }
                address = in.charAt(1) << 16 | in.charAt(2) << 8 | in.charAt(3);
                in.delete(0, 4);
            } else if (op == 'v') {
                if (in.length() < 3 || in.length() < 5 + (in.charAt(1) << 8 | in.charAt(2))) {
                    return;
                }
                int length = in.charAt(1) << 8 | in.charAt(2);
                if (acked + nacked + 1 == garbled) {
                    in.setCharAt(4, (char) (in.charAt(4) ^ 1));
                }
                int sum = 0;
                for (int i = 0; i < length; i++) {
                    sum += in.charAt(4 + i);
                }
                char kind = in.charAt(3);
                if ((kind == 'S' || kind == 'F') && ((-sum) & 0xFF) == in.charAt(4 + length)) {
                    for (int i = 0; i < length; i++) {
                        image.put(address + i, (byte) in.charAt(4 + i));
                    }
                    address += length;
                    acked++;
                    send("ACK\n\r");
                } else {
                    nacked++;
                    send("NACK0\n\r");
                }
                in.delete(0, 5 + length);
            } else {
                in.delete(0, 1);
            }
        }
    }

    // ---- encodings ----

    private static String xor(String s) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            x ^= s.charAt(i) & 0xFF;
        }
        return String.format("%02X", x);
    }

    private static String seconds1980(long epochMillis) {
        return String.format("%X", (epochMillis - EPOCH_1980_MS) / 1000);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0 || !s.matches("[0-9A-F]*")) {
            return null;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
