/*
 * Turns a player name as the server sends it (lower case, underscores for spaces, as SavedAccount
 * stores it) into the name shown: underscores become spaces and each word starts upper case.
 */
package text;

public final class NameFormatter {
    private NameFormatter() {
    }

    public static String format(String name) {
        char[] chars = name.replace('_', ' ').toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = wordStart ? Character.toUpperCase(chars[i]) : chars[i];
            wordStart = chars[i] == ' ';
        }
        return new String(chars);
    }
}
