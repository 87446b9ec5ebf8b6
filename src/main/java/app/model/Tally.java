package app.model;

/**
 * A piece of text paired with a count.
 */
public class Tally {
	public int count;
	public String text;
}
