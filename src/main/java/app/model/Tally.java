package app.model;

/**
 * A user: its id and name.
 */
public class Tally {
	public int id;
	public String name;
}
