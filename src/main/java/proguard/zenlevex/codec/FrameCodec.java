/*
 * Cuts a payload into size-limited packets and rebuilds payloads from received packets. split adds
 * frame's three-byte header and splits the result, the first packet carrying the header and later
 * ones a sequence byte. receive gathers chunks into static state, assemble joins them, and reset
 * clears it, so only one incoming message can be in progress per process.
 */
package proguard.zenlevex.codec;

import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FrameCodec {
    private static List<byte[]> mChunkList = new ArrayList<>();
    private static boolean isReceiving = false;
    public static boolean isReceiveFinish = false;
    private static int totalReceiveLength = 0;
    private static int currentReceiveLength = 0;

    // Header: marker byte 0x83 followed by the payload length as two bytes
    public static byte[] frame(byte[] data, int length) {
        byte[] framed = new byte[length + 3];
        framed[0] = -125;
        byte[] lengthBytes = StrUtil.intToByteArray(length);
        // Bytes 2 and 3 of intToByteArray's result form the length field; receive puts them back
        // at offsets 2 and 3 of a four-byte array.
        System.arraycopy(lengthBytes, 2, framed, 1, 2);
        System.arraycopy(data, 0, framed, 3, length);
        return framed;
    }

    public static List<byte[]> split(byte[] data, int maxLength) {
        List<byte[]> list = new LinkedList<>();
        int currentPos = 0;
        byte seq = 0;
        byte[] framed = frame(data, data.length);
        byte[] bt = null;
        // A payload under 17 bytes that fits in one packet goes out whole, as length + 3 bytes.
        if (data.length < 17 && framed.length <= maxLength) {
            bt = new byte[(data.length + 3)];
            System.arraycopy(framed, 0, bt, 0, framed.length);
            // currentPos = maxLength, at least framed.length here, skips the loop; e.g. 10 data
            // bytes with maxLength 20 go as one 13-byte packet.
            currentPos = maxLength;
        } else if (framed.length < maxLength) {
            bt = new byte[framed.length];
            System.arraycopy(framed, 0, bt, 0, framed.length);
            currentPos = bt.length;
        } else {
            bt = new byte[maxLength];
            System.arraycopy(framed, 0, bt, 0, bt.length);
            // Example: 30 data bytes, maxLength 20: framed is 33, this packet takes 20, and the
            // loop adds one 14-byte packet, sequence 0 plus the last 13 bytes.
            currentPos = maxLength;
        }
        list.add(bt);
        // Follow-up packets start with a one-byte sequence number
        while (framed.length - currentPos > 0) {
            int sendCount = Math.min(framed.length - currentPos, maxLength - 1);
            byte[] tmp = new byte[(sendCount + 1)];
            tmp[0] = seq;
            System.arraycopy(framed, currentPos, tmp, 1, sendCount);
            // The cast keeps the low 8 bits, so the sequence byte repeats after 256 follow-up
            // packets.
            seq = (byte) (seq + 1);
            list.add(tmp);
            currentPos += sendCount;
        }
        return list;
    }

    public static byte[] assemble() {
        byte[] result = null;
        if (totalReceiveLength > 0) {
            result = new byte[totalReceiveLength];
            try {
                int pos = 0;
                if (mChunkList.size() > 0) {
                    int size = mChunkList.size();
                    for (int i = 0; i < size; i++) {
                        byte[] bt = mChunkList.get(i);
                        if (bt.length > totalReceiveLength - pos) {
                            pos = -1;
                            break;
                        }
                        System.arraycopy(bt, 0, result, pos, bt.length);
                        pos += bt.length;
                    }
                }
                // Too few or too many bytes give null; e.g. expected 30 with chunks of 17 and 10
                // stops at 27.
                if (pos != totalReceiveLength) {
                    result = null;
                }
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean receive(byte[] data, int length) {
        byte[] tmp;
        if (data == null || length < 1 || length > data.length) {
            return false;
        }
        // A 0x83 first byte starts a new message, discarding any chunks gathered so far; other
        // packets are taken as follow-ups, lose their first byte and are joined in arrival order.
        if (data[0] == -125) {
            if (length < 3) {
                return false;
            }
            tmp = new byte[(length - 3)];
            mChunkList.clear();
            currentReceiveLength = 0;
            isReceiving = true;
            System.arraycopy(data, 3, tmp, 0, length - 3);
            byte[] mReceiveLengthBt = new byte[4];
            System.arraycopy(data, 1, mReceiveLengthBt, 2, 2);
            totalReceiveLength = StrUtil.byteArrayToInt(mReceiveLengthBt);
        } else {
            tmp = new byte[(length - 1)];
            System.arraycopy(data, 1, tmp, 0, length - 1);
        }
        // Follow-ups arriving before any start packet, or after the message completed, are
        // rejected.
        if (!isReceiving) {
            return false;
        }
        mChunkList.add(tmp);
        currentReceiveLength += tmp.length;
        if (currentReceiveLength == totalReceiveLength) {
            isReceiving = false;
            // isReceiveFinish stays true until reset(); a new start packet does not clear it.
            isReceiveFinish = true;
        }
        return true;
    }

    public static void reset() {
        isReceiving = false;
        isReceiveFinish = false;
        totalReceiveLength = 0;
        currentReceiveLength = 0;
        mChunkList.clear();
    }
}
