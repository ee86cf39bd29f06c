/*
 * Owns the socket streams of a connected BtConnection. run reads into one reused buffer and passes
 * each chunk to the current DataListener. writeData sends bytes on the caller's thread. close
 * stops the loop, closes the streams and socket, and calls destroy. The volatile running flag
 * links all three.
 */
package proguard.zenlevex.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SocketIoThread extends Thread {
    private  InputStream input;
    private  OutputStream output;
    private int bufferSize;
    private volatile boolean running;
    final BtConnection outer;

    public SocketIoThread(BtConnection outer,int bufferSize) throws IOException {
        this.outer = outer;
        if (outer.socket == null) {
            // write turns this into FT_FAILED.
            throw new IOException("state is disconnect");
        }
        this.input = outer.socket.getInputStream();
        this.output = outer.socket.getOutputStream();
        this.bufferSize = bufferSize;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // The same buffer is reused for every read, so a listener must copy the first len bytes
        // before returning: with bufferSize 1024 and a 20-byte read, only buffer[0..19] is new.
        byte[] buffer = new byte[bufferSize];
        running = true;
        while (running)  {
            int len = 0;
            try {
                // Blocks until data arrives.
                len = input.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                len = -1;
            }
            // A read error or the end of the stream means the link is gone. Unless close() ended
            // the loop, the device is cancelled as a disconnect does, which reports it.
            if (len < 0) {
                if (running) {
                    outer.bluetoothDevice.cancel();
                }
                break;
            }

            if (outer.dataListener != null) {
                outer.dataListener.onDataReceived(outer.bluetoothDevice, buffer, len);
            }
        }

    }

    public boolean writeData(byte[] bytes, int len) {
        if (!running) {
            // Returns false before run starts and after close.
            return running;
        }
        try {
            output.write(bytes, 0, len);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        // Cleared first so the blocked read, failing once the input closes, ends the loop without
        // cancelling the device again.
        running = false;
        try {
            // Closed in its own try so a failure here still lets the input and socket close.
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            input.close();
            outer.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outer.destroy();
    }
}
