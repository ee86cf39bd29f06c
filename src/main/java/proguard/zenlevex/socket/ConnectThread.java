/*
 * Opens the RFCOMM socket for a BtConnection on its own thread and reports the result:
 * STATE_CONNECTED on success, or onConnectFailed on any exception. cancel is the shared teardown
 * for disconnect and for failed connects.
 */
package proguard.zenlevex.socket;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import java.io.IOException;

import proguard.zenlevex.bond.ConnectionState;

class ConnectThread extends Thread {
    final BtConnection outer;

    @SuppressLint("NewApi")
    public ConnectThread(BtConnection outer,BluetoothDevice device) throws IOException {
        this.outer = outer;
        // The socket is stored on the BtConnection so SocketIoThread and cancel can use it.
        this.outer.socket = device.createRfcommSocketToServiceRecord(outer.serviceUuid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the application context, the same context that later unregisters it.
        outer.context.getApplicationContext().registerReceiver(outer.aclReceiver, filter);
    }

    @Override
    public void run() {
        try {
            outer.socket.connect();
        }catch (Exception connectException){
            connectException.printStackTrace();
            outer.onConnectFailed();
            return;
        }

        outer.setConnectionState(ConnectionState.STATE_CONNECTED);
    }

    /**
     * Before an I/O thread exists, the socket is closed here and destroy reports the end;
     * otherwise SocketIoThread.close does both.
     */
    public synchronized void cancel() {
        if (outer.ioThread == null) {
            try {
                outer.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outer.destroy();
        } else {
            outer.ioThread.close();
        }
    }
}
