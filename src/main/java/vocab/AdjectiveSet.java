package vocab;

import java.util.ArrayList;

/**
 * Forms of one adjective for hint fragments.
 */
public class AdjectiveSet {
	public final ArrayList<Translation> adjectives = new ArrayList<Translation>();

	/**
	 * Returns null past the last form.
	 */
	public Translation getAdjective(int i) {
		return i < adjectives.size() ? adjectives.get(i) : null;
	}
}
