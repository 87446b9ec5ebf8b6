/*
 * Builds a table of verbs keyed by their key attribute. Each entry holds the verb's own
 * translation pair and its forms in document order, and the parser is closed afterwards even on
 * error.
 */
package parser;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Hashtable;

import keys.ResourceKeys;
import vocab.Translation;
import vocab.VerbEntry;

/**
 * Reads lessonNN_verbs.xml: each &lt;verb&gt; by its key, with its &lt;form&gt; children in order.
 * The native text of each translation is the attribute named by nativeKey.
 */
public class VerbParser {

	public static Hashtable<String, VerbEntry> parseVerbs(XmlResourceParser parser, ResourceKeys nativeKey)
			throws XmlPullParserException, IOException {
		Hashtable<String, VerbEntry> verbs = new Hashtable<String, VerbEntry>();
		// The enum constant's name is used directly as the attribute name for the native text.
		String nativeName = nativeKey.name();
		VerbEntry verb = null;
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				// A Translation is built for every start tag, including tags that are neither verb
				// nor form; a missing attribute gives null.
				Translation translation = new Translation(parser.getAttributeValue(null, "it"),
						parser.getAttributeValue(null, nativeName));
				if ("verb".equals(parser.getName())) {
					verb = new VerbEntry();
					verb.info = translation;
					// A repeated key replaces the earlier verb in the table.
					verbs.put(parser.getAttributeValue(null, "key"), verb);
				} else if ("form".equals(parser.getName())) {
					// Each form goes to the most recent verb, in document order.
					verb.forms.add(translation);
				}
			}
		} finally {
			parser.close();
		}
		return verbs;
	}
}
