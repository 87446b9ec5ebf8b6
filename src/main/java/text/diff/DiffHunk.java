/*
 * One edit between sequences A and B: countA items from startA set against countB items from
 * startB, tagged as insert, delete or change.
 */
package text.diff;

public class DiffHunk {

    public int startA;

    public int countA;

    public int startB;

    public int countB;

    public ChangeType type;

    public DiffHunk(int start1, int count1, int start2, int count2) {
        startA = start1;
        countA = count1;
        startB = start2;
        countB = count2;
    }

    public enum ChangeType {
        CHANGE,
        DELETE,
        INSERT
    }
}
