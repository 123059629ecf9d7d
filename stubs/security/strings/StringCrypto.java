/*
 * Stand-in for the string protection library that the app's own strings go through; that library
 * can't be had here. It is not a decoder: it hands every text back unchanged.
 */
package security.strings;

public class StringCrypto {
    public static String decryptString(String text) {
        return text;
    }
}
