// Stand-in for Android's com.android.internal.util.HexDump, which no registry serves: only the
// member this project calls.
package com.android.internal.util;

public class HexDump {
    /** Returns the bytes as lower-case hex, two digits a byte. */
    public static String toHexString(byte[] array) {
        StringBuilder result = new StringBuilder(array.length * 2);
        for (byte b : array) {
            // Android's own HexDump.toHexString(byte[]) gives upper-case digits, while this stub
            // gives lower-case ones.
            result.append(Character.forDigit((b >> 4) & 0xf, 16));
            result.append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }
}
