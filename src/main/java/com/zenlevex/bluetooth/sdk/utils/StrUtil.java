package com.zenlevex.bluetooth.sdk.utils;

/**
 * Byte and hex conversions for frames and logs.
 */
public class StrUtil {

    /**
     * Upper-case hex with no separators; an empty string for null.
     */
    public static String byteArr2HexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Four bytes, big-endian.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * The inverse of intToByteArray: the first four bytes, big-endian, each read unsigned.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
}
