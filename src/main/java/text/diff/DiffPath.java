package text.diff;

/**
 * Node in a backward-linked chain of points in the edit graph; indexA and indexB are positions in
 * the two lists.
 */
abstract class DiffPath {

    public final int indexA;
    public final int indexB;
    public final DiffPath previous;

    public DiffPath(int x, int y, DiffPath prev) {
        indexA = x;
        indexB = y;
        previous = prev;
    }

    public abstract boolean isSnake();

    /// True if it's a degenerate path (one which travels to / from outside
    /// the edit graph)
    public boolean isInvalid() {
        return indexA < 0 || indexB < 0;
    }

    /**
     * Walks back past moves to the nearest snake; returns null on an invalid node, so chains never
     * keep gutter points.
     */
    final public DiffPath normalize() {
        if (isInvalid())
            return null;
        if (!isSnake() && previous != null)
            return previous.normalize();
        return this;
    }
}
