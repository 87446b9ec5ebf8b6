package util;

import android.util.Log;

public class ErrorReporter {

    /**
     * Logs the failure; the caller goes on with its fallback value.
     */
    public static void reportJobAndContinue(Throwable error) {
        Log.e("PolyglotItalian", "Error", error);
    }
}
