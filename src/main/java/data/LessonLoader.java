/*
 * Builds a Course by walking the whole XML resource once with a pull parser, tracking whether the
 * current course element has the wanted number. Lessons, exercises and options inside the matching
 * course are attached to the most recently seen lesson and exercise, so nesting comes from
 * document order rather than end tags. The text of every option is also collected in course.words.
 */
package data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.model.Course;

/**
 * Reads one course of the course file (R.xml.dictionary): its sublessons, their exercises and
 * the words of each exercise.
 */
public class LessonLoader {

    /**
     * An unknown course number gives a course without lessons rather than null, since
     * SublessonsActivity.onResume walks course.lessons unchecked. Parse errors are rethrown as
     * RuntimeException.
     */
    public static Course load(Context context, int xmlRes, int courseNumber) {
        Course course = new Course();
        course.number = courseNumber;
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            boolean inCourse = false;
            Course.Lesson lesson = null;
            Course.Exercise exercise = null;
            // Only start tags are examined; end tags and text are skipped, which is why document
            // order alone decides nesting.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("course".equals(name)) {
                    // Each course tag resets inCourse, so everything after a non-matching course
                    // is skipped until the next match. A missing or non-numeric number attribute
                    // throws NumberFormatException, which the catch below does not handle.
                    inCourse = Integer.parseInt(parser.getAttributeValue(null, "number")) == courseNumber;
                } else if (!inCourse) {
                    continue;
                } else if ("lesson".equals(name)) {
                    lesson = new Course.Lesson();
                    lesson.number = Integer.parseInt(parser.getAttributeValue(null, "number"));
                    lesson.title = parser.getAttributeValue(null, "title");
                    lesson.subtitle = parser.getAttributeValue(null, "subtitle");
                    course.lessons.add(lesson);
                } else if ("exercise".equals(name)) {
                    exercise = new Course.Exercise();
                    exercise.title = parser.getAttributeValue(null, "title");
                    // Each exercise goes to the last lesson seen.
                    lesson.exercises.add(exercise);
                } else if ("option".equals(name)) {
                    Course.Option option = new Course.Option();
                    option.text = parser.getAttributeValue(null, "text");
                    option.translation = parser.getAttributeValue(null, "translation");
                    // Only the exact string "true" counts; an absent attribute or any other value
                    // gives false.
                    option.skipped = "true".equals(parser.getAttributeValue(null, "skipped"));
                    // The option points back to its exercise weakly; the exercise stays reachable
                    // through lesson.exercises.
                    option.exerciseRef = new WeakReference<>(exercise);
                    exercise.options.add(option);
                    // Words are collected in document order across all lessons of the course.
                    course.words.add(option.text);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The parser is closed whether parsing ends normally or throws.
            parser.close();
        }
        return course;
    }
}
