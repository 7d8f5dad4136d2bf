/*
 * Offers two string helpers: one puts a fixed constant in front of its input, and the other swaps
 * the case of ASCII letters.
 */
package app.text;

public abstract class TextHelper {
    private static String prefix = "19021a161c2e08014c263e2527392c1449385e0604030309131206040f105415061a1d17072e044d0004110e385c324";

    public static String withPrefix(String text) {
        return prefix + text;
    }

    public static String swapCase(String input) {
        // The default charset is used. Bytes of non-ASCII characters are outside both ranges and
        // stay unchanged, and letters move by 32. For example, "aB1" becomes "Ab1".
        byte[] rawChars = input.getBytes();
        for (int i = 0; i < rawChars.length; i++) {
            int asciiCode = rawChars[i];
            if (asciiCode >= 65 && asciiCode <= 90) {
                asciiCode += 32;
                rawChars[i] = (byte) asciiCode;
            } else if (asciiCode >= 97 && asciiCode <= 122) {
                asciiCode -= 32;
                rawChars[i] = (byte) asciiCode;
            }
        }
        return new String(rawChars);
    }
}
