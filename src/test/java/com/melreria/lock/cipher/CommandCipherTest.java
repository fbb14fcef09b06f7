/*
 * Checks on one 13-byte frame that CommandCipher.encodeRange over bytes 0 to 7, followed by
 * encryptAt at positions 1, 2, 4 and 6, changes every byte of that range and leaves bytes 8 to 12
 * as they were. It then checks that the same two calls, run again in reverse order, give the plain
 * frame back.
 */
package com.melreria.lock.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CommandCipherTest {

    @Test
    public void theSameCallsAgainGiveThePlainFrameBackAndLeaveTheRestAlone() {
        byte[] plain = {0x0D, 0x06, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0};
        // Working on a clone keeps plain untouched as the reference for the changed, unchanged and
        // restored checks.
        byte[] frame = plain.clone();
        CommandCipher.encodeRange(frame, 0, 8);
        CommandCipher.encryptAt(frame, new int[]{1, 2, 4, 6});
        for (int i = 0; i < 8; i++) {
            assertNotEquals("byte " + i, plain[i], frame[i]);
        }
        for (int i = 8; i < plain.length; i++) {
            assertEquals("byte " + i, plain[i], frame[i]);
        }
        CommandCipher.encryptAt(frame, new int[]{1, 2, 4, 6});
        CommandCipher.encodeRange(frame, 0, 8);
        assertArrayEquals(plain, frame);
    }
}
