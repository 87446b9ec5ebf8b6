/*
 * Computes a word diff between two string lists with a greedy furthest-reaching search over
 * edit-graph diagonals, then turns the path into hunks. For each edit count d, buildPath extends
 * the furthest path on every diagonal k = x - y. It follows runs of equal words as DiffSnake nodes
 * and stops at the first path that reaches both ends. buildScript walks that path backwards and
 * emits a DiffHunk for each gap between runs.
 */
package text.diff;

import java.util.LinkedList;
import java.util.List;

public class Differ {

    private static DiffPath buildPath(List<String> a, List<String> b) throws DiffException {
        int n = a.size();
        int m = b.size();
        int z = n + m + 1;
        // Sized so that ku - 1 and ku + 1 stay in range for every d below z: with n=2 and m=1,
        // z=4, msize=9 and mid=4.
        int msize = 2 * z + 1;
        int mid = msize / 2;

        DiffPath[] diagonals = new DiffPath[msize];
        // Init start point to zero
        diagonals[mid + 1] = new DiffSnake(0, -1, null);
        for (int d = 0; d < z; ++d) {

            int lower = -d;
            int upper = d;

            for (int k = lower; k <= upper; k += 2) {
                int ku = mid + k;
                DiffPath right = diagonals[ku + 1];

                DiffPath start;
                int x;
                // The lowest diagonal can only come from k+1, and the highest only from k-1.
                // Between them, k+1 is chosen when it reached further along A.
                if (k == lower || (k != upper && diagonals[ku - 1].indexA < right.indexA)) {
                    start = right;
                    x = right.indexA;
                } else {
                    start = diagonals[ku - 1];
                    x = start.indexA + 1;
                }

                // This round never reads the old entry on diagonal k-1 again, so the slot is
                // dropped.
                diagonals[ku - 1] = null;

                // y follows from the diagonal as x - k; the move constructor links back to the
                // last snake, not to earlier moves.
                DiffPath end = new DiffMove(x, x - k, start);
                int y = end.indexB;

                // Follows matching words diagonally; words are compared ignoring case.
                while (x < n && y < m && DiffComparer.wordsEqual(a.get(x), b.get(y))) {
                    ++x;
                    ++y;
                }

                // A snake node is added only when at least one word matched.
                if (x > end.indexA) {
                    end = new DiffSnake(x, y, end);
                }

                diagonals[ku] = end;
                // 这一步是否做到了最后
                if (x >= n && y >= m) {
                    // Found the path
                    return end;
                }
            }

            diagonals[mid + d - 1] = null;
        }

        throw new DiffException("could not find a diff path");
    }

    private static LinkedList<DiffHunk> buildScript(DiffPath start) {
        LinkedList<DiffHunk> script = new LinkedList<DiffHunk>();
        DiffPath end = start;

        // A trailing run of matches is dropped, so the last hunk ends at the last edit.
        if (end.isSnake())
            end = end.previous;

        for (;;) {

            if (end == null || end.previous == null || end.previous.indexB < 0) {
                // If indexB < 0, end is a gutter! We are done.
                break;
            }

            DiffPath prev0 = end.previous;

            int x0 = prev0.indexA;
            int y0 = prev0.indexB;
            int x1 = end.indexA;
            int y1 = end.indexB;

            // For example, from (2,1) to (2,3) gives dx=0 and dy=2: an INSERT of two items of B at
            // startB 1.
            int dx = x1 - x0;
            int dy = y1 - y0;
            DiffHunk hunk = new DiffHunk(x0, dx, y0, dy);

            if (dx == 0 && dy != 0)
                hunk.type = DiffHunk.ChangeType.INSERT;
            else if (dx > 0 && dy == 0)
                hunk.type = DiffHunk.ChangeType.DELETE;
            else
                hunk.type = DiffHunk.ChangeType.CHANGE;

            script.add(hunk);

            // Skips the run of matches before prev0, so the next hunk starts where that run began;
            // hunks are therefore listed from last to first.
            if (prev0.isSnake()) {
                end = prev0.previous;
            } else {
                end = prev0;
            }
        }
        return script;
    }

    public static List<DiffHunk> diff(List<String> a, List<String> b) {
        try {
            DiffPath path = buildPath(a, b);
            return buildScript(path);
        } catch (DiffException e) {
            e.printStackTrace();
        }
        // An empty list means either no differences or a failed search.
        return new LinkedList<DiffHunk>();        
    }

    /**
     * Each hunk counts as its larger side: CHANGE 2 vs 3 plus DELETE 1 vs 0 gives 4.
     */
    public static int changeSize(List<DiffHunk> script) {
        int cs = 0;
        for (DiffHunk hunk : script) {
            cs += Math.max(hunk.countA, hunk.countB);
        }
        return cs;
    }
}
