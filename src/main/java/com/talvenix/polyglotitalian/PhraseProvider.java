/*
 * Lazily loads Italian and Russian phrase pairs from the phrases XML resource into a static list
 * and returns a random one. The first getRandomPhrase call triggers the parse, which also sets
 * mainPhrase from the root element, so mainPhrase stays null until that call.
 */
package com.talvenix.polyglotitalian;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class PhraseProvider {

    static public class Phrase {
        public String italian;
        public String russian;

        public String formatPhrase() {
            // Puts the Italian text on the first line and the Russian text on the second, joined
            // by CRLF.
            return italian + "\r\n" + russian;
        }
    }

    private static List<Phrase> phrases;

    public static String mainPhrase;

    private static void loadPhrases(Context context) {
        try {
            XmlPullParser parser = context.getResources().getXml(R.xml.phrases);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("phrases".equals(name)) {
                        phrases = new ArrayList<>();
                        mainPhrase = parser.getAttributeValue(null, "main_phrase");
                    } else if ("phrase".equals(name)) {
                        // The list exists only after a phrases start tag, so phrase elements
                        // before that tag are dropped, and the loop stops at the first closing
                        // phrases tag.
                        if (phrases != null) {
                            Phrase item = new Phrase();
                            item.italian = parser.getAttributeValue(null, "it");
                            item.russian = parser.getAttributeValue(null, "rus");
                            // An entry with a missing or empty it attribute is skipped, while a
                            // missing rus attribute is kept as null.
                            if (!TextUtils.isEmpty(item.italian)) {
                                phrases.add(item);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("phrases".equals(name))
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Resetting to null makes the next getRandomPhrase call parse again instead of using a
            // partial list, and the same happens when no phrases element exists.
            phrases = null;
            e.printStackTrace();
        }
    }

    public static Phrase getRandomPhrase(Context context) {
        if (phrases == null)
            loadPhrases(context);

        if (phrases == null || phrases.isEmpty())
            return null;

        Random random = new Random(System.currentTimeMillis());
        int count = random.nextInt(phrases.size());
        if(count >= phrases.size())
            count = 0;
        return phrases.get(count);
    }
}
