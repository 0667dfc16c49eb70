package ai.altevel.altevel_call_sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts MainActivity under Robolectric and, playing the Dart side,
 * sends the one call given as -Dcall="channel method key=value ..." (digits go as numbers) and
 * prints the reply. Its name keeps surefire from running it with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Words are split on runs of whitespace. Fewer than two (channel and method) is a usage
        // error.
        String[] words = System.getProperty("call", "").trim().split("\\s+");
        if (words.length < 2) {
            throw new IllegalArgumentException("usage: -Dcall=\"channel method [key=value ...]\"");
        }
        // Two slots for each key=value word after the channel and the method.
        Object[] keyValues = new Object[2 * (words.length - 2)];
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            keyValues[2 * (i - 2)] = pair[0];
            // Whole numbers such as 60000 or -5 go as Long. A word without "=" throws
            // ArrayIndexOutOfBoundsException.
            keyValues[2 * (i - 2) + 1] = pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1]) : pair[1];
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(words[0] + " " + words[1] + " -> " + DartSide.send(activity, words[0], words[1], keyValues));
    }
}
