package app.resources;

/**
 * One row of the lessons tab: the lesson's title and short description.
 */
public class LessonItem {
    public final String title;
    public final String desc;

    /**
     * The flag is not kept: whether a lesson opens comes from Program.getUnlockState.
     */
    public LessonItem(String title, String desc, boolean enabled) {
        this.title = title;
        this.desc = desc;
    }
}
