/*
 * Turns the test data into a list of tests in document order, tracking the current test, the
 * current table and a per-table variant counter. Nesting comes only from the order of start tags,
 * and the parser is closed afterwards even on error.
 */
package parser;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

import app.model.TableList;
import app.model.VariantTable;

/**
 * Reads lessonNN_test_data.xml: each &lt;test&gt; becomes a TableList, each &lt;table&gt; a
 * VariantTable holding the table's attributes, its &lt;ru&gt; and &lt;it&gt; texts and its
 * &lt;variant&gt; texts under "it".
 */
public class TestDataParser {

	public static ArrayList<TableList> parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		ArrayList<TableList> tests = new ArrayList<TableList>();
		TableList test = null;
		VariantTable table = null;
		int variant = 0;
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if ("test".equals(name)) {
					test = new TableList();
					tests.add(test);
				} else if ("table".equals(name)) {
					table = new VariantTable();
					test.tables.add(table);
					// Variant numbering restarts for each table, so the first variant of every
					// table is index 0.
					variant = 0;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Every attribute is copied as it stands, under its own name.
						table.putValue(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
				} else if ("ru".equals(name) || "it".equals(name)) {
					// nextText reads the element's text and moves to its end tag; the trimmed text
					// is stored under the tag name.
					table.putValue(name, parser.nextText().trim());
				} else if ("variant".equals(name)) {
					// Variants are numbered in order, e.g. the third variant of a table is stored
					// at index 2 under "it".
					table.putVariant(variant++, "it", parser.nextText().trim());
				}
			}
		} finally {
			parser.close();
		}
		return tests;
	}
}
