/*
 * Runs a multiple-choice vocabulary quiz over one lesson: it shows a word, the user taps one of
 * the choices in a grid, and the word's score goes up or back to 0 and is handed to the subclass
 * to store. A pool of unlearned words is refilled before each pick, and a word leaves the pool
 * once its score reaches 3. At score 2 the direction flips: the prompt shows the word's text and
 * the choices show translations, while below 2 the prompt shows the translation and the choices
 * show texts. Subclasses supply each word's starting score and the way a changed word is stored.
 * onCreate loads the lesson and then either picks a first word or restores the quiz from saved
 * state.
 */
package app.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvenix.polyglotitalian.R;
import com.talvenix.polyglotitalian.tools.RatingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import data.LessonLoader;
import app.settings.EdgeToEdgeActivity;
import util.ThemeHelper;
import app.tracking.StudyTracker;

public abstract class QuizActivity2 extends EdgeToEdgeActivity implements AdapterView.OnItemClickListener {
	protected int lessonId;
	protected String lessonTitle;
	protected String lessonSubtitle;
	protected int subdictionaryId;
	/**
	 * When true, a right answer speaks the word and onResume registers with StudyTracker; this
	 * class never sets it.
	 */
	protected boolean speakWords;

	private Course.Lesson dictionary;

	private Course.Option currentWord;
	private List<Course.Option> currentVariants;
	private VariantAdapter variantAdapter = new VariantAdapter();
	/**
	 * Words the next prompt is drawn from; fillStudyingWords adds words in lesson order and stops
	 * adding once it holds eight.
	 */
	private List<Course.Option> studyingWords = new ArrayList<>();
	/**
	 * The last words shown, oldest first, capped at three; nextWord uses it to keep a word from
	 * coming straight back.
	 */
	private List<Course.Option> recentWords = new ArrayList<>();
	private boolean answered; // from an answer until the next word is shown

	private RatingView ratingView;
	private TextView wordText;
	private GridView variantGrid;

	private TextView percentText;
	private View correctBar;
	private View wrongBar;

	private Random random = new Random(System.currentTimeMillis());

	/**
	 * Gives a word's starting score when the lesson loads; a score of 3 or more counts as learned
	 * and keeps the word out of the pool.
	 */
	protected abstract int computeRating(Course.Option word);
	/**
	 * Called after every score change so the subclass can store the new score.
	 */
	protected abstract void persistWord(Course.Option word);

	private void initRatings() {
		for (Course.Exercise exercise : dictionary.exercises) {
			for (Course.Option word : exercise.options) {
				if (word.skipped)
					continue;
				word.score = computeRating(word);
			}
		}
	}

