package text;

import kotlin.text.StringsKt;

/** The string helpers the app calls, handing on to the Kotlin standard library. */
public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    /** What follows a file name's last '.', or "" without one. */
    public static String extension(String fileName) {
        return StringsKt.substringAfterLast(fileName, '.', "");
    }
}
