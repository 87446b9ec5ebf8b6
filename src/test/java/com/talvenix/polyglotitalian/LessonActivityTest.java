/*
 * Robolectric tests of the lesson screen and of the text tools behind it. The activity tests open
 * LessonActivity for a lesson and build answers either by tapping words in the two grids or with a
 * faked speech result. They then read back colours, counters, hints, help and unlock dialogs. They
 * clear LessonActivity's static lesson data first, because it outlives an activity. The remaining
 * tests cover word tokenizing, the word differ, variant expansion, AnswerHistory's rating over the
 * last hundred answers, and the XML parsers, including that a parser closes its input when it
 * fails.
 */
package com.talvenix.polyglotitalian;

import android.app.*;
import android.content.Intent;
import android.content.res.*;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Xml;
import android.webkit.WebView;
import android.widget.*;
import app.model.*;
import com.talvenix.polyglotitalian.engine.HtmlHelp;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.*;
import keys.ResourceKeys;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import parser.*;
import text.diff.*;

import static android.Manifest.permission.RECORD_AUDIO;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static text.diff.DiffHunk.ChangeType.*;

@RunWith(RobolectricTestRunner.class)
public class LessonActivityTest {
	/**
	 * Splits text into the words an answer is checked by; tokenizerDifferAndExpand shows how
	 * punctuation and brackets are handled.
	 */
	static List<String> words(String s) throws Exception {
		return new WordTokenizer().tokenizeWords(s);
	}

	/**
	 * The expected words of the current sentence: the first variant of its Italian text after
	 * expansion.
	 */
	static List<String> answer() throws Exception {
		return words(VariantTable.expand(LessonActivity.currentItem.getValue("it")).get(0));
	}

	// The grids take turns; a wrong answer takes another word each time.
	static void tapAnswer(Activity a, boolean right) throws Exception {
		// For word i, p counts up to the first cell whose case-insensitive match with that word
		// equals the wanted outcome. That is the matching cell when right, and the first other
		// word otherwise.
		List<String> w = answer();
		for (int i = 0; i < w.size(); i++) {
			GridView g = a.findViewById(i % 2 == 0 ? R.id.leftGrid : R.id.rightGrid);
			int p = 0;
			while (w.get(i).equalsIgnoreCase((String) g.getItemAtPosition(p)) != right) p++;
			g.performItemClick(null, p, p);
		}
	}

