/*
 * Builds a table from key to choices in one pass over the parser, closing the parser afterwards
 * even on error.
 */
package parser;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads lessonNN_dictionary.xml: each &lt;word key choices&gt; maps the key to its
 * comma-separated choices.
 */
public class DictionaryParser {

	public static Hashtable<String, String[]> parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		Hashtable<String, String[]> words = new Hashtable<String, String[]>();
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "word".equals(parser.getName())) {
					words.put(parser.getAttributeValue(null, "key"),
							parser.getAttributeValue(null, "choices").trim().split(" *, *"));
				}
			}
		} finally {
			parser.close();
		}
		return words;
	}
}