	/**
	 * Refills the pool first. An empty pool ends the quiz with a dialog whose Ok button leaves the
	 * screen; otherwise a new word is picked, its choices are built and any marks are cleared.
	 */
	private void nextWord() {
		if (dictionary == null)
			return;
		fillStudyingWords();
		if (studyingWords.isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.dialog_congratulations_title).setMessage(R.string.dialog_congratulations_message).setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls the parent's back handling directly, so no override of onBackPressed
					// in this class or a subclass runs.
					QuizActivity2.super.onBackPressed();
				}
			});
			dialog.show();
		} else {
			// The word just answered joins the recent list before the next pick; adding a fourth
			// drops the oldest, so three remain.
			if (currentWord != null) {
				recentWords.add(currentWord);
				if (recentWords.size() > 3)
					recentWords.remove(0);
			}
			// avoid repeating one of the last few words while there are others to pick
			do {
				// Example: with a pool of 3 and three recent words the recent check is skipped,
				// since no word could pass it and the loop would never end.
				currentWord = studyingWords.get(random.nextInt(studyingWords.size()));
			} while (recentWords.size() < studyingWords.size() && recentWords.contains(currentWord));

			answered = false;
			currentVariants = currentWord.buildChoices();
			variantAdapter.setWords(currentVariants);
			// Score 2 is the reverse stage, so the choices switch to translations.
			variantAdapter.setShowNative(currentWord.score == 2);
			// Clearing both marks also returns the choices to the default text color.
			variantAdapter.setMarkedWords(null, null);
			wordText.setText(currentWord.score == 2 ? currentWord.text : currentWord.translation);
			ratingView.setRating(currentWord.score);
		}
	}
	
	/**
	 * Sets the score of every non-skipped word to 0 and stores only the words that changed, then
	 * redraws the bar and the rating icon.
	 */
	private void resetStatistic() {
		for (Course.Exercise exercise : dictionary.exercises) {
			for (Course.Option word : exercise.options) {
				if (!word.skipped && word.score != 0) {
					word.score = 0;
					persistWord(word);
				}
			}
		}
		updateProgressBars();
		if (currentWord != null) {
			ratingView.setRating(currentWord.score);
		}
	}
	
	/**
	 * Maps saved texts back to lesson options through findOption; a missing key gives an empty
	 * list.
	 */
	private List<Course.Option> restoreWords(Bundle savedState, String key) {
		List<Course.Option> list = new ArrayList<>();
		ArrayList<String> values = savedState.getStringArrayList(key);
		if (values == null)
			return list;
		for (String value : values)
			list.add(dictionary.findOption(value));
		return list;
	}

	/**
	 * Words are saved by text alone, so restoring depends on findOption finding the same text
	 * again.
	 */
	private void saveWords(Bundle savedState, String key, List<Course.Option> list) {
		ArrayList<String> values = new ArrayList<>();
		for (Course.Option word : list)
			values.add(word.text);
		savedState.putStringArrayList(key, values);
	}

	/**
	 * Splits the bar row by weight: at 62.5 percent the correct bar gets weight 62.5, the wrong
	 * bar 37.5, and the label reads 62.5%.
	 */
	private void updateProgressBars() {
		float value = dictionary.getScorePercent();
		percentText.setText(String.format("%.1f%%", value));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = value;
		correctBar.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 100 - value;
		wrongBar.setLayoutParams(params);
	}

	/**
	 * Walks the lesson in order and adds unlearned words that are not yet in the pool. It returns
	 * when the pool already holds eight and another new word turns up.
	 */
	private void fillStudyingWords() {
		for (Course.Exercise exercise : dictionary.exercises) {
			for (Course.Option word : exercise.options) {
				if (word.skipped || word.score >= 3)
					continue;
				if (!studyingWords.contains(word)) {
					if (studyingWords.size() >= 8)
						return;
					studyingWords.add(word);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		// The volume keys adjust the media stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		lessonId = getIntent().getIntExtra("lesson_id", 0);
		lessonTitle = getIntent().getStringExtra("title");
		lessonSubtitle = getIntent().getStringExtra("subtitle");
		subdictionaryId = getIntent().getIntExtra("subdictionary_id", 0);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_quiz_2);

		// The rating icon is built here and put into the action bar later by the menu callbacks,
		// which is why it is kept in a field.
		ratingView = new RatingView(this);
		int size = ratingView.dpToPx(48f);
		ratingView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		int padding = ratingView.dpToPx(12f);
		ratingView.setPadding(padding, padding, padding, padding);

		wordText = findViewById(R.id.word_text);

		variantGrid = findViewById(R.id.variant_grid);
		variantGrid.setAdapter(variantAdapter);
		variantGrid.setOnItemClickListener(this);

		percentText = findViewById(R.id.percent_text);
		correctBar = findViewById(R.id.correct_bar);
		wrongBar = findViewById(R.id.wrong_bar);

		// Choices are laid out in two columns in portrait and three otherwise.
		int columns = 3;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			columns = 2;
		variantGrid.setNumColumns(columns);

		// Loads the lesson by id and takes the sub-lesson given by subdictionaryId. Scores must be
		// set before the progress bar is drawn from them.
		dictionary = LessonLoader.load(this, R.xml.dictionary, lessonId).findLesson(subdictionaryId);
		initRatings();

		updateProgressBars();

		getSupportActionBar().setTitle(lessonTitle);
		getSupportActionBar().setSubtitle(lessonSubtitle);

		// The reset extra only acts on a fresh start (or a learned lesson that saved no word), not
		// when a word is being restored.
		if (savedInstanceState == null || !savedInstanceState.containsKey("currentWord")) {
			if (getIntent().getBooleanExtra("reset_statistic", false))
				resetStatistic();
			nextWord();
		} else {
			// Restores the word, its choices, the pool and the recent list by text. The word's
			// score comes from initRatings, not from the bundle.
			currentWord = dictionary.findOption(savedInstanceState.getString("currentWord"));
			currentVariants = restoreWords(savedInstanceState, "currentVariants");
			studyingWords = restoreWords(savedInstanceState, "studyingWords");
			recentWords = restoreWords(savedInstanceState, "oldWords");
			wordText.setText(currentWord.score == 2 ? currentWord.text : currentWord.translation);
			ratingView.setRating(currentWord.score);
			// The marks and the display direction are restored before setWords, whose refresh then
			// draws them.
			variantAdapter.restoreState(savedInstanceState);
			variantAdapter.setWords(currentVariants);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_quiz, menu);
		MenuItem ratingMenu = menu.findItem(R.id.action_rating);
		// onPrepareOptionsMenu attaches the same view again each time the menu is prepared.
		ratingMenu.setActionView(ratingView);
		return true;
	}

	@Override
	protected void onDestroy() {
		StudyTracker.instance().release();
		super.onDestroy();
	}

	/**
	 * Right answer: score goes up by one and the right choice is marked. Wrong answer: score goes
	 * back to 0 and both the right and the picked choice are marked. Either way the score is
	 * saved, and the next word comes 1.5 s later; taps in between are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (answered)
			return;
		answered = true;
		Course.Option selectedWord = (Course.Option) variantAdapter.getItem(position);
		// Choices are compared by text, so any option with the same text as the prompt word counts
		// as right.
		if (currentWord.text.equals(selectedWord.text)) {
			// The mark must be the string the grid shows, a translation at score 2 and the text
			// otherwise, because the adapter matches marks against the displayed text.
			if (currentWord.score == 2)
				variantAdapter.setMarkedWords(currentWord.translation, null);
			else
				variantAdapter.setMarkedWords(currentWord.text, null);
			currentWord.score++;
			// At 3 the word leaves the pool, and fillStudyingWords skips it from then on, which
			// leaves room for a new word.
			if (currentWord.score >= 3)
				studyingWords.remove(currentWord);
			if (speakWords) {
				StudyTracker.instance().speak(currentWord.text, null);
			}
		} else
		if (currentWord.score == 2) {
			variantAdapter.setMarkedWords(currentWord.translation, selectedWord.translation);
			currentWord.score = 0;
		} else {
			variantAdapter.setMarkedWords(currentWord.text, selectedWord.text);
			currentWord.score = 0;
		}
		ratingView.setRating(currentWord.score);
		updateProgressBars();
		persistWord(currentWord);

		// The next word is picked only if the activity still exists when the delay ends, since
		// nextWord updates its views.
		wordText.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed())
					nextWord();
			}
		}, 1500L);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The reset runs only after the user confirms; Cancel just closes the dialog.
		if (id == R.id.action_reset) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.dialog_reset_statistic).setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetStatistic();
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem ratingMenu = menu.findItem(R.id.action_rating);
		ratingMenu.setActionView(ratingView);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tracker is registered only when speech is on, but onDestroy releases it in every
		// case.
		if (speakWords)
			StudyTracker.instance().register(this);
	}

	/**
	 * The keys must match the ones read in onCreate. A learned lesson shows no word and saves none.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (currentWord == null)
			return;
		savedState.putString("currentWord", currentWord.text);
		saveWords(savedState, "currentVariants", currentVariants);
		saveWords(savedState, "studyingWords", studyingWords);
		saveWords(savedState, "oldWords", recentWords);
		// The adapter's keys share this bundle with the keys above, so they must stay distinct.
		variantAdapter.saveState(savedState);
	}

	/**
	 * Shows the choices as text cells and highlights the right and wrong picks by matching the
	 * displayed strings.
	 */
	static class VariantAdapter extends BaseAdapter {
		/**
		 * goodWord and badWord hold displayed strings, not options; null means that no mark is
		 * set.
		 */
		private String goodWord;
		private String badWord;
		private boolean showNative;
		private List<Course.Option> words;

		public void setWords(List<Course.Option> words) {
			this.words = words;
			notifyDataSetChanged();
		}

		void setMarkedWords(String good, String bad) {
			goodWord = good;
			badWord = bad;
			notifyDataSetChanged();
		}

		void setShowNative(boolean val) {
			showNative = val;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return words == null ? 0 : words.size();
		}

		@Override
		public Object getItem(int position) {
			return words == null ? null : words.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_variant, parent, false);

			// The root of the inflated layout must be a TextView for this cast to work.
			TextView view = (TextView)convertView;
			Course.Option word = words.get(position);
			String text = showNative ? word.translation : word.text;
			view.setText(text);
			// If both marks hold the same string, the right-answer color wins.
			if (text.equals(goodWord)) {
				view.setTextColor(ThemeHelper.getAttrColor(context, R.attr.colorAccent));
				view.setTypeface(null, Typeface.BOLD);
			} else if (text.equals(badWord)) {
				view.setTextColor(ThemeHelper.getAttrColor(context, R.attr.colorNegative));
				view.setTypeface(null, Typeface.BOLD);
			} else {
				// Unmarked choices use the default color while no mark is set, and the secondary
				// color once an answer is marked, so that the marked choices stand out.
				if (TextUtils.isEmpty(goodWord) && TextUtils.isEmpty(badWord))
					view.setTextColor(ThemeHelper.getAttrColor(context, R.attr.textColorDefault));
				else
					view.setTextColor(ThemeHelper.getAttrColor(context, android.R.attr.textColorSecondary));
				view.setTypeface(null, Typeface.NORMAL);
			}
			
			return convertView;
		}

		void saveState(Bundle bundle) {
			bundle.putString("goodWord", goodWord);
			bundle.putString("badWord", badWord);
			bundle.putBoolean("showNative", showNative);
		}

		/**
		 * showNative defaults to false when its key is absent, and both marks default to null.
		 */
		void restoreState(Bundle bundle) {
			goodWord = bundle.getString("goodWord", null);
			badWord = bundle.getString("badWord", null);
			showNative = bundle.getBoolean("showNative");
		}
	}
}
