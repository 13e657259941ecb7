/*
 * FakeEarbuds: a stand-in pair of earbuds for tests run on Robolectric's Bluetooth shadows.
 * It advertises the earbuds' service to BLE scans, takes BLE GATT connections (through
 * ShadowBluetoothDevice's GATT connection interceptor) and SPP/RFCOMM connections (through the
 * BluetoothSocket that ShadowBluetoothDevice hands out), and answers the app's ASCII protocol
 * ("<COMMAND>[<payload>];") from its own state.
 *
 * Usage, in a Robolectric test:
 *
 *   shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
 *   FakeEarbuds buds = new FakeEarbuds("00:11:22:AA:BB:CC", "Garlelor L", "123456", true); // true = BLE
 *   buds.advertise();                 // visible to running scans and to scans started later
 *   ... start the app's discovery / connect a transport to buds.getDevice() ...
 *   // The main looper is paused and the app posts its BLE callbacks to it, while its inquiries
 *   // block on other threads: wait by idling the main looper in a loop, for example
 *   //   long end = System.currentTimeMillis() + 5000;
 *   //   while (!condition() && System.currentTimeMillis() < end) {
 *   //       shadowOf(Looper.getMainLooper()).idle();
 *   //       Thread.sleep(5);
 *   //   }
 *
 * Replies never depend on the main looper: each connection is answered from a daemon thread of
 * the stand-in. BLE replies and events go out as notifications of at most 20 bytes, and only
 * after the app has enabled notifications through the client configuration descriptor, as a real
 * peripheral would. Replies and events end with CR/LF after the ';'. When the app disconnects a
 * GATT itself, the disconnect callback comes later through the main looper, and not at all if the
 * app has closed the GATT by then, as on a real stack.
 *
 * Limits of the shadows behind it: Robolectric's ShadowBluetoothDevice hands the same single
 * BluetoothSocket to every createRfcommSocketToServiceRecord call, whatever the device. The SPP
 * stand-in (ble == false) that was created or advertised last owns that socket; as soon as the
 * app connects it, the stand-in puts a fresh one in its place, so the app can connect again. Use
 * BLE stand-ins when a test needs several devices connectable at once. ShadowBluetoothLeScanner
 * replays stored scan results to every new scan in the same order, so an app that always takes
 * the first device found keeps finding the same one.
 */
