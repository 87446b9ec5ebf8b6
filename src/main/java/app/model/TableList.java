/*
 * Holds variant tables and reports whether a key has a value in every table; with no tables the
 * check returns true.
 */
package app.model;

import java.util.ArrayList;

import keys.ResourceKeys;

public class TableList {
	public ArrayList<VariantTable> tables = new ArrayList<VariantTable>();
	
	public boolean hasInAllTables(ResourceKeys key) {
		for (VariantTable table : tables) {
			if (table.getValueFor(key) == null) {
				return false;
			}
		}
		return true;
	}
}
