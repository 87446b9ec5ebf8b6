package app.tracking;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks Italian words and sentences aloud through the system's TextToSpeech, shared by the quiz
 * screens: register creates the engine, release shuts it down.
 */
public class StudyTracker {
    private static final StudyTracker INSTANCE = new StudyTracker();

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Runnables to run when their utterance ends, by utterance id.
    private final Map<String, Runnable> pending = new HashMap<>();
    private TextToSpeech engine;
    private boolean ready;
    private int nextId;

    public static StudyTracker instance() {
        return INSTANCE;
    }

    public void register(Activity activity) {
        if (engine != null)
            return;
        engine = new TextToSpeech(activity.getApplicationContext(), status -> {
            if (engine == null)
                return;
            int result = status == TextToSpeech.SUCCESS ? engine.setLanguage(Locale.ITALIAN) : TextToSpeech.LANG_NOT_SUPPORTED;
            ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
        });
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finish(utteranceId);
            }

            // A failed utterance also ends, so whoever waits for it goes on.
            @Override
            public void onError(String utteranceId) {
                finish(utteranceId);
            }
        });
    }

    public void release() {
        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
        ready = false;
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Returns false when nothing will be spoken (no engine yet, or no Italian voice); otherwise
     * onDone, if given, runs on the main thread once the text has been spoken.
     */
    public boolean speak(String text, Runnable onDone) {
        if (engine == null || !ready)
            return false;
        String id = "utterance" + (nextId++);
        if (onDone != null) {
            synchronized (pending) {
                pending.put(id, onDone);
            }
        }
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            synchronized (pending) {
                pending.remove(id);
            }
            return false;
        }
        return true;
    }

    private void finish(String utteranceId) {
        Runnable onDone;
        synchronized (pending) {
            onDone = pending.remove(utteranceId);
        }
        if (onDone != null)
            handler.post(onDone);
    }
}
