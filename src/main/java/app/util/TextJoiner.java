package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collects words and joins them with single spaces, e.g. "Io", "parlo" gives "Io parlo".
 */
public class TextJoiner {
    private final ArrayList<String> words = new ArrayList<>();

    public void add(String word) {
        words.add(word);
    }

    public void addAll(Collection<String> list) {
        words.addAll(list);
    }

    /**
     * The joined words with the sentence end appended, e.g. "Io parlo" and '.' give "Io parlo.".
     */
    public String join(char end) {
        return toString() + end;
    }

    @Override
    public String toString() {
        return TextUtils.join(" ", words);
    }
}
