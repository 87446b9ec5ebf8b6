package vocab;

import java.util.ArrayList;

/**
 * A verb: its infinitive in info and its conjugated forms in order (io, tu, lui, noi, voi, loro).
 */
public class VerbEntry {
	public Translation info;
	public final ArrayList<Translation> forms = new ArrayList<Translation>();

	/**
	 * Returns null past the last form.
	 */
	public Translation getTranslation(int i) {
		return i < forms.size() ? forms.get(i) : null;
	}
}
