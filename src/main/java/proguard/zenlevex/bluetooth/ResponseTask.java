/*
 * Worker-thread task that assembles a completed frame through FrameCodec and passes non-empty
 * results to the data listener, which is checked again at run time.
 */
package proguard.zenlevex.bluetooth;

import proguard.zenlevex.codec.FrameCodec;

class ResponseTask implements Runnable {
    final GattEventCallback owner;

    ResponseTask(GattEventCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.owner.dataListener != null) {
            byte[] recvData = FrameCodec.assemble();
            if (recvData != null && recvData.length > 0) {
                this.owner.owner.dataListener.onDataReceived(this.owner.owner.device, recvData, recvData.length);
            }
        }
    }
}
