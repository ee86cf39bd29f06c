package com.zenlevex.bluetooth.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Turns the packets of a framed request into the bytes written to the key.
 */
public class ApduUtil {

    /**
     * Joins the packets in order into one array, so that each write of one packet's size carries
     * one packet.
     *
     * @throws IllegalAccessException for a missing or empty packet list
     */
    public static byte[] toFidoApdu(List<byte[]> packets) throws IllegalAccessException {
        if (packets == null || packets.isEmpty()) {
            throw new IllegalAccessException("no packets to send");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            out.write(packet, 0, packet.length);
        }
        return out.toByteArray();
    }
}