	/**
	 * An intent carrying lesson_id, the extra the lesson screens read.
	 */
	static Intent in(Class<?> c, int lesson) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("lesson_id", lesson);
	}

	static ActivityController<LessonActivity> open(Intent in) {
		// Another test may leave a lesson's static data behind
		LessonActivity.testData = null; LessonActivity.dictionary = null; LessonActivity.currentTest = null;
		// setup and then an idle main looper, so work the activity posts while starting has run
		// before the test looks.
		ActivityController<LessonActivity> c = Robolectric.buildActivity(LessonActivity.class, in).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	// The text, or the colour of its first marked word
	static Object text(Activity a, int id) {
		// Returns an Integer colour when a ForegroundColorSpan marks the text, and the plain
		// String otherwise, so one assertion can mix both kinds.
		CharSequence s = ((TextView) a.findViewById(id)).getText();
		Object[] c = s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), ForegroundColorSpan.class) : new Object[0];
		return c.length > 0 ? ((ForegroundColorSpan) c[0]).getForegroundColor() : s.toString();
	}

	@Test
	public void everyLessonOpensAndChecksAnswersTappedInTheGrids() throws Exception {
		Program.loadScores();
		// Each of the 16 lessons is opened from the first row of its theory list, as a user would.
		for (int n = 1; n <= 16; n++) {
			Activity list = Robolectric.buildActivity(SublessonsActivity.class, in(SublessonsActivity.class, n)).setup().get();
			((ListView) list.findViewById(R.id.theory_list)).performItemClick(null, 0, 0);
			ActivityController<LessonActivity> c = open(shadowOf(list).getNextStartedActivity());
			LessonActivity a = c.get();
			GridView stats = a.findViewById(R.id.statisticGrid);
			assertEquals(LessonActivity.currentItem.getValue("ru"), text(a, R.id.nativeVerificationView));
			// A wrong answer colours the field 0xffcc0000 and the correction 0xff009900, counts
			// one wrong point and records 0 in the first statistic cell.
			tapAnswer(a, false);
			assertEquals(asList(0xffcc0000, 0xff009900, "1", (byte) 0), asList(text(a, R.id.fieldView),
					text(a, R.id.errorView), text(a, R.id.wrong_points), stats.getItemAtPosition(0)));
			// Tapping the action area starts a new attempt. The right answer turns the field green
			// and records 1 in the second cell.
			a.findViewById(R.id.actionArea).performClick();
			tapAnswer(a, true);
			assertEquals(0xff009900, ((TextView) a.findViewById(R.id.fieldView)).getCurrentTextColor());
			assertEquals((byte) 1, stats.getItemAtPosition(1));
			// After 1.5 s of looper time the pending advance has run: the field is empty and the
			// correct count is 1.
			ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
			assertEquals(asList("", "1"), asList(text(a, R.id.fieldView), text(a, R.id.correct_points)));
			// Every sentence names a verb of the lesson or fragments in the assets, so its hint is filled
			for (TableList t : LessonActivity.testData)
				for (int k = 0; k < t.tables.size(); k++) {
					// Each table of each test is shown in turn by setting currentTest and
					// testIndex and calling initWords, and its hint page is then read.
					LessonActivity.currentTest = t;
					LessonActivity.testIndex = k - 1;
					a.initWords();
					shadowOf(a).clickMenuItem(R.id.hint);
					String html = shadowOf(a).getNextStartedActivity().getStringExtra("html");
					assertTrue(n + ": " + t.tables.get(k).getValue("ru"), html != null && !html.contains("$"));
				}
			c.destroy();
		}
	}

	@Test
	public void backHintHelpSpeechAndUnlock() throws Exception {
		Program.loadScores();
		// Indices 2 to 90 are 89 hits, so one more right answer lifts lesson 1 to 4.5 and unlocks
		// lesson 2; the spoken answer below supplies it.
		Arrays.fill(Program.getScoreData(1), 2, 91, (byte) 1); // one hit short of 4.5
		ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
		app.tracking.StudyTracker.instance().release();
		ActivityController<LessonActivity> c = open(in(LessonActivity.class, 1));
		LessonActivity a = c.get();
		ShadowActivity sa = shadowOf(a);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reports the speech engine ready, so the checked answer is read aloud later.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		((GridView) a.findViewById(R.id.leftGrid)).performItemClick(null, 0, 0);
		// The first back press removes the one tapped word. The second, with the field empty, asks
		// whether to stop.
		a.onBackPressed();
		assertEquals("", text(a, R.id.fieldView));
		a.onBackPressed();
		assertEquals(a.getString(R.string.stop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		sa.clickMenuItem(R.id.hint);
		String html = sa.getNextStartedActivity().getStringExtra("html");
		assertTrue(html.contains("<body") && !html.contains("$")); // the verb's forms or the fragments
		// With the hint replaced by a $ form naming two groups, the page must hold both -are and
		// -ere and end with </body></html>.
		a.hint = "$verbi in are; verbi in ere";
		sa.clickMenuItem(R.id.hint);
		html = sa.getNextStartedActivity().getStringExtra("html");
		assertTrue(html.contains("-are") && html.contains("-ere") && html.endsWith("</body></html>"));
		sa.clickMenuItem(R.id.help);
		Intent help = sa.getNextStartedActivity();
		assertEquals("lesson01_help", help.getStringExtra("fileName"));
		// A sound is playing (the app ships none), then a sound link whose asset cannot be opened is tapped
		ActivityController<HtmlHelp> hc = Robolectric.buildActivity(HtmlHelp.class, help).setup();
		MediaPlayer played = new MediaPlayer();
		shadowOf(played).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		ReflectionHelpers.setField(hc.get(), "mediaPlayer", played);
		WebView page = hc.get().findViewById(R.id.webView);
		// A data: sound link whose asset cannot be opened is loaded while a player is set. The
		// player emulates invalid-state errors, and this call and the destroy must return
		// normally.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "data:sounds/none.mp3");
		hc.destroy();

		// The first tap on the field only requests RECORD_AUDIO. After the grant, the tap starts
		// recognition, which is answered with the expected sentence.
		a.findViewById(R.id.fieldView).performClick();
		assertEquals(RECORD_AUDIO, sa.getLastRequestedPermission().requestedPermissions[0]);
		sa.grantPermissions(RECORD_AUDIO);
		a.findViewById(R.id.fieldView).performClick();
		String said = String.join(" ", answer());
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(asList(said))));
		// Checking the spoken answer marks it right and reads it aloud. It also brings lesson 1 to
		// 4.5, which unlocks lesson 2 and shows the unlocked dialog.
		a.findViewById(R.id.actionArea).performClick();
		assertEquals(0xff009900, ((TextView) a.findViewById(R.id.fieldView)).getCurrentTextColor());
		assertTrue(shadowOf(tts).getLastSpokenText().startsWith(said));

		assertEquals(1, Program.getUnlockState(2));
		AlertDialog unlocked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.quiz_unlocked_title), shadowOf(unlocked).getTitle());
		// The neutral button starts a chooser whose wrapped intent carries text ending in the
		// unlock share string for lesson 2.
		unlocked.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent share = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(a.getString(R.string.quiz_unlocked_share, 2)));
		assertEquals("", text(a, R.id.fieldView)); // spoken, so moved on
		c.destroy();
	}

	@Test
	public void checkedAnswersSurviveRotationAndAFailedCheckShowsNoOldReport() throws Exception {
		Program.loadScores();
		ActivityController<LessonActivity> c = open(in(LessonActivity.class, 1));
		tapAnswer(c.get(), false);
		// recreate keeps the checked wrong answer, with both colours intact.
		LessonActivity a = c.recreate().get();
		assertEquals(asList(0xffcc0000, 0xff009900), asList(text(a, R.id.fieldView), text(a, R.id.errorView)));
		a.findViewById(R.id.actionArea).performClick();
		tapAnswer(a, true);
		a = c.recreate().get(); // the pending advance is dropped, so the next sentence comes now
		// 0 is View.VISIBLE: the left grid is showing for the new sentence.
		assertEquals(asList("", 0), asList(text(a, R.id.fieldView), ((GridView) a.findViewById(R.id.leftGrid)).getVisibility()));
		// nothing heard: the check fails and shows its own, empty report
		shadowOf(a).grantPermissions(RECORD_AUDIO);
		// An empty recognition result is checked, and it leaves both the field and the error view
		// empty rather than the earlier report.
		a.findViewById(R.id.fieldView).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(asList(""))));
		a.findViewById(R.id.actionArea).performClick();
		assertEquals(asList("", ""), asList(text(a, R.id.fieldView), text(a, R.id.errorView)));
		c.destroy();
	}

	/**
	 * Flattens each hunk into type, startA, countA, startB and countB, so a whole diff compares as
	 * one list.
	 */
	static List<Object> hunks(String a, String b) throws Exception {
		List<Object> l = new ArrayList<>();
		for (DiffHunk h : Differ.diff(words(a), words(b))) l.addAll(asList(h.type, h.startA, h.countA, h.startB, h.countB));
		return l;
	}

	@Test
	public void tokenizerDifferAndExpand() throws Exception {
		// The curly apostrophe becomes ', commas and ! drop out, square brackets keep a phrase as
		// one word, and braces drop their content. An unbalanced bracket throws.
		assertEquals(asList("L'acqua", "è", "a casa"), words("L’acqua, è [a casa]!"));
		assertEquals(asList("parlo"), words("{io} parlo"));
		for (String bad : new String[]{"a]", "{a", "[a b"})
			try {
				words(bad);
				fail(bad);
			} catch (Exception expected) {
			}
		// Case and end punctuation produce no hunk. For "a x c y" against "a b c d", the change at
		// word 3 is listed before the one at word 1.
		assertEquals(asList(), hunks("io parlo", "Io parlo."));
		assertEquals(asList(CHANGE, 3, 1, 3, 1, CHANGE, 1, 1, 1, 1), hunks("a x c y", "a b c d"));
		// Deleting molto at index 2 gives countB 0. Inserting parlo at index 1 gives countA 0.
		assertEquals(asList(DELETE, 2, 1, 2, 0), hunks("Io parlo molto bene", "Io parlo bene"));
		assertEquals(asList(INSERT, 1, 0, 1, 1), hunks("Io bene", "Io parlo bene"));
		// One word against three gives a change size of 3.
		assertEquals(3, Differ.changeSize(Differ.diff(words("a"), words("b c d"))));
		// sameText ignores case and punctuation, but a repeated word makes the texts differ.
		assertTrue(DiffComparer.sameText("Sì, io parlo!", "sì io PARLO") && !DiffComparer.sameText("io", "io io"));
		// Each (x, y) group multiplies the variants in order, and _ stands for an empty choice. An
		// unclosed group stays literal.
		assertEquals(asList("a c.", "a d.", "b c.", "b d."), VariantTable.expand("(a, b) (c, d)."));
		assertEquals(asList("Parlo bene.", "Parlo molto bene."), VariantTable.expand("Parlo (_, molto) bene."));
		assertEquals(asList("Io (parlo"), VariantTable.expand("Io (parlo"));
	}

	@Test
	public void historyRatesLastHundredAnswersAndUnlocksAtFourAndAHalf() throws Exception {
		AnswerHistory h = new AnswerHistory();
		// 89 hits and 1 miss rate 4.4. After 101 answers the first hit drops out, leaving 99 hits
		// in the last hundred, a rating of 4.9, and byte 0 at 2.
		for (int i = 0; i < 90; i++) if (i < 89) h.recordHit(); else h.recordMiss();
		assertEquals(4.4f, h.getRating(), 1e-4);
		for (int i = 0; i < 11; i++) h.recordHit(); // the 101st replaces the first
		assertEquals(asList(4.9f, (byte) 2), asList(h.getRating(), h.getBuffer()[0]));
		Program.loadScores();
		// 90 hits on lesson 2 rate it 4.5. After reloading, lessons 1 to 3 report unlock state 1
		// and lesson 4 stays at 0.
		for (int i = 0; i < 90; i++) Program.upgradeScore(2);
		Program.loadScores();
		assertEquals(asList(4.5f, 1, 1, 1, 0), asList(Program.getRating(2), Program.getUnlockState(1),
				Program.getUnlockState(2), Program.getUnlockState(3), Program.getUnlockState(4)));
	}

	/**
	 * Set by the proxy's close and reset by each xml call.
	 */
	static boolean closed;

	static XmlResourceParser xml(String s) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(s));
		closed = false;
		// The proxy makes a plain pull parser pass as an XmlResourceParser. close only sets
		// closed; every other method is forwarded by name to the pull parser.
		return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[]{XmlResourceParser.class},
				(o, m, x) -> m.getName().equals("close") ? closed = true : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, x));
	}

	@Test
	public void parsersReadTheResourcesAndCloseOnErrors() throws Exception {
		Resources r = RuntimeEnvironment.getApplication().getResources();
		// Reads lesson 1's test data from resources: the first table's texts, its verb and its
		// first Italian variant.
		VariantTable t = TestDataParser.parse(r.getXml(R.xml.lesson01_test_data)).get(0).tables.get(0);
		assertEquals(asList("Я говорю по-итальянски.", "Io parlo italiano.", "parlare", "Parlo italiano."),
				asList(t.getValue("ru"), t.getValue("it"), t.getValue("verb"), t.getVariantValue(0, "it")));
		assertEquals(7, DictionaryParser.parse(r.getXml(R.xml.lesson01_dictionary)).get("Io").length);
		// With the ru key, index 1 of parlare's forms is the tu form.
		assertEquals("ты говоришь", VerbParser.parseVerbs(r.getXml(R.xml.lesson01_verbs), ResourceKeys.ru).get("parlare").getTranslation(1).nativeText);
		// Each malformed document must throw, and the parser must have closed its input before the
		// exception reached the test.
		for (String bad : new String[]{"<tests><ru>a</ru></tests>", "<d><word key='a'/></d>", "<verbs><form/></verbs>"})
			try {
				if (bad.startsWith("<d")) DictionaryParser.parse(xml(bad));
				else if (bad.startsWith("<v")) VerbParser.parseVerbs(xml(bad), ResourceKeys.ru);
				else TestDataParser.parse(xml(bad));
				fail(bad);
			} catch (Exception expected) {
				assertTrue(bad, closed);
			}
	}
}
