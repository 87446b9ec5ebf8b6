/*
 * Checked exception that Differ throws when its search finds no edit path.
 */
package text.diff;

class DiffException extends Exception {
    public DiffException(String message) {
        super(message);
    }
}
