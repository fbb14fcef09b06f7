/*
 * Turns a byte array into uppercase hexadecimal text, two characters per byte, with no separators;
 * an empty array gives an empty string.
 */
package com.melreria.lock;

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[(bytes.length * 2)];
        for (int index = 0; index < bytes.length; index++) {
            // The mask turns signed bytes into 0 to 255, so a byte of -1 becomes 255 and prints as
            // "FF" rather than indexing out of range.
            int octet = bytes[index] & 255;
            hexChars[index * 2] = HEX_DIGITS[octet >>> 4];
            hexChars[(index * 2) + 1] = HEX_DIGITS[octet & 15];
        }
        return new String(hexChars);
    }
}
