/*
 * Runs one RFCOMM client connection to the SPP service UUID and reports its state on the main
 * thread. init checks the adapter and creates the main-thread Handler. connect builds a
 * ConnectThread, which opens the socket in the background. write lazily starts a SocketIoThread
 * that feeds the DataListener. disconnect and a failed connect both end in ConnectThread.cancel,
 * which leads to destroy and a STATE_DISCONNECTED report carrying the current reason. The socket,
 * state, reason and listeners are package fields shared with those helper classes.
 */
package proguard.zenlevex.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.utils.Logger;

import java.io.IOException;
import java.util.UUID;

import proguard.zenlevex.bond.ConnectionState;
import proguard.zenlevex.bond.DisconnectReason;
import proguard.zenlevex.bond.FtResult;
import proguard.zenlevex.device.AbstractBluetoothDevice;
import proguard.zenlevex.device.DataListener;
import proguard.zenlevex.device.StateListener;

public class BtConnection {
    private final String tag = getClass().getSimpleName();
    private Handler handler;
    private BluetoothDevice device;
    BluetoothSocket socket;
    AbstractBluetoothDevice bluetoothDevice;
    ConnectThread connectThread;
    SocketIoThread ioThread;
    Context context;
    ConnectionState state = ConnectionState.STATE_DISCONNECTED;
    /**
     * Carried into the STATE_DISCONNECTED report; disconnect and onConnectFailed set it before
     * their teardown.
     */
    DisconnectReason reason = DisconnectReason.DISCONNECT;
    StateListener stateListener;
    DataListener dataListener;
    final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //SPP的UUID也是是 00001101-0000-1000-8000-00805F9B34FB；
    /**
     * Registered by ConnectThread's constructor and nulled once unregistered, so destroy and
     * disconnect do not unregister it twice.
     */
    BroadcastReceiver aclReceiver = new AclStateReceiver(this);


    /**
     * Checks run in order: null context, then missing adapter, then disabled Bluetooth, each with
     * its own FtResult. Must succeed before connect, because state changes post to the Handler
     * created here.
     */
    public FtResult init(Context ctx) {
        Logger.info(tag,"initBtConnect enter");
        if (ctx == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return FtResult.FT_BT_NOT_SUPPORT;
        }

        if (!adapter.isEnabled()) {
            return FtResult.FT_BT_NOT_ENABLED;
        }

        context = ctx;
        handler = new Handler(context.getMainLooper());
        state = ConnectionState.STATE_DISCONNECTED;

        return FtResult.FT_SUCCESS;
    }

    /**
     * Last step of both teardown paths, ConnectThread.cancel and SocketIoThread.close; after
     * disconnect the ACL receiver is already gone, hence the null check.
     */
    public void destroy() {
        Logger.info(tag,"destroyBtConnect enter");
        ioThread = null;
        connectThread = null;
        if (aclReceiver != null) {
            context.getApplicationContext().unregisterReceiver(aclReceiver);
            aclReceiver = null;
        }
        setConnectionState(ConnectionState.STATE_DISCONNECTED);
    }


    public FtResult connect(AbstractBluetoothDevice bluetoothDevice, StateListener stateListener) {
        Logger.info(tag,"btConnect enter");
        if (bluetoothDevice == null || stateListener == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }

        device = bluetoothDevice.getDevice();
        if (device == null) {
            return FtResult.FT_INVALID_PARAMETER;
        }
        this.stateListener = stateListener;
        try {
            // Creating the thread also creates the socket and registers the ACL receiver; an
            // IOException there returns FT_FAILED without changing state.
            connectThread = new ConnectThread(this,device);
        } catch (IOException e) {
            e.printStackTrace();
            return FtResult.FT_FAILED;
        }
        this.bluetoothDevice = bluetoothDevice;
        setConnectionState(ConnectionState.STATE_CONNECTING);
        // Started last, so its outcome is not overwritten by CONNECTING.
        connectThread.start();

        return FtResult.FT_SUCCESS;
    }

    public void disconnect() {
        Logger.info(tag,"btDisconnect enter");
        // Set first so the disconnect report carries DISCONNECT instead of an earlier reason.
        reason = DisconnectReason.DISCONNECT;
        if (connectThread != null) {
            if (aclReceiver != null) {
                context.getApplicationContext().unregisterReceiver(aclReceiver);
                aclReceiver = null;
            }
            connectThread.cancel();
        }
    }

    public FtResult write(byte[] bytes, int len, int packetSize, DataListener dataListener) {
        this.dataListener = dataListener;
        // Only a write made while no I/O thread exists starts one, and its packetSize becomes the
        // read buffer size; later packetSize values are ignored.
        if (ioThread == null) {
            try {
                ioThread = new SocketIoThread(this,packetSize);
            } catch (IOException e) {
                e.printStackTrace();
                return FtResult.FT_FAILED;
            }
            ioThread.start();
        }
        // Wait until the I/O thread has started reading
        while (!ioThread.isRunning());

        return ioThread.writeData(bytes, len) ? FtResult.FT_SUCCESS : FtResult.FT_FAILED;
    }

    public void clearDataListener() {
        dataListener = null;
    }

    /**
     * Synchronized because the caller, the connect thread and the I/O thread can all change state.
     * The posted tasks read state and reason when they run, not when they were posted.
     */
    synchronized void setConnectionState(ConnectionState state) {
        Logger.info(tag,"setConnectionState enter");
        this.state = state;
        switch (state) {
            case STATE_CONNECTING:
            case STATE_CONNECTED:
            case STATE_DISCONNECTING: {
                handler.post(new StateNotifyTask(this));
            }
            break;
            case STATE_DISCONNECTED: {
                handler.post(new ReasonNotifyTask(this));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Trace: socket.connect throws, reason becomes CONNECT_FAIL, cancel finds no I/O thread and
     * closes the socket, then destroy reports STATE_DISCONNECTED with CONNECT_FAIL.
     */
    final void onConnectFailed() {
        reason = DisconnectReason.CONNECT_FAIL;
        if (connectThread != null) {
            connectThread.cancel();
        }
    }

    public ConnectionState getState() {
        return state;
    }
}
