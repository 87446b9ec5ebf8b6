/*
 * Path node that ends a diagonal run of matching items.
 */
package text.diff;

final class DiffSnake extends DiffPath {
    @Override
    public boolean isSnake() {
        return true;
    }

    public DiffSnake(int x, int y, DiffPath prev) {
        super(x, y, prev);
    }
}
