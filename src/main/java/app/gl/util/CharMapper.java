/*
 * Turns a string into a string of positions: each character is replaced by its index in a shared
 * character table, and the index bytes are read back through the platform's default charset.
 */
package app.gl.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class CharMapper
{
    private static byte[] mapToIndices(String str) {
        Charset charset = StandardCharsets.UTF_8;
        String str2 = new String(common.CharTable.getTable().getBytes(charset), charset);
        byte[] bArr = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // A character missing from the table makes indexOf return -1, which is stored as byte
            // -1.
            bArr[i] = (byte) str2.indexOf(str.charAt(i));
        }
        return bArr;
    }

    public static String decodeString(String str) {
        Charset charset = StandardCharsets.UTF_8;
        return new String(mapToIndices(new String(str.getBytes(charset), charset)));
    }
}
