package com.welvotor.learn.english.free.grammar.listening.vocabulary.test.helper;

import java.util.Locale;

public class Utilities {

    /**
     * Time label for a player position: "m:ss" under an hour, "h:mm:ss" from an hour up.
     * For example 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    public String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
