/*
 * Stores string values by key, along with a list of variants that each hold their own map of
 * values, and expands patterns with bracketed alternatives.
 */
package app.model;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import keys.ResourceKeys;

public class VariantTable {
	private static Random random = new Random();
	private Hashtable<String, String> values = new Hashtable<String, String>();
	private ArrayList<Hashtable<String, String>> variants = new ArrayList<Hashtable<String, String>>();

	/**
	 * Expands one bracket group per pass until no complete pair is left: "a (b, c) d" gives "a b
	 * d" and "a c d". An item "_" stands for nothing, and the double space it leaves is collapsed,
	 * so "a (_, b) c" gives "a c" and "a b c".
	 */
	public static List<String> expand(String pattern) {
		List<String> result = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		values.add(pattern);
		int prefix, suffix;
		while (!values.isEmpty()) {
			String value = values.remove(0);
			prefix = value.indexOf("(");
			suffix = value.indexOf(")", prefix);
			if (prefix == -1 || suffix == -1) {
				result.add(value);
			} else {
				String[] items = value.substring(prefix + 1, suffix).split(" *, *");
				for (String item : items) {
					item = item.trim();
					boolean stub = "_".equals(item);
					if (stub) {
						item = "";
					}
					String str = value.substring(0, prefix) + item + value.substring(suffix + 1, value.length());
					if (stub) {
						str = str.replace("  ", " ");
					}
					values.add(str);
				}
			}
		}
		return result;
	}

	public String getVariantValue(int pos, String key) {
		return variants.get(pos).get(key);
	}
	
	public String getValue(String key) {
		return values.get(key);
	}
	
	public String getValueFor(ResourceKeys key) {
		return getValue(key.name());
	}
	
	public void putVariant(int pos, String key, String value) {
		// Any position past the end appends a new map at the end instead of using pos, so variants
		// land at their own index only when written in order 0, 1, 2.
		Hashtable<String, String> hash = pos >= variants.size() ? null : variants.get(pos);
		if (hash == null) {
			hash = new Hashtable<String, String>();
			variants.add(hash);
		}
		hash.put(key, value);
	}
	
	public void putValue(String key, String value) {
		values.put(key, value);
	}
	
	public void putAll(Hashtable<String, String> hash) {
		values.putAll(hash);
	}
	
	public int getVariantCount() {
		return variants.size();
	}
}
