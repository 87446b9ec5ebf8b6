/*
 * Step off the diagonal; its predecessor is collapsed to the nearest diagonal run.
 */
package text.diff;

final class DiffMove extends DiffPath {
    @Override
    public boolean isSnake() {
        return false;
    }

    public DiffMove(int x, int y, DiffPath prev) {
        super(x, y, prev == null ? null : prev.normalize());
    }
}
