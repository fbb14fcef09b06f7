package com.melreria.lock.cipher;

/**
 * Ciphers the key-carrying command frames in place, once every field is filled. Both steps are
 * XOR masks, so applying the same two calls again gives the plain frame back.
 */
public class CommandCipher {
    private static final int RANGE_MASK = 0x5A;
    private static final int POSITION_MASK = 0xC3;

    /**
     * Masks frame[from] up to, not including, frame[to].
     */
    public static void encodeRange(byte[] frame, int from, int to) {
        for (int i = from; i < to; i++) {
            frame[i] ^= (byte) (RANGE_MASK + i);
        }
    }

    public static void encryptAt(byte[] frame, int[] positions) {
        for (int position : positions) {
            frame[position] ^= (byte) POSITION_MASK;
        }
    }
}
