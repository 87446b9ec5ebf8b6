package vocab;

/**
 * One word or phrase in Italian with its translation.
 */
public class Translation {
	public String foreignText;
	public String nativeText;

	public Translation(String foreignText, String nativeText) {
		this.foreignText = foreignText;
		this.nativeText = nativeText;
	}
}