package com.garlelor.earincontrolandroid.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FakeEarbuds {

    private static final UUID SERVICE_UUID = UUID.fromString("70DAC753-B8DA-43D7-85CF-2786E38673BE");
    private static final UUID PROTOCOL_CHARACTERISTIC_UUID = UUID.fromString("9CDE9E24-AE54-4128-8E72-E3CD1DD6ECB4");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_NAME_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    private static final int PROTOCOL_PROPERTIES =
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int PROTOCOL_PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_WRITE;

    /** Largest notification payload with the default ATT MTU of 23. */
    private static final int NOTIFICATION_CHUNK_SIZE = 20;

    /** Advertisement flags: LE General Discoverable, plus BR/EDR Not Supported for BLE-only buds. */
    private static final int FLAG_LE_GENERAL_DISCOVERABLE = 0x02;
    private static final int FLAG_BR_EDR_NOT_SUPPORTED = 0x04;

    /** Status a central sees when the peripheral ends the link (GATT_CONN_TERMINATE_PEER_USER). */
    private static final int STATUS_PEER_TERMINATED = 0x13;

    private static final String LINE_END = "\r\n";
    private static final int VOL_TRIM_MIN = -9;
    private static final int VOL_TRIM_MAX = 9;

    private static final long SPP_POLL_MILLIS = 2;
    private static final long GATT_POLL_MILLIS = 20;

    private final String address;       // "AA:BB:CC:DD:EE:FF"
    private final String defaultName;
    private final String serial;
    private final boolean ble;
    private final BluetoothDevice device;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Object lock = new Object();
    // Everything below is guarded by lock.
    private String name;
    private int volume;
    private int masterTrimUps;
    private int masterTrimDowns;
    private int audioEnhancement;
    private int balanceLeft;
    private int balanceRight;
    private boolean peerConnected = true;
    private boolean failNextWrite;
    private boolean left = true;
    private final String peerAddress;   // 12 hex digits
    private final Map<String, String> remoteNames = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private Link link;
    private ScanResult scanResult;
    private BluetoothSocket offeredSocket;
    private boolean sppClaimed;
    private Thread sppAcceptor;

    /**
     * @param address the buds' Bluetooth address, "00:11:22:AA:BB:CC" (12 hex digits without
     *                colons are accepted too)
     * @param name    the default name: GET NAME answers it until SET NAME, DO NAME RESET restores it
     * @param serial  answered to GET SERIAL
     * @param ble     true: advertises flags 0x06 (bit 0x04 set, BLE-only) and offers the protocol
     *                service over GATT; false: advertises 0x02 and serves the protocol over SPP
     *                (its GATT server then has no protocol service)
     */
    public FakeEarbuds(String address, String name, String serial, boolean ble) {
        this.address = colonAddress(address);
        this.defaultName = name;
        this.name = name;
        this.serial = serial;
        this.ble = ble;

        String compact = compactAddress(this.address);
        int last = Integer.parseInt(compact.substring(10), 16) ^ 0x01;
        this.peerAddress = compact.substring(0, 10) + String.format(Locale.US, "%02X", last);
        remoteNames.put(peerAddress, name);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(ble ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        if (!ble) {
            offerSppSocket();
        }
    }

    /** The BluetoothDevice the app sees in scan results and connects to. */
    public BluetoothDevice getDevice() {
        return device;
    }

    // ---------------------------------------------------------------------------------------
    // Advertising
    // ---------------------------------------------------------------------------------------

    /**
     * Makes the buds visible: the scan result (service UUID, flags, name) is stored in the
     * scanner's shadow for scans started later and handed at once to the matching scans already
     * running (on the calling thread if it is the main thread, else posted to the main looper,
     * where a real stack delivers scan results). Call it again to re-advertise. An SPP stand-in
     * also takes over the shared RFCOMM socket.
     */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("No BluetoothLeScanner: enable the adapter first, e.g. "
                    + "shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)");
        }
        if (!ble) {
            offerSppSocket();
        }
        final ScanResult result;
        synchronized (lock) {
            // The result, with its timestamp and the name current at that moment, is built once
            // and reused by every later advertise, so re-advertising never refreshes its time or
            // name, unlike a real scan, where each result carries the time it was received.
            if (scanResult == null) {
                scanResult = buildScanResult();
            }
            result = scanResult;
        }
        final ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        shadowScanner.addScanResult(result);

        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        for (ShadowBluetoothLeScanner.ScanParams params : new ArrayList<>(shadowScanner.getActiveScans())) {
            final ScanCallback callback = params.scanCallback();
            if (callback == null || !filtersMatch(params, result)) {
                continue;
            }
            Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    if (shadowScanner.getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            };
            if (onMain) {
                delivery.run();
            } else {
                mainHandler.post(delivery);
            }
        }
    }

    /**
     * The buds stop advertising, as a pair does while a phone holds its link: scans started later
     * no longer find them. A link already open stays open.
     */
    public void stopAdvertising() {
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Collection<?> stored = ReflectionHelpers.getField(shadowScanner, "scanResults");
        synchronized (lock) {
            stored.remove(scanResult);
        }
    }

    private static boolean filtersMatch(ShadowBluetoothLeScanner.ScanParams params, ScanResult result) {
        List<?> filters;
        try {
            // Called reflectively: its declared return type is Guava's ImmutableList.
            Method scanFilters = ShadowBluetoothLeScanner.ScanParams.class.getMethod("scanFilters");
            filters = (List<?>) scanFilters.invoke(params);
        } catch (ReflectiveOperationException e) {
            // When the filters can't be read, every active scan gets the result, unlike a real
            // stack, which hands a scan only the results that match its filters.
            return true;
        }
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (Object filter : filters) {
            if (((ScanFilter) filter).matches(result)) {
                return true;
            }
        }
        return false;
    }

    private ScanResult buildScanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01); // Flags
        adv.write(ble ? FLAG_LE_GENERAL_DISCOVERABLE | FLAG_BR_EDR_NOT_SUPPORTED : FLAG_LE_GENERAL_DISCOVERABLE);
        adv.write(17);
        adv.write(0x07); // Complete list of 128-bit service UUIDs, little-endian
        byte[] uuid = java.nio.ByteBuffer.allocate(16)
                .putLong(SERVICE_UUID.getMostSignificantBits())
                .putLong(SERVICE_UUID.getLeastSignificantBits())
                .array();
        for (int i = uuid.length - 1; i >= 0; i--) {
            adv.write(uuid[i]);
        }
        byte[] localName = name.getBytes(StandardCharsets.UTF_8);
        if (localName.length > 0) {
            adv.write(localName.length + 1);
            adv.write(0x09); // Complete local name
            adv.write(localName, 0, localName.length);
        }
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        long now = SystemClock.elapsedRealtimeNanos();
        // The signal strength is fixed at -55 dBm, where a real scan reports the strength measured
        // for each advertisement.
        int rssi = -55;
        if (Build.VERSION.SDK_INT >= 26) {
            // event type: connectable | legacy; LE 1M primary PHY; no secondary PHY, SID or TX power
            return new ScanResult(device, 0x11, 1, 0, 0xff, 127, rssi, 0, record, now);
        }
        return new ScanResult(device, record, rssi, now);
    }

    // ---------------------------------------------------------------------------------------
    // Events, drops and state for tests
    // ---------------------------------------------------------------------------------------

    /**
     * Sends the event "PREAMBLE[data];" to the connected app, after any reply being sent.
     *
     * @throws IllegalStateException when no app is connected
     */
    public void sendEvent(String preamble, String data) {
        final Link current;
        synchronized (lock) {
            current = link;
        }
        if (current == null || !current.open) {
            throw new IllegalStateException("No app connected to " + address);
        }
        final String frame = preamble + "[" + (data == null ? "" : data) + "];" + LINE_END;
        current.post(new Runnable() {
            @Override
            public void run() {
                current.send(frame);
            }
        });
    }

    /**
     * The buds end the connection. BLE: the app gets onConnectionStateChange(status 0x13,
     * STATE_DISCONNECTED). SPP: the app's input stream ends (read returns -1). Nothing is sent
     * after this returns. Does nothing when no app is connected.
     */
    public void dropConnection() {
        Link current;
        synchronized (lock) {
            current = link;
        }
        if (current != null) {
            current.drop();
        }
    }

    /** Whether an app holds a GATT or SPP connection to the buds. */
    public boolean isConnected() {
        synchronized (lock) {
            return link != null && link.open;
        }
    }

    /** Every command received, in order, as "COMMAND[payload]", e.g. "SET NAME[Bob]". */
    public List<String> received() {
        synchronized (lock) {
            return new ArrayList<>(received);
        }
    }

    /** Current name: the default name, or the last one set with SET NAME. */
    public String getName() {
        synchronized (lock) {
            return name;
        }
    }

    /** Net count of "DO VOL +" (+1) and "DO VOL -" (-1) received. */
    public int getVolume() {
        synchronized (lock) {
            return volume;
        }
    }

    /** Count of "DO VOL MASTER TRIM +" received. */
    public int getMasterTrimUps() {
        synchronized (lock) {
            return masterTrimUps;
        }
    }

    /** Count of "DO VOL MASTER TRIM -" received. */
    public int getMasterTrimDowns() {
        synchronized (lock) {
            return masterTrimDowns;
        }
    }

    /** Balance as {left, right}, as set by SET VOL TRIM or setBalance. */
    public int[] getBalance() {
        synchronized (lock) {
            return new int[] {balanceLeft, balanceRight};
        }
    }

    /** Sets the balance GET VOL TRIM answers (no bounds check). Default 0,0. */
    public void setBalance(int left, int right) {
        synchronized (lock) {
            balanceLeft = left;
            balanceRight = right;
        }
    }

    /** GET PEER CONNECTED answers 1 (default) or 0. */
    public void setPeerConnected(boolean connected) {
        synchronized (lock) {
            peerConnected = connected;
        }
    }

    /** Sets the mask GET AUDIO ENHANCEMENT answers (bit 0x80 bypasses bass boost). Default 0. */
    public void setAudioEnhancement(int mask) {
        synchronized (lock) {
            audioEnhancement = mask;
        }
    }

    /**
     * The app's next GATT write (a descriptor, or a chunk of a request) fails with GATT_FAILURE,
     * as when a peripheral rejects it.
     */
    public void failNextWrite() {
        synchronized (lock) {
            failNextWrite = true;
        }
    }

    /** The status for a GATT write the shadow reports: GATT_FAILURE once after failNextWrite. */
    private int writeStatus(int status) {
        synchronized (lock) {
            if (failNextWrite) {
                failNextWrite = false;
                return BluetoothGatt.GATT_FAILURE;
            }
            return status;
        }
    }

    /** GET PEER CONF answers flag 1 (this bud is the left one; default) or 0. */
    public void setLeft(boolean isLeft) {
        synchronized (lock) {
            left = isLeft;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Protocol
    // ---------------------------------------------------------------------------------------

    /** Answers one request; returns the frame to send back. */
    private String handle(String command, String payload) {
        synchronized (lock) {
            received.add(command + "[" + payload + "]");
            switch (command) {
                case "GET SERIAL":
                    return reply(command, serial);
                case "GET NAME":
                    return reply(command, name);
                case "SET NAME":
                    if (payload.isEmpty()) {
                        return failure(command, "ERROR INVALID NAME");
                    }
                    name = payload;
                    return reply(command, "");
                case "DO NAME RESET":
                    name = defaultName;
                    return reply(command, "");
                case "GET ADDR":
                    return reply(command, compactAddress(address));
                case "GET DEVICE NAME": {
                    String remote = remoteNames.get(compactAddress(payload));
                    return reply(command, remote == null ? "" : remote);
                }
                case "GET PEER CONNECTED":
                    return reply(command, peerConnected ? "1" : "0");
                case "GET PEER CONF":
                    return reply(command, peerAddress + "," + (left ? "1" : "0"));
                case "SET AUDIO ENHANCEMENT":
                    try {
                        audioEnhancement = Integer.parseInt(payload.trim());
                    } catch (NumberFormatException e) {
                        return failure(command, "ERROR INVALID PARAMETER");
                    }
                    return reply(command, "");
                case "GET AUDIO ENHANCEMENT":
                    return reply(command, Integer.toString(audioEnhancement));
                case "GET VOL TRIM BOUNDS":
                    return reply(command, VOL_TRIM_MIN + "," + VOL_TRIM_MAX);
                case "GET VOL TRIM":
                    return reply(command, balanceLeft + "," + balanceRight);
                case "SET VOL TRIM": {
                    String[] parts = payload.split(",");
                    int newLeft;
                    int newRight;
                    try {
                        if (parts.length != 2) {
                            throw new NumberFormatException(payload);
                        }
                        newLeft = Integer.parseInt(parts[0].trim());
                        newRight = Integer.parseInt(parts[1].trim());
                    } catch (NumberFormatException e) {
                        return failure(command, "ERROR INVALID PARAMETER");
                    }
                    if (newLeft < VOL_TRIM_MIN || newLeft > VOL_TRIM_MAX
                            || newRight < VOL_TRIM_MIN || newRight > VOL_TRIM_MAX) {
                        return failure(command, "ERROR OUT OF BOUNDS");
                    }
                    balanceLeft = newLeft;
                    balanceRight = newRight;
                    return reply(command, "");
                }
                case "DO VOL +":
                    volume++;
                    return reply(command, "");
                case "DO VOL -":
                    volume--;
                    return reply(command, "");
                case "DO VOL MASTER TRIM +":
                    masterTrimUps++;
                    return reply(command, "");
                case "DO VOL MASTER TRIM -":
                    masterTrimDowns++;
                    return reply(command, "");
                case "DO UNPAIR ALL":
                case "DO RECONNECT ALL":
                case "DO STREAM NEXT":
                case "DO STREAM PREVIOUS":
                case "DO STREAM PLAY":
                case "DO STREAM PAUSE":
                case "DO STREAM STOP":
                    return reply(command, "");
                default:
                    return "UNKNOWN COMMAND[" + command + "];" + LINE_END;
            }
        }
    }

    private static String reply(String command, String data) {
        return command + "[" + data + "];" + LINE_END;
    }

    private static String failure(String command, String error) {
        return command + "[]" + error + ";" + LINE_END;
    }

    /**
     * One connection from the app. Incoming bytes, replies and events are all handled on the
     * link's own thread, in order.
     */
    private abstract class Link {
        final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        volatile boolean open = true;
        private byte[] pending = new byte[0];

        /** Sends bytes to the app; link thread only. */
        abstract void write(byte[] frame) throws IOException;

        /** Transport checks between tasks; false once the connection is gone. Link thread only. */
        abstract boolean poll() throws IOException;

        /** Releases the transport; may run on any thread, more than once. */
        abstract void release();

        /** The buds end the connection. */
        abstract void drop();

        void post(Runnable task) {
            tasks.add(task);
        }

        void run(long pollMillis) {
            try {
                while (open) {
                    Runnable task = tasks.poll(pollMillis, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        try {
                            task.run();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    if (open && !poll()) {
                        break;
                    }
                }
            } catch (InterruptedException | IOException e) {
                // connection over
            } finally {
                close();
            }
        }

        void close() {
            open = false;
            release();
            synchronized (lock) {
                if (link == this) {
                    link = null;
                }
            }
        }

        void send(String frame) {
            if (!open) {
                return;
            }
            try {
                write(frame.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                close();
            }
        }

        /** Collects bytes into requests "COMMAND[payload]...;" and answers each complete one. */
        void receive(byte[] bytes) {
            byte[] buffer = Arrays.copyOf(pending, pending.length + bytes.length);
            System.arraycopy(bytes, 0, buffer, pending.length, bytes.length);
            int start = 0;
            while (true) {
                while (start < buffer.length && (buffer[start] == '\r' || buffer[start] == '\n')) {
                    start++;
                }
                int end = parseRequest(buffer, start);
                if (end < 0) {
                    break;
                }
                send(handle(parsedCommand, parsedPayload));
                start = end;
            }
            pending = Arrays.copyOfRange(buffer, start, buffer.length);
        }

        private String parsedCommand;
        private String parsedPayload;

        /** Returns the index after the request starting at start, or -1 if it is incomplete. */
        private int parseRequest(byte[] b, int start) {
            int i = start;
            while (i < b.length && b[i] != '[' && b[i] != ';') {
                i++;
            }
            if (i >= b.length) {
                return -1;
            }
            String command = new String(b, start, i - start, StandardCharsets.UTF_8).trim();
            String payload = "";
            if (b[i] == '[') {
                int depth = 0;
                int j = i + 1;
                for (; j < b.length; j++) {
                    if (b[j] == '[') {
                        depth++;
                    } else if (b[j] == ']') {
                        if (depth == 0) {
                            break;
                        }
                        depth--;
                    }
                }
                if (j >= b.length) {
                    return -1;
                }
                payload = new String(b, i + 1, j - i - 1, StandardCharsets.UTF_8);
                i = j + 1;
                while (i < b.length && b[i] != ';') {
                    i++;
                }
                if (i >= b.length) {
                    return -1;
                }
            }
            parsedCommand = command;
            parsedPayload = payload;
            return i + 1;
        }
    }

    private void setLink(Link newLink) {
        synchronized (lock) {
            link = newLink;
        }
    }

    // ---------------------------------------------------------------------------------------
    // BLE
    // ---------------------------------------------------------------------------------------

    /** Runs inside the app's connectGatt call (on its thread), before connectGatt returns. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        if (appCallback == null) {
            return;
        }
        final GattLink gattLink = new GattLink(gatt, shadowGatt, appCallback);
        shadowGatt.setGattCallback(gattLink.tap);

        BluetoothGattService service = ble ? buildProtocolService() : buildGenericAccessService();
        shadowGatt.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        setLink(gattLink);

        // The shadow marks the GATT connected and reports (GATT_SUCCESS, STATE_CONNECTED).
        gatt.connect();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                gattLink.run(GATT_POLL_MILLIS);
            }
        }, "FakeEarbuds-GATT-" + address);
        thread.setDaemon(true);
        thread.start();
    }

    private static BluetoothGattService buildProtocolService() {
        BluetoothGattService service =
                new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                PROTOCOL_CHARACTERISTIC_UUID, PROTOCOL_PROPERTIES, PROTOCOL_PERMISSIONS);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGattService buildGenericAccessService() {
        BluetoothGattService service =
                new BluetoothGattService(GENERIC_ACCESS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic deviceName = new BluetoothGattCharacteristic(DEVICE_NAME_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        deviceName.setValue(defaultName);
        service.addCharacteristic(deviceName);
        return service;
    }

    private final class GattLink extends Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadowGatt;
        final BluetoothGattCallback app;
        final BluetoothGattCallback tap = new Tap();
        volatile boolean notifying;

        GattLink(BluetoothGatt gatt, ShadowBluetoothGatt shadowGatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadowGatt = shadowGatt;
            this.app = app;
        }

        @Override
        void write(byte[] frame) {
            if (!notifying) {
                return; // notifications not enabled by the central: a peripheral sends nothing
            }
            for (int offset = 0; offset < frame.length; offset += NOTIFICATION_CHUNK_SIZE) {
                byte[] chunk = Arrays.copyOfRange(frame, offset,
                        Math.min(frame.length, offset + NOTIFICATION_CHUNK_SIZE));
                // A characteristic object of its own for each notification: the app's writer
                // thread sets values on the discovered one concurrently.
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        PROTOCOL_CHARACTERISTIC_UUID, PROTOCOL_PROPERTIES, PROTOCOL_PERMISSIONS);
                characteristic.setValue(chunk);
                synchronized (this) {
                    if (!open || !shadowGatt.isConnected() || shadowGatt.isClosed()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        app.onCharacteristicChanged(gatt, characteristic, chunk);
                    } else {
                        app.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            }
        }

        @Override
        boolean poll() {
            return shadowGatt.isConnected() && !shadowGatt.isClosed();
        }

        @Override
        void release() {
        }

        @Override
        void drop() {
            synchronized (this) {
                if (!open) {
                    return;
                }
                close();
            }
            try {
                ReflectionHelpers.setField(shadowGatt, "isConnected", false);
            } catch (RuntimeException e) {
                gatt.disconnect(); // the shadow reports (GATT_SUCCESS, STATE_DISCONNECTED)
                return;
            }
            app.onConnectionStateChange(gatt, STATUS_PEER_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
        }

        /** Sits between the shadow and the app's callback to see what the app writes. */
        private final class Tap extends BluetoothGattCallback {
            /**
             * Tap forwards only the callbacks below; any other callback the shadow makes, such as
             * a characteristic read, lands in BluetoothGattCallback's empty default and never
             * reaches the app, unlike a real stack, which delivers each one to the app's callback.
             */
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    app.onConnectionStateChange(g, status, newState);
                    return;
                }
                close();
                // The shadow reports the app's own disconnect() at once, inside the call. A real
                // stack reports it later, and not at all once the app has closed the GATT (as
                // the app does right after disconnect()), so it comes later here too.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shadowGatt.isClosed()) {
                            app.onConnectionStateChange(g, status, newState);
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int shadowStatus) {
                int status = writeStatus(shadowStatus);
                byte[] value = c.getValue() == null ? null : c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                if (ble && status == BluetoothGatt.GATT_SUCCESS && value != null
                        && PROTOCOL_CHARACTERISTIC_UUID.equals(c.getUuid())) {
                    final byte[] bytes = value;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            receive(bytes);
                        }
                    });
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int shadowStatus) {
                int status = writeStatus(shadowStatus);
                if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CONFIG_UUID.equals(d.getUuid())
                        && d.getCharacteristic() != null
                        && PROTOCOL_CHARACTERISTIC_UUID.equals(d.getCharacteristic().getUuid())) {
                    byte[] value = d.getValue();
                    notifying = value != null && value.length > 0 && (value[0] & 0x03) != 0;
                }
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // SPP
    // ---------------------------------------------------------------------------------------

    /**
     * Puts a fresh socket of this stand-in where ShadowBluetoothDevice's
     * createRfcommSocketToServiceRecord finds it, unless this stand-in already offers an unused
     * one there, and makes sure the acceptor thread watches it.
     */
    private void offerSppSocket() {
        synchronized (lock) {
            if (offeredSocket != null && !"INIT".equals(socketState(offeredSocket))) {
                // Just used: the acceptor thread is about to take it and offer a fresh one.
                sppClaimed = true;
            } else if (offeredSocket == null || !isInstalled(offeredSocket)) {
                BluetoothSocket socket = newSocket();
                synchronized (ShadowBluetoothDevice.class) {
                    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
                }
                offeredSocket = socket;
            }
            if (sppAcceptor == null) {
                sppAcceptor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptSpp();
                    }
                }, "FakeEarbuds-SPP-" + address);
                sppAcceptor.setDaemon(true);
                sppAcceptor.start();
            }
        }
    }

    /**
     * Acceptor thread: once the app connects the offered socket, puts a fresh one in its place
     * (each createRfcommSocketToServiceRecord call then gets an unused socket, as on a device)
     * and serves the connection on a thread of its own. Ends when the offered socket is no longer
     * the shared one (another SPP stand-in took it, or Robolectric reset it after the test).
     */
    private void acceptSpp() {
        while (true) {
            BluetoothSocket socket;
            synchronized (lock) {
                socket = offeredSocket;
                if (socket == null) {
                    sppAcceptor = null;
                    return;
                }
            }
            String state = socketState(socket);
            if ("INIT".equals(state)) {
                synchronized (lock) {
                    if (offeredSocket == socket && !isInstalled(socket)) {
                        offeredSocket = null;
                        sppAcceptor = null;
                        return;
                    }
                }
                try {
                    Thread.sleep(SPP_POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }

            // The socket is used up (connected, or closed without connecting): offer a fresh one.
            boolean stillOffering = true;
            synchronized (lock) {
                if (offeredSocket == socket) {
                    synchronized (ShadowBluetoothDevice.class) {
                        if (isInstalled(socket) || sppClaimed) {
                            sppClaimed = false;
                            BluetoothSocket fresh = newSocket();
                            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", fresh);
                            offeredSocket = fresh;
                        } else {
                            offeredSocket = null;
                            sppAcceptor = null;
                            stillOffering = false;
                        }
                    }
                }
            }

            if ("CONNECTED".equals(state)) {
                // The app's connect() waits until the link is in place, like a real connect waits
                // for the remote side to accept.
                final SppLink sppLink = new SppLink(socket);
                setLink(sppLink);
                unblockConnect(socket);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sppLink.run(SPP_POLL_MILLIS);
                    }
                }, "FakeEarbuds-SPP-link-" + address);
                thread.setDaemon(true);
                thread.start();
            }
            if (!stillOffering) {
                return;
            }
        }
    }

    /** A socket whose connect() blocks until the acceptor thread has set up the link. */
    private BluetoothSocket newSocket() {
        BluetoothSocket socket;
        try {
            // Package-private in the shadow; sets the socket's remote device.
            socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        } catch (RuntimeException e) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
        }
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        shadowSocket.blockConnect();
        return socket;
    }

    private static void unblockConnect(BluetoothSocket socket) {
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        shadowSocket.unblockConnect();
    }

    private static boolean isInstalled(BluetoothSocket socket) {
        synchronized (ShadowBluetoothDevice.class) {
            Object installed = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
            return installed == socket;
        }
    }

    /** "INIT", "CONNECTED" or "CLOSED" (ShadowBluetoothSocket's state). */
    private static String socketState(BluetoothSocket socket) {
        try {
            Object state = ReflectionHelpers.getField(Shadow.extract(socket), "state");
            return String.valueOf(state);
        } catch (RuntimeException e) {
            return socket.isConnected() ? "CONNECTED" : "INIT";
        }
    }

    private final class SppLink extends Link {
        final BluetoothSocket socket;
        final PipedOutputStream toApp;
        final PipedInputStream fromApp;

        SppLink(BluetoothSocket socket) {
            this.socket = socket;
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            this.toApp = shadowSocket.getInputStreamFeeder();
            this.fromApp = shadowSocket.getOutputStreamSink();
        }

        @Override
        void write(byte[] frame) throws IOException {
            toApp.write(frame);
            toApp.flush();
        }

        @Override
        boolean poll() throws IOException {
            if ("CLOSED".equals(socketState(socket))) {
                return false;
            }
            // available() first: a blocking read would fail once the app's writing thread ends.
            int available = fromApp.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                int count = fromApp.read(bytes, 0, available);
                if (count > 0) {
                    receive(Arrays.copyOf(bytes, count));
                }
            }
            return true;
        }

        @Override
        void release() {
            try {
                toApp.close(); // the app's reads return -1 once it has read what was sent
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        void drop() {
            close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Addresses
    // ---------------------------------------------------------------------------------------

    private static String colonAddress(String address) {
        String compact = compactAddress(address);
        if (!compact.matches("[0-9A-F]{12}")) {
            throw new IllegalArgumentException("Not a Bluetooth address: " + address);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(compact, i, i + 2);
        }
        return sb.toString();
    }

    private static String compactAddress(String address) {
        return address.replace(":", "").trim().toUpperCase(Locale.US);
    }
}
