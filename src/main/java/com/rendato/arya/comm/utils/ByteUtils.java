/*
 * Converts ints to and from the fixed-width, big-endian byte fields used in messages.
 */
package com.rendato.arya.comm.utils;

/**
 * Every message field is one fixed-width int field of FIELD_SIZE bytes, big-endian.
 */
public class ByteUtils {

    public static final int FIELD_SIZE = 4;

    public static byte[] convertToBytes(int value) {
        byte[] b = new byte[FIELD_SIZE];
        // Fills the array from the last byte back, moving 8 bits down each step: 258 gives 00 00
        // 01 02, and -2 gives FF FF FF FE.
        for (int i = FIELD_SIZE - 1; i >= 0; i--) {
            b[i] = (byte) value;
            value >>>= 8;
        }
        return b;
    }

    /**
     * Negative values (angles, zones, speeds) travel as two's complement in the same width.
     */
    public static byte[] convertToBytesSigned(int value) {
        return convertToBytes(value);
    }

    /**
     * The width in bytes of the field that holds value; the same for every field.
     */
    public static int getByteSize(int value) {
        return FIELD_SIZE;
    }

    /**
     * Reads size bytes from offset as a big-endian integer; a full-width field is signed.
     */
    public static int fromBytes(byte[] b, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Each step shifts the value up one byte and adds the next byte masked to 0..255, so
            // 00 00 01 02 gives 258. With size 4, a first byte of 0x80 or more gives a negative
            // int. offset plus size must not pass the end of b.
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }
}
