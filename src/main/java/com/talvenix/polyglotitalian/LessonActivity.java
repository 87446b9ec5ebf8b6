/*
 * Runs the quiz for one lesson. Its verbs, test data and dictionary are read from XML resources
 * whose names carry the lesson number. initWords walks through the tables of a randomly drawn
 * test, and each answer moves the per-lesson score kept by Program, which can unlock the next
 * lesson. The test data, dictionary, current test, index and item are static, so they are shared
 * by instances and cleared in onDestroy. onCreate must read the lesson id before initViews builds
 * resource names from it, and the hint and help menu items open HTML screens built from assets.
 */
package com.talvenix.polyglotitalian;

import app.model.QuizActivity;
import app.model.TableList;
import app.model.VariantTable;

import vocab.AdjectiveSet;
import vocab.Translation;
import vocab.VerbEntry;

import parser.DictionaryParser;
import parser.TestDataParser;
import parser.VerbParser;

import keys.ResourceKeys;

import util.DrawableUtils;
import util.ErrorReporter;
import util.ThemeHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talvenix.polyglotitalian.engine.HintActivity;
import com.talvenix.polyglotitalian.engine.HtmlHelp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class LessonActivity extends QuizActivity {
	private TextView correctCountView;
	/**
	 * Verb looked up from the current item's "verb" value; its forms fill the placeholders of an
	 * HTML hint page, and it is null when the item names no verb or no verb list was loaded.
	 */
	private VerbEntry currentVerb;
	/**
	 * Score panel inflated in onCreate and shown as the action view of the score menu item; the
	 * three text views here live inside it.
	 */
	private View statsView;
	private TextView scoreView;
	private TextView wrongCountView;

	/**
	 * Static lesson state shared by every instance of this activity: loaded once in initViews and
	 * reset in onDestroy, so the next lesson reads its own files.
	 */
	protected static VariantTable currentItem;
	protected static ArrayList<TableList> testData;
	protected static Hashtable<String, String[]> dictionary;

	/**
	 * Position of currentItem inside currentTest.tables; initWords increments it before use, and
	 * drawing a new test sets it back to 0.
	 */
	protected static int testIndex;

	protected static TableList currentTest;
	/**
	 * Hint code of the current item, passed to showHint by the hint menu item; see showHint for
	 * its two forms.
	 */
	protected String hint;
	/**
	 * Lesson number from the "lesson_id" extra; it keys the score, the unlock state, and the
	 * resource and help file names.
	 */
	protected int lessonId = 0;
	/**
	 * Adjective sets keyed by the third comma-separated part of a "$" hint code; while null,
	 * adjective placeholders stay as they are.
	 */
	protected Hashtable<String, AdjectiveSet> adjectives;
	/**
	 * Verbs keyed by the value of an item's "verb" field; stays null when the lesson has no verb
	 * resource.
	 */
	protected Hashtable<String, VerbEntry> verbs;

	/**
	 * Fills $AdjectiveForeign1..3 and $AdjectiveNative1..3 from entries 0 to 2 of the set. A null
	 * set, a missing entry or empty text leaves that placeholder in place; after an exception the
	 * replacements made so far are returned.
	 */
	private static String replaceAdjectives(String source, AdjectiveSet adjective) {
		if (adjective == null) {
			return source;
		}
		try {
			for (int i = 0; i < 3; i++) {
				Translation foreign = adjective.getAdjective(i);
				if (foreign != null) {
					if (!TextUtils.isEmpty(foreign.foreignText)) {
						source = source.replace("$AdjectiveForeign" + (i + 1), foreign.foreignText);
					}
					if (!TextUtils.isEmpty(foreign.nativeText)) {
						source = source.replace("$AdjectiveNative" + (i + 1), foreign.nativeText);
					}
				}
			}
		} catch (Exception ex) {
			ErrorReporter.reportJobAndContinue(ex);
		}

		return source;
	}

	/**
	 * Fills $foreignInf and $nativeInf from the infinitive, then $foreign1..8 and $native1..8 from
	 * translations 0 to 7, so translation 0 replaces "$foreign1". Empty or missing values keep
	 * their placeholder, and after an exception the text replaced so far is returned; a null verb
	 * throws inside the try and the source comes back unchanged.
	 */
	private static String replaceVariables(String source, VerbEntry verb) {
		try {
			if (!TextUtils.isEmpty(verb.info.foreignText)) {
				source = source.replace("$foreignInf", verb.info.foreignText);
			}
			if (!TextUtils.isEmpty(verb.info.nativeText)) {
				source = source.replace("$nativeInf", verb.info.nativeText);
			}

			for (int i = 0; i < 8; i++) {
				Translation foreign = verb.getTranslation(i);
				if (foreign != null) {
					if (!TextUtils.isEmpty(foreign.foreignText)) {
						source = source.replace("$foreign" + (i + 1), foreign.foreignText);
					}
					if (!TextUtils.isEmpty(foreign.nativeText)) {
						source = source.replace("$native" + (i + 1), foreign.nativeText);
					}
				}
			}
		} catch (Exception ex) {
			ErrorReporter.reportJobAndContinue(ex);
		}

		return source;
	}

	// A usable next test has Russian data and differs from the current one
	private boolean isOtherTest(TableList prev) {
		// A null pick counts as unusable, which makes the loop in initWords draw again.
		if (prev == null || !prev.hasInAllTables(ResourceKeys.ru)) {
			return false;
		}

		return !prev.equals(currentTest);
	}

	@Override
	protected boolean isSpeechEnabled() {
		return true;
	}

	@Override
	protected void initWords() {
		try {
			// Keeps the item shown before this call; it goes to setPromptText unless a new test
			// starts.
			VariantTable prev = currentItem;
			testIndex++;

			// A new test is drawn on the first call and whenever the index runs past the last
			// table; with 3 tables the index goes 0, 1, 2 and the fourth call draws again.
			if (currentTest == null || testIndex >= currentTest.tables.size()) {
				TableList next;

				// Draws until a pick passes isOtherTest, so the same test is not given twice in a
				// row; the loop ends only once such a test is picked.
				do {
					next = QuizActivity.pickRandom(testData);
				} while (!isOtherTest(next));

				currentTest = next;
				testIndex = 0;
				// With a new test there is no earlier item of it, so setPromptText gets null.
				prev = null;
			}

			currentItem = currentTest.tables.get(testIndex);

			// An item's "verb" value names the verb whose forms fill the HTML hint placeholders.
			if (verbs != null && currentItem.getValue("verb") != null) {
				currentVerb = verbs.get(currentItem.getValue("verb"));
			} else {
				currentVerb = null;
			}

			hint = currentItem.getValue("hint");

			loadTestData(currentItem, dictionary);

			this.setPromptText(prev);
		} catch (Exception ex) {
			ErrorReporter.reportJobAndContinue(ex);
		}
	}

	@Override
	protected void markWrongAnswer() {
		super.markWrongAnswer();

		// A wrong answer lowers this lesson's stored score, and the panel is refreshed from the
		// new score data.
		Program.downgradeScore(lessonId);
		setStatistic(Program.getScoreData(lessonId));
	}

	@Override
	protected void markRightAnswer() {
		super.markRightAnswer();

		Program.upgradeScore(lessonId);
		setStatistic(Program.getScoreData(lessonId));

		// The next lesson is unlocked only when the rating reaches 4.5, the lesson id is below 16
		// and the next lesson's unlock state is still 0. For example, lesson 3 rated 4.6 with
		// lesson 4 at state 0 unlocks lesson 4 and shows the dialog below.
		if (Program.getRating(lessonId) < 4.5f) {
			return;
		}

		if (lessonId >= 16) {
			return;
		}

		if (Program.getUnlockState(lessonId + 1) != 0) {
			return;
		}

		Program.unlockPage(lessonId + 1);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.quiz_unlocked_title).setMessage(R.string.quiz_unlocked_message)
				.setIcon(android.R.drawable.ic_dialog_info);

		// OK closes the lesson screen. The share button sends a plain-text message whose body
		// names the newly unlocked lesson, and the negative button only dismisses.
		dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});

		dialog.setNeutralButton(getString(R.string.action_share), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Полиглот");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.talvenix.polyglotitalian"
							+ getString(R.string.quiz_unlocked_share, lessonId + 1));

					startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.action_share)));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		dialog.setNegativeButton(getString(R.string.no), null).show();

	}

	@Override
	protected void initViews() {
		try {
			Resources r = getResources();
			// Verbs are optional: getIdentifier returns 0 when no resource has the name, for
			// example "lesson05_verbs" for lesson 5, and then verbs stays null.
			if (verbs == null) {
				int id = r.getIdentifier(String.format(Locale.ENGLISH, "lesson%02d_verbs", lessonId), "xml",
						getPackageName());
				if (id != 0) {
					XmlResourceParser parser = r.getXml(id);
					verbs = VerbParser.parseVerbs(parser, ResourceKeys.ru);
				}
			}

			// Test data and dictionary are read only while their static field is null; onDestroy
			// sets it back to null.
			if (testData == null) {
				int id = r.getIdentifier(String.format(Locale.ENGLISH, "lesson%02d_test_data", lessonId), "xml",
						getPackageName());
				XmlResourceParser parser = r.getXml(id);
				testData = TestDataParser.parse(parser);
			}

			if (dictionary == null) {
				int id = r.getIdentifier(String.format(Locale.ENGLISH, "lesson%02d_dictionary", lessonId), "xml",
						getPackageName());
				XmlResourceParser parser = r.getXml(id);
				dictionary = DictionaryParser.parse(parser);
			}

			// The hooks run only after all three loads; an exception above skips them and is
			// printed.
			onDataLoaded();

			onViewReady();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Override point called once the lesson data is in place; empty here.
	 */
	protected void onDataLoaded() throws Exception {

	}

	/**
	 * Override point called right after onDataLoaded; empty here.
	 */
	protected void onViewReady() throws Exception {

	}

	/**
	 * Opens the HTML help screen for an asset file name, passing on the lesson title from this
	 * screen's intent.
	 */
	protected void openHelp(String string) {
		Intent intent = new Intent(this, HtmlHelp.class);
		intent.putExtra("fileName", string);
		intent.putExtra("title", getIntent().getStringExtra("title"));
		this.startActivity(intent);
	}

	@Override
	protected void showResult(int rightAnswerCount, int wrongAnswerCount) {
		// The rating is printed with one decimal, so 4.56 becomes "4.6"; the two counts come from
		// the caller.
		scoreView.setText(String.format(Locale.ENGLISH, "%3.1f", Program.getRating(this.lessonId)));

		correctCountView.setText(Integer.toString(rightAnswerCount));
		wrongCountView.setText(Integer.toString(wrongAnswerCount));
	}

	/**
	 * Builds hint HTML from assets and opens it in HintActivity. A code starting with "$" lists
	 * fragments, each named by a text file; any other code names an HTML file whose verb
	 * placeholders are filled. If reading fails, the error is reported and HintActivity still
	 * opens, with a null html extra.
	 */
	protected void showHint(String text) {
		ResourceKeys currentLanguage = ResourceKeys.ru;

		String html = null;
		// With no hint code, the general verb help page help_verb.html is used.
		if (TextUtils.isEmpty(text)) {
			text = "help_verb";
		}

		try {
			// "$name, type, key; ..." lists hint fragments to be joined into one page
			if (text.charAt(0) == '$') {
				// Parts are split on semicolons with any spaces around them, so "$past tense,
				// adjective, big; endings" gives "past tense, adjective, big" and "endings".
				String[] codes = text.substring(1).split(" *\\; *");

				StringBuilder sb = new StringBuilder();

				byte[] buffer = null;

				// сначала читаем шапку
				InputStream is = getAssets().open("_hint_header.txt");
				buffer = new byte[is.available()];
				is.read(buffer);
				is.close();

				sb.append(new String(buffer, "utf-8"));

				for (String code : codes) {
					String[] pieces = code.split(" *\\, *");
					// Spaces in the name become underscores and ".txt" is added, so "past tense"
					// reads past_tense.txt; a language suffix is added only for a language other
					// than ru.
					String key = pieces[0].replace(' ', '_');

					if (currentLanguage != ResourceKeys.ru) {
						key += "-" + currentLanguage;
					}

					key += ".txt";

					is = getAssets().open(key);
					buffer = new byte[is.available()];
					is.read(buffer);
					is.close();

					String hintText = new String(buffer, "utf-8");

					// Only a three-part code whose type is "adjective" (in any case) fills
					// placeholders, using the set keyed by the third part, such as "big"; other
					// fragments are appended unchanged.
					if (pieces.length == 3) {
						String type = pieces[1];

						if (adjectives != null && "adjective".equalsIgnoreCase(type)) {
							AdjectiveSet adjective = adjectives.get(pieces[2]);
							hintText = replaceAdjectives(hintText, adjective);
						}
					}

					sb.append(hintText);
				}

				// Fragments sit between the header file and these closing tags.
				sb.append("</body>");

				sb.append("</html>");

				html = sb.toString();
			} else {
				InputStream is = getAssets().open(text + ".html");
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();

				html = new String(buffer, "utf-8");

				// Verb placeholders are filled only in the HTML-file form; "$" fragments get
				// adjective values only.
				if (currentVerb != null) {
					html = replaceVariables(html, currentVerb);
				}

			}
		} catch (Exception ex) {
			ErrorReporter.reportJobAndContinue(ex);
		}

		Intent intent = new Intent(this, HintActivity.class);
		intent.putExtra("html", html);
		intent.putExtra("title", getIntent().getStringExtra("title"));

		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			ThemeHelper.applyTheme(this);

			// Read before initViews, which builds resource names from the lesson id; with no
			// extra, lesson 0 is used.
			lessonId = getIntent().getIntExtra("lesson_id", 0);

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// Statistics and preference flags are set before super.onCreate, so they are already
			// in place while the base quiz screen is created.
			setStatistic(Program.getScoreData(lessonId));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			checkOnSelect = prefs.getBoolean("autoCheckTestResult", true);
			autoAdvanceEnabled = prefs.getBoolean("autoSwitchToNextTest", true);
			speakWords = prefs.getBoolean("speak_word", false);
			speakSentences = prefs.getBoolean("speak_sentence", true);

			super.onCreate(savedInstanceState);

			// The score panel is inflated without a parent; onCreateOptionsMenu attaches it to the
			// action bar and showResult writes into its views.
			statsView = getLayoutInflater().inflate(R.layout.score, null);

			scoreView = statsView.findViewById(R.id.score_full);

			correctCountView = statsView.findViewById(R.id.correct_points);

			wrongCountView = statsView.findViewById(R.id.wrong_points);

			dialogMessage = getString(R.string.dialog_message);

			// The title comes from the launching intent's "title" extra, the same value passed on
			// to the help and hint screens.
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getIntent().getStringExtra("title"));
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}

		} catch (Exception ex) {
			ErrorReporter.reportJobAndContinue(ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.menu_ex, menu);

		menu.findItem(R.id.hint).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.hint, Color.WHITE));

		menu.findItem(R.id.help).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.help, Color.WHITE));

		MenuItem scoreItem = menu.findItem(R.id.menu_score);
		scoreItem.setActionView(statsView);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Static lesson data is cleared so the next lesson reloads its own files; verbs and
		// adjectives are instance fields and go away with the activity.
		testData = null;
		testIndex = 0;
		currentItem = null;
		currentTest = null;
		dictionary = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.help:
			// The help file is named from the lesson number, so lesson 7 opens "lesson07_help".
			openHelp(String.format(Locale.ENGLISH, "lesson%02d_help", lessonId));
			return true;
		case R.id.hint:
			showHint(hint);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
