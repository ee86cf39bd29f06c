package com.zenlevex.bluetooth.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import com.zenlevex.bluetooth.key.GattUuids;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in, not library code: a hardware key near the phone, LE or classic. It answers each request
 * with the request's payload followed by 90 00. Over GATT it offers the service in service (profile
 * 7 by default) and reads and writes frames of its own: a first packet 0x83, the length in two
 * bytes big-endian and data, each later packet a sequence byte and data. Its GATT callbacks come on
 * its own thread, the air, as a phone's come on a binder thread.
 */
public final class Key {
    /** BONDED: paired already; PAIRS or REFUSES when asked; FAILS: createBond() returns false. */
    public enum Pairing { BONDED, PAIRS, REFUSES, FAILS }

    /**
     * How the key meets a GATT connect: it connects, refuses with status 0x85, or never answers;
     * an RFCOMM connect only ever ends for a key that answers.
     */
    public enum Link { ANSWERS, REFUSES, SILENT }

    private static final int PACKET_SIZE = 20;
    private static final long LATENCY_MS = 50;
    static final short RSSI = -60;

    public final BluetoothDevice device;
    public final String name;
    public final boolean le;
    /** The advertised and offered service; null for a device that is no key. */
    public volatile UUID service = GattUuids.service7Uuid;
    public volatile Pairing pairing = Pairing.PAIRS;
    public volatile Link link = Link.ANSWERS;
    /** A key that does not answer lets a request time out. */
    public volatile boolean answers = true;
    final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "key air");
        thread.setDaemon(true);
        return thread;
    });
    private ByteArrayOutputStream request;
    private int requestLength;
    private volatile ShadowBluetoothSocket rfcomm;
    private volatile Thread rfcommServer;

    public Key(String address, String name, boolean le) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.le = le;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** One advertisement: flags, the complete local name and, for a key, its 128-bit service. */
    ScanResult scanResult() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ad.write(text.length + 1);
        ad.write(0x09);
        ad.write(text, 0, text.length);
        if (service != null) {
            ad.write(17);
            ad.write(0x07);
            ad.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array(), 0, 16);
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), RSSI, SystemClock.elapsedRealtimeNanos());
    }

    /** The library called connectGatt: offer the service and meet the connect as link says. */
    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattUuids.write7Uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattUuids.notify7Uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.descriptor7Uuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        offered.addCharacteristic(write);
        offered.addCharacteristic(notify);
        shadow.addDiscoverableService(offered);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new AirCallback(app, notify));
        if (link == Link.ANSWERS) {
            air.schedule(() -> {
                BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                if (pairing == Pairing.BONDED) {
                    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                }
                shadow.notifyConnection(device.getAddress());
            }, LATENCY_MS, TimeUnit.MILLISECONDS);
        } else if (link == Link.REFUSES) {
            air.schedule(() -> app.onConnectionStateChange(gatt, 0x85, BluetoothProfile.STATE_DISCONNECTED),
                    LATENCY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The library created an RFCOMM socket: connect it after a moment and serve it from a thread
     * that lives as long as the link.
     */
    void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = shadowOf(socket);
        link.blockConnect();
        if (this.link == Link.ANSWERS) {
            air.schedule(link::unblockConnect, LATENCY_MS, TimeUnit.MILLISECONDS);
        }
        rfcomm = link;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = link.getOutputStreamSink().read(buffer)) > 0; ) {
                    if (answers) {
                        Thread.sleep(LATENCY_MS);
                        link.getInputStreamFeeder().write(reply(Arrays.copyOf(buffer, n)));
                        link.getInputStreamFeeder().flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The link is closed.
            }
        }, "key rfcomm");
        thread.setDaemon(true);
        thread.start();
        rfcommServer = thread;
    }

    /**
     * The key leaves the RFCOMM link: cleanly, it closes its end, so the phone reads the end of
     * the stream; else its end just stops, so the phone's reads fail.
     */
    public void drop(boolean cleanly) throws IOException {
        if (cleanly) {
            rfcomm.getInputStreamFeeder().close();
        } else {
            rfcommServer.interrupt();
        }
    }

    private static byte[] reply(byte[] payload) {
        byte[] reply = Arrays.copyOf(payload, payload.length + 2);
        reply[payload.length] = (byte) 0x90;
        return reply;
    }

    /** Reads one written packet; a whole request is answered by notifications after a moment. */
    private void receive(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify, byte[] packet) {
        if ((packet[0] & 0xFF) == 0x83 && packet.length >= 3) {
            requestLength = (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
            request = new ByteArrayOutputStream();
            request.write(packet, 3, packet.length - 3);
        } else if (request != null) {
            request.write(packet, 1, packet.length - 1);
        }
        if (request != null && request.size() >= requestLength) {
            byte[] payload = reply(Arrays.copyOf(request.toByteArray(), requestLength));
            request = null;
            if (answers) {
                air.schedule(() -> {
                    for (byte[] out : packets(payload)) {
                        notify.setValue(out);
                        app.onCharacteristicChanged(gatt, notify);
                    }
                }, LATENCY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static List<byte[]> packets(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0x83;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        List<byte[]> packets = new ArrayList<>();
        int pos = Math.min(PACKET_SIZE, frame.length);
        packets.add(Arrays.copyOf(frame, pos));
        for (byte seq = 0; pos < frame.length; seq++) {
            int size = Math.min(PACKET_SIZE - 1, frame.length - pos);
            byte[] packet = new byte[size + 1];
            packet[0] = seq;
            System.arraycopy(frame, pos, packet, 1, size);
            packets.add(packet);
            pos += size;
        }
        return packets;
    }

    /** Hands what the shadow reports on to the library on the air, never on the caller's thread. */
    private final class AirCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final AtomicBoolean linked = new AtomicBoolean();

        AirCallback(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // One link reports one connect and one disconnect, however often the shadow calls back.
            if (linked.compareAndSet(newState != BluetoothProfile.STATE_CONNECTED, newState == BluetoothProfile.STATE_CONNECTED)) {
                air.execute(() -> app.onConnectionStateChange(gatt, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            air.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            air.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                receive(gatt, app, notify, packet);
            });
        }
    }
}
