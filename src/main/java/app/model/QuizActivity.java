/*
 * An abstract quiz screen where the user builds a foreign sentence, either by tapping one word at
 * a time in two grids of choices or by a single speech-recognition result, and then has it checked
 * against the expected text and its alternatives with a word-level diff. Progress lives in phase
 * (0 while building, 1 once the answer is complete), currentSubstep (0 awaiting a check, 1 right,
 * 2 wrong) and parallel undo stacks (steps, foreignWords, positionHistory, wordGroupsHistory).
 * Subclasses load each item through initWords, which resetTest calls. After every change
 * refreshView redraws the whole screen from these fields. The same fields are written to the
 * saved-instance Bundle and read back before the views are built.
 */
package app.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.EdgeToEdgeActivity;
import app.tracking.PermissionHelper;
import app.tracking.StudyTracker;
import keys.ResourceKeys;
import app.util.TextJoiner;
import text.diff.DiffComparer;
import text.diff.DiffHunk;
import text.diff.Differ;
import util.DrawableUtils;
import util.ThemeHelper;

import com.talvenix.polyglotitalian.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

@SuppressWarnings({"WeakerAccess", "UnusedParameters", "unused"})
public abstract class QuizActivity extends EdgeToEdgeActivity implements AdapterView.OnItemClickListener {
    // When true, completing the last word group runs checkAnswer at once; when false, the answer
    // stays at substep 0 and the check action is shown instead.
    protected static boolean checkOnSelect = true;
    // When true, a right answer moves on to the next item by itself through advanceRunnable,
    // either after speech ends or after 1500 ms; when false, the user must tap the OK action.
    protected static boolean autoAdvanceEnabled = true;
    protected static boolean speakWords = false;
    protected static boolean speakSentences = false;
    // Static, so it is shared by all instances and reset from the theme on every onCreate.
    private static int textColor;
    // Shared by pickRandom, pickChoices and the hint choice; resetTest replaces it with a
    // time-seeded instance before each item.
    protected static Random random = new Random();
    private GridView leftGrid;
    private GridView rightGrid;
    private GridView statisticGrid;
    private TextView nativeView;
    private TextView promptView;
    private EditText answerField;
    private ImageView iconView;
    private Drawable firstIcon;
    private Drawable normalIcon;
    private Drawable speechIcon;
    private Drawable normalBackground;
    private Drawable errorBackground;
    private TextView userErrorView;
    private TextView hintView;
    private TextView actionView;
    private View actionArea;
    private String[] hints;
    protected String nativeText;
    protected String foreignText;
    // Starts at 1 on each item and is one more than the number of groups already consumed, so
    // wordGroups.get(currentStep) is the next group not yet shown in either grid.
    protected int currentStep;
    // Values seen in this class are 0 (complete, not yet checked), 1 (right), 2 (wrong) and -1
    // (set just before moving on from a result).
    private int currentSubstep;
    protected String dialogMessage;
    private GridCellAdapter statisticAdapter;
    private byte[] statistic;
    private ArrayList<String> foreignWords = new ArrayList<>(); // foreign words of current attempt
    // Stack of earlier currentStep values, one push per advance, so undoStep can restore them in
    // reverse order.
    private ArrayList<Integer> steps = new ArrayList<>();
    // Holds the raw alternatives from loadTestData, which parseVerification then replaces with the
    // expanded variants; checkAnswer compares the answer against each one.
    private ArrayList<String> alternativeTexts = new ArrayList<>();
    // 0 while words are still being chosen, 1 once the last group has been used or a spoken answer
    // was accepted.
    protected int phase = 0;
    private String promptText = null;
    @SuppressWarnings("FieldCanBeLocal")
    protected TestMethod testMethod = TestMethod.ByWordWithGroups;

    // One group per token of the main text, in order; built by loadTestData when a choice table is
    // given.
    private ArrayList<WordGroup> wordGroups;
    // Groups that were shown before each advance, kept in step with positionHistory so both stacks
    // always have the same length.
    private ArrayList<WordGroup> wordGroupsHistory = new ArrayList<>();
    // Group shown in the left grid, or null once the list has been used up on that side.
    private WordGroup wordGroup1;
    private WordGroup wordGroup2;
    // Which grid each advance came from: 0 for the left grid, 1 for the right.
    private ArrayList<Integer> positionHistory = new ArrayList<>();
    // Per-word records for the diff report; the user list and the matched correct list are built
    // in checkAnswer and drawn by showErrorReport.
    private ArrayList<ChangeRecord> userAnswerErrors;
    private ArrayList<ChangeRecord> correctAnswerErrors;
    private int counterGood = 0;
    private int counterBad = 0;
    // Last character of the native text, used to end the joined foreign text and the drawn report.
    private char endSymbol;

    // Shared by the answer field and the icon beside it, so a tap on either does the same thing.
    private View.OnClickListener fieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // While building, a tap on step 1 (nothing chosen yet) asks for the microphone, and
            // any later tap undoes the last word. After a complete but unchecked answer it also
            // undoes, and after a result it only speaks the sentence again.
            if (phase != 1) {
                if (currentStep == 1) {
                    requestMicPermission();
                } else {
                    undoStep(true);
                    refreshView();
                }
            } else if (currentSubstep == 0) {
                undoStep(true);
                refreshView();
            } else {
                if (QuizActivity.speakSentences) {StudyTracker.instance().speak(foreignText, null);}
            }
        }
    };

    // Tokenizes the user answer and the expected text, diffs the two word lists, and chooses right
    // or wrong from whether any hunk is left. Right sets substep 1 and may schedule the move to
    // the next item; wrong sets substep 2 and builds the per-word records that showErrorReport
    // colours.
    private void checkAnswer() {
        boolean correct = false;
        try {
            ArrayList<String> userList = new WordTokenizer().tokenizeWords(getUserInputText());
            ArrayList<String> correctList = new WordTokenizer().tokenizeWords(foreignText);
            List<DiffHunk> hunks = Differ.diff(userList, correctList);
            if (!hunks.isEmpty()) {
                // The main text is tried first. An alternative replaces it only if its changeSize
                // is strictly smaller, so on a tie the earlier candidate wins and the report is
                // drawn against it.
                for (int ti = 0; ti < alternativeTexts.size(); ti++) {
                    ArrayList<String> tmpList = new WordTokenizer().tokenizeWords(alternativeTexts.get(ti));
                    List<DiffHunk> altHunks = Differ.diff(userList, tmpList);
                    if (Differ.changeSize(altHunks) < Differ.changeSize(hunks)) {
                        correctList = tmpList;
                        hunks = altHunks;
                    }
                    // An exact alternative match ends the search early; an empty hunk list cannot
                    // be beaten.
                    if (hunks.isEmpty()) {
                        break;
                    }
                }
            }
            correct = hunks.isEmpty();
            if (!correct) {
                // The first words are capitalized only for the report, after the comparison, so
                // case at the start of the sentence never affects whether the answer counts as
                // right.
                userList.set(0, capitalize(userList.get(0)));
                correctList.set(0, capitalize(correctList.get(0)));
                userAnswerErrors = new ArrayList<>();
                for (String word : userList) {
                    userAnswerErrors.add(new ChangeRecord(word));
                }
                correctAnswerErrors = new ArrayList<>();
                for (String word : correctList) {
                    correctAnswerErrors.add(new ChangeRecord(word));
                }
                // Hunk indexes point into the two token lists: startA/countA into the user words
                // and startB/countB into the correct words. DELETE marks only user words, INSERT
                // only correct words, and CHANGE marks both sides.
                for (DiffHunk hunk : hunks) {
                    DiffHunk.ChangeType type = hunk.type;
                    if (DiffHunk.ChangeType.DELETE.equals(type)) {
                        for (int i = 0; i < hunk.countA; i++) {
                            userAnswerErrors.get(hunk.startA + i).changeType = type;
                        }
                    } else if (DiffHunk.ChangeType.CHANGE.equals(type)) {
                        for (int i = 0; i < hunk.countA; i++) {
                            userAnswerErrors.get(hunk.startA + i).changeType = type;
                        }
                        for (int i = 0; i < hunk.countB; i++) {
                            correctAnswerErrors.get(hunk.startB + i).changeType = type;
                        }
                    } else if (DiffHunk.ChangeType.INSERT.equals(type)) {
                        for (int i = 0; i < hunk.countB; i++) {
                            correctAnswerErrors.get(hunk.startB + i).changeType = type;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A parse failure counts as a wrong answer and shows its message in place of the
            // native text, with an empty report.
            correct = false;
            // The exception message is shown through nativeView on the next refresh.
            nativeText = "Ошибка при разборе ответа: " + ex.getMessage();
            userAnswerErrors = new ArrayList<>();
            correctAnswerErrors = new ArrayList<>();
        }
        // Right answers are redrawn before the advance is scheduled, so the green text and the
        // hint are visible during the delay or the speech.
        if (correct) {
            markRightAnswer();
            refreshView();
            if (autoAdvanceEnabled) {
                if (QuizActivity.speakSentences) {
                    // The speak call gets the advance as its completion callback. If it returns
                    // false, the same advance is posted on a fixed 1500 ms timer instead, so the
                    // quiz moves on either way.
                    if (!StudyTracker.instance().speak(foreignText, advanceRunnable)) {
                        answerField.postDelayed(advanceRunnable, 1500);
                    }
                } else {
                    answerField.postDelayed(advanceRunnable, 1500);
                }
            } else {
                if (speakSentences) {StudyTracker.instance().speak(foreignText, null);}
                refreshView();
            }
        } else {
            markWrongAnswer();
            refreshView();
            if (speakSentences) {StudyTracker.instance().speak(foreignText, null);}
        }
    }

    // Acts only while phase is still 1, so an advance that fires after an undo or a manual reset
    // does nothing.
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            if (phase == 1) {
                resetTest();
                refreshView();
            }
        }
    };

    // Clears every undo stack, loads the next item through the subclass and puts the first two
    // groups into the grids. Answer counters and the statistic are kept. After initWords,
    // wordGroups must hold at least two groups, because indexes 0 and 1 are read here.
    private void resetTest() {
        positionHistory.clear();
        steps.clear();
        wordGroupsHistory.clear();
        foreignWords.clear();
        answerField.setText(null);
        currentStep = 1;
        phase = 0;
        // testMethod is set before initWords, so the check below always takes the word-group path.
        testMethod = TestMethod.ByWordWithGroups;
        alternativeTexts.clear();
        random = new Random(System.currentTimeMillis());
        initWords();
        if (testMethod == TestMethod.ByWordWithGroups) {
            wordGroup1 = wordGroups.get(0);
            wordGroup2 = wordGroups.get(1);
        }
    }

    // Nothing happens unless a subclass turns speech on; the base isSpeechEnabled returns false.
    private void requestMicPermission() {
        if (isSpeechEnabled())
        {PermissionHelper.requestMicrophone(this, 10);}
    }

    /**
     * pops a step from history
     * @param removePrompt - true if the last foreign word insertion is undone, false if only the step is reverted
     *                     (for a linked word group)
     */
    private void undoStep(boolean removePrompt) {
        // An empty history means there is nothing to undo; onBackPressed tests the same condition
        // to show the exit dialog instead.
        if (steps.size() == 0) {return;}
        // Once a result is shown (substep 1 or 2), the answer is frozen and can only be left by
        // moving to the next item.
        if (phase == 1 && currentSubstep != 0) {return;}
        currentStep = steps.remove(steps.size() - 1);
        // Linked steps are undone with removePrompt false, because the tap that advanced both
        // grids added only one word.
        if (removePrompt) foreignWords.remove(foreignWords.size() - 1);
        // A spoken answer pushes a step but no grid position, so its undo skips this block and
        // leaves both grids as they were.
        if (testMethod == TestMethod.ByWordWithGroups && !positionHistory.isEmpty()) {
            int lastPosition = positionHistory.remove(positionHistory.size() - 1);
            WordGroup gr = wordGroupsHistory.remove(wordGroupsHistory.size() - 1);
            // The popped group goes back into the grid it came from. If it is a key group and the
            // entry now on top of the history was linked to it, both were advanced by one tap, and
            // the extra undoStep(false) rolls back the partner as well.
            if (lastPosition == 0) {
                wordGroup1 = gr;
                // if the current group is linked to previous influence group, also undo their step
                if (!positionHistory.isEmpty() && wordGroup1.keyIndex != 0 &&
                        wordGroupsHistory.get(wordGroupsHistory.size() - 1).linkedKeyIndex == wordGroup1.keyIndex) {
                    undoStep(false);
                }
            } else {
                wordGroup2 = gr;
                if (!positionHistory.isEmpty() && wordGroup2.keyIndex != 0 &&
                        wordGroupsHistory.get(wordGroupsHistory.size() - 1).linkedKeyIndex == wordGroup2.keyIndex) {
                    undoStep(false);
                }
            }
        }
        // Any undo returns to building, even from a complete but unchecked answer.
        phase = 0;
    }

    // переключить слово вправо / влево
    private void advanceWordGroup(int gridPosition) {
        // Consumes the tapped grid's group and shows the next unused group in its place. For
        // example, with groups A, B, C and D and the grids showing A and B at step 1, a left tap
        // moves to step 2 and shows C on the left; a right tap then moves to step 3 and shows D on
        // the right.
        positionHistory.add(gridPosition);
        boolean linkedTop = false;
        boolean linkedBottom = false;
        // Linkage is tested before advanceStep replaces the group. When the tapped group links to
        // the key group showing in the other grid, that grid is advanced too, as a separate
        // history entry but with no word added.
        if (gridPosition == 0) {
            if (wordGroup1.lastGroup) {
                phase = 1;
            }
            if (wordGroup1 != null && wordGroup2 != null && wordGroup1.linkedKeyIndex != 0 && wordGroup1.linkedKeyIndex == wordGroup2.keyIndex) {
                linkedTop = true;
            }
            advanceStep();
            wordGroupsHistory.add(wordGroup1);
            // Past the end of the list, the grid gets null and setupWordGroupGrid hides it.
            wordGroup1 = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;
            if (linkedTop && wordGroup2 != null) {
                advanceWordGroup(1);
            }
        } else {
            if (wordGroup2.lastGroup) {
                phase = 1;
            }
            if (wordGroup1 != null && wordGroup2 != null && wordGroup2.linkedKeyIndex != 0 && wordGroup2.linkedKeyIndex == wordGroup1.keyIndex) {
                linkedBottom = true;
            }
            advanceStep();
            wordGroupsHistory.add(wordGroup2);
            wordGroup2 = currentStep < wordGroups.size() ? wordGroups.get(currentStep) : null;
            if (linkedBottom && wordGroup1 != null) {
                advanceWordGroup(0);
            }
        }
    }

    private void appendEndSymbol(SpannableStringBuilder text) {
        // This replaces the trailing space left by the report loops with the sentence terminator.
        // An empty report stays empty.
        if (text.length() > 0) text.replace(text.length() - 1, text.length(), Character.toString(endSymbol));
    }
    // Merges speech-recognition variants into one answer. An exact match of the whole text wins.
    // Otherwise, at each word position of the expected text, the first variant with an equal word
    // there is used, falling back to variant 0's word. For example, with expected "a b c" and
    // variants "a x c" and "y b z", the result is "a b c". Words past the length of the expected
    // text are dropped.
    private String matchSpokenWord(ArrayList<String> list) {
        try {
            // if a variant exactly matches the foreign text, select it.
            for (int i = 0; i < list.size(); i++) {
                if (DiffComparer.sameText(list.get(i), foreignText)) {
                    return list.get(i);
                }
            }
            // construct combined word based on exact word match
            ArrayList<String> correctList = new WordTokenizer().tokenizeWords(this.foreignText);
            TextJoiner textJoiner = new TextJoiner();
            // Sized to the variant count with null entries, so each variant is tokenized only
            // once, the first time a position needs it.
            Vector<ArrayList<String>> tokenizedVariants = new Vector<>();
            tokenizedVariants.setSize(list.size());
            for (int i = 0; i < correctList.size(); i++) {
                boolean found = false;
                for (int vi = 0; vi < list.size(); vi++) {
                    try {
                        ArrayList<String> tmpList = tokenizedVariants.get(vi);
                        if (tmpList == null) {
                            tmpList = new WordTokenizer().tokenizeWords(list.get(vi));
                            tokenizedVariants.set(vi, tmpList);
                        }
                        if (tmpList.size() > i && DiffComparer.wordsEqual(tmpList.get(i), correctList.get(i))) {
                            found = true;
                            textJoiner.add(tmpList.get(i));
                            break;
                        }
                    } catch (Exception ignored) {}
                }
                // If variant 0 never tokenized, this get(...).size() throws, and the outer catch
                // returns the raw first variant.
                if (!found && tokenizedVariants.get(0).size() > i) {
                    textJoiner.add(tokenizedVariants.get(0).get(i));
                }
            }
            return textJoiner.join(endSymbol);
        } catch (Exception ignored) {
            return list.get(0);
        }
    }
    // Number of statistic cells per row: 20 in portrait, 50 otherwise.
    private int getColumnCount() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 20 : 50;
    }

    // Completion is reached when the step count passes the number of groups. With 4 groups,
    // starting at step 1, the fourth advance makes currentStep 5, and 5 > 4 sets phase 1.
    private void advanceStep() {
        steps.add(currentStep);
        currentStep++;
        if (currentStep > wordGroups.size()) {
            phase = 1;
        }
    }

    private String capitalize(String text) {
        StringBuilder sb = new StringBuilder(text);
        if (sb.length() > 0) {
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        }
        return sb.toString();
    }

    // The list must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
    protected static <T> T pickRandom(ArrayList<T> list) {
        return list.get(random.nextInt(list.size()));
    }

    // Runs before super.onCreate and before any view exists, so it sets fields only. The keys must
    // match those written in onSaveInstanceState. If an exception is thrown, it is printed, and
    // any field after the failing read keeps its default value.
    private void restoreState(Bundle state) {
        try {
            foreignWords = state.getStringArrayList("foreignWords");
            steps = state.getIntegerArrayList("steps");
            nativeText = state.getString("nativeVerificationText");
            foreignText = state.getString("foreignVerificationText");
            alternativeTexts = state.getStringArrayList("foreignAlternativeVerificationText");
            currentStep = state.getInt("currentStep");
            currentSubstep = state.getInt("currentSubstep");
            phase = state.getInt("phase");
            counterGood = state.getInt("counterGood");
            counterBad = state.getInt("counterBad");
            // The enum is stored by ordinal, so reordering TestMethod constants would change what
            // saved states restore to.
            testMethod = TestMethod.values()[state.getInt("testMethod")];
            userAnswerErrors = state.getParcelableArrayList("userAnswerErrorReport");
            correctAnswerErrors = state.getParcelableArrayList("correctAnswerErrorReport");
            wordGroups = state.getParcelableArrayList("wordGroups");
            wordGroupsHistory = state.getParcelableArrayList("wordGroupsHistory");
            wordGroup1 = state.getParcelable("wordGroup1");
            wordGroup2 = state.getParcelable("wordGroup2");
            positionHistory = state.getIntegerArrayList("positionHistory");
            endSymbol = state.getChar("endSymbol");
            statistic = state.getByteArray("statistic");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupStatisticGrid(Resources resources) {
        statisticGrid = findViewById(R.id.statisticGrid);
        int dSide = resources.getDimensionPixelSize(R.dimen.statisticCellSide);
        // Cell side is held to at least 2 px and spacing to at least 1 px, even if the dimension
        // resolves smaller.
        if (dSide < 2)dSide = 2;
        int dSpacing = resources.getDimensionPixelSize(R.dimen.statisticCellSpacing);
        if (dSpacing < 1)dSpacing=1;
        statisticAdapter = new GridCellAdapter(this, dSide);
        statisticAdapter.setStates(statistic);
        statisticGrid.setAdapter(statisticAdapter);
        statisticGrid.setVerticalSpacing(dSpacing);
        statisticGrid.setHorizontalSpacing(dSpacing);
        statisticGrid.setNumColumns(getColumnCount());
    }

    // Draws the user's words in the answer field and the matched correct words in the error view.
    // Extra user words are red and struck through, and changed user words are red. On the correct
    // side, changed words are green and missing words are green and underlined.
    private void showErrorReport() {
        SpannableStringBuilder userAnswerSb = new SpannableStringBuilder();
        for (int i = 0; i < userAnswerErrors.size(); i++) {
            ChangeRecord change = userAnswerErrors.get(i);
            int index = userAnswerSb.length();
            userAnswerSb.append(change.text);
            if (DiffHunk.ChangeType.DELETE.equals(change.changeType)) {
                userAnswerSb.setSpan(new ForegroundColorSpan(0xffcc0000), index, userAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                userAnswerSb.setSpan(new StrikethroughSpan(), index, userAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (DiffHunk.ChangeType.CHANGE.equals(change.changeType)) {
                userAnswerSb.setSpan(new ForegroundColorSpan(0xffcc0000), index, userAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Each word is followed by a space, and appendEndSymbol later turns the final one into
            // the sentence terminator.
            userAnswerSb.append(' ');
        }
        appendEndSymbol(userAnswerSb);

        SpannableStringBuilder correctAnswerSb = new SpannableStringBuilder();
        for (int i = 0; i < correctAnswerErrors.size(); i++) {
            ChangeRecord change = correctAnswerErrors.get(i);
            int index = correctAnswerSb.length();
            correctAnswerSb.append(change.text);
            if (DiffHunk.ChangeType.CHANGE.equals(change.changeType)) {
                correctAnswerSb.setSpan(new ForegroundColorSpan(0xff009900), index, correctAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (DiffHunk.ChangeType.INSERT.equals(change.changeType)) {
                correctAnswerSb.setSpan(new ForegroundColorSpan(0xff009900), index, correctAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                correctAnswerSb.setSpan(new UnderlineSpan(), index, correctAnswerSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            correctAnswerSb.append(' ');
        }
        appendEndSymbol(correctAnswerSb);
        answerField.setText(userAnswerSb);
        userErrorView.setText(correctAnswerSb);
    }

    private void showResultIfDone() {
        if (phase != 1 || currentSubstep == 2)
        {showResult(counterGood, counterBad);}
    }

    // Rebuilds every visible part of the screen from the fields, so it can safely be called after
    // any state change, in any order.
    private void refreshView() {
        updateStatisticGrid();
        // Default visibility settings
        hintView.setVisibility(View.GONE);
        userErrorView.setVisibility(View.GONE);
        actionView.setVisibility(View.GONE);

        promptView.setText(promptText);
        nativeView.setText(nativeText);

        // In substep 2 this text is replaced again by showErrorReport's coloured version.
        answerField.setText(getUserInputText());

        // The mask keeps the colour and caps alpha at 0xaf. An opaque colour becomes about 69%
        // opaque, and the 0x5f mask used below for a wrong answer gives about 37%.
        promptView.setTextColor(textColor & 0xafffffff);
        nativeView.setTextColor(textColor);

        // While building, the grids are made visible again by showWordGroups. Once complete, they
        // are hidden here and showWordGroups returns early.
        if (phase != 1) {
            answerField.setTextColor(textColor);
            answerField.setBackgroundDrawable(normalBackground);
            actionArea.setClickable(false);
        } else {
            leftGrid.setVisibility(View.INVISIBLE);
            rightGrid.setVisibility(View.INVISIBLE);
            switch (currentSubstep) {
                case 0:
                    actionArea.setClickable(true);
                    answerField.setBackgroundDrawable(normalBackground);
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(getString(R.string.feedback_check));
                    break;
                case 1:
                    answerField.setTextColor(0xff009900);
                    answerField.setBackgroundDrawable(normalBackground);
                    // A random hint from the bravo_hints array is shown with each right answer.
                    hintView.setText(hints[random.nextInt(hints.length)]);
                    hintView.setVisibility(View.VISIBLE);
                    if (autoAdvanceEnabled) {
                        actionArea.setClickable(false);
                    } else {
                        actionArea.setClickable(true);
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setText(getString(R.string.feedback_ok));
                    }
                    break;
                case 2:
                    promptView.setTextColor(textColor & 0x5fffffff);
                    nativeView.setTextColor(textColor & 0x5fffffff);
                    userErrorView.setVisibility(View.VISIBLE);
                    answerField.setBackgroundDrawable(errorBackground);
                    showErrorReport();
                    actionArea.setClickable(true);
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(getString(R.string.feedback_ok));
                    break;
            }
        }
        if (testMethod == TestMethod.ByWordWithGroups) {
            showWordGroups();
        }
        updateIconAndPadding();
        // Called last, after all views are updated, so a subclass's showResult sees the final
        // state of the screen.
        showResultIfDone();
    }

    // In the building phase, step 1 shows the microphone icon and later steps show the edit icon.
    // A complete, unchecked answer shows the edit icon. After a result, the headset icon is shown
    // only when sentences are spoken, and no icon otherwise. The right padding uses
    // inputContentPaddingNotFirstStep whenever an icon is shown.
    private void updateIconAndPadding() {
        Drawable icon;
        if (phase == 1) {
            if (currentSubstep == 0) {
                icon = normalIcon;
            } else {
                icon = speakSentences ? speechIcon : null;
            }
        } else {
            icon = currentStep == 1 ? firstIcon : normalIcon;
        }

        int defaultPadding = (int) getResources().getDimension(R.dimen.inputContentPadding);
        int iconPadding = icon == null ? defaultPadding
                : (int) getResources().getDimension(R.dimen.inputContentPaddingNotFirstStep);
        iconView.setImageDrawable(icon);
        answerField.setPadding(
                defaultPadding,
                defaultPadding,
                iconPadding,
                defaultPadding);
    }

    // A null statistic hides the grid; otherwise the adapter gets the current array and the grid
    // is redrawn.
    private void updateStatisticGrid() {
        if (statistic != null) {
            statisticGrid.setVisibility(View.VISIBLE);
            statisticAdapter.setStates(statistic);
            statisticGrid.invalidateViews();
            statisticGrid.invalidate();
        } else {
            statisticGrid.setVisibility(View.GONE);
        }
    }

    private void showWordGroupGrid(GridView grid, WordGroup wordGroup) {
        setupWordGroupGrid(grid, wordGroup, 2);
    }

    @SuppressWarnings("SameParameterValue")
    private void setupWordGroupGrid(GridView grid, WordGroup wordGroup, int columnCount) {
        // A null group means this side has run out of groups, so the grid stays in the layout but
        // is invisible. The group is stored as the grid's tag.
        if (wordGroup == null) {
            grid.setVisibility(View.INVISIBLE);
        } else {
            // A new adapter over the group's words is built on each refresh; with two columns,
            // four choices form a 2 by 2 block.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.grid_word_item, R.id.gridTextItem, wordGroup.words);
            grid.setAdapter(adapter);
            grid.setTag(wordGroup);
            grid.setVisibility(View.VISIBLE);
            grid.setNumColumns(columnCount);
        }
    }

    private void showWordGroups() {
        if (phase == 1)return;
        showWordGroupGrid(leftGrid, wordGroup1);
        showWordGroupGrid(rightGrid, wordGroup2);
    }

    // Expands the main text and the given alternatives into all their variants. The first
    // expansion of the main text is returned, and every other variant replaces the contents of
    // alternatives with its bracket markers and {...} parts stripped.
    private static String parseVerification(String text, List<String> alternatives) {
        List<String> expanded = VariantTable.expand(text);
        // The first expansion of the main text is taken out, so it is returned and not also kept
        // as an alternative.
        String main = expanded.remove(0);
        for (String alternative : alternatives) {
            expanded.addAll(VariantTable.expand(alternative));
        }
        alternatives.clear();
        for (String variant : expanded) {
            // For example, "a [b] {x} c" becomes "a b {x} c", then "a b  c" once the braces part
            // is removed, then "a b c".
            alternatives.add(variant.replace("[", "").replace("]", "").replaceAll("\\{.*?\\}", "").replace("  ", " ").trim());
        }
        return main;
    }

    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.stop))
                .setMessage(dialogMessage)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getString(R.string.yep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass directly, so this class's onBackPressed override is
                // bypassed and the activity closes instead of reopening the dialog.
                QuizActivity.super.onBackPressed();
            }});
        builder.setNegativeButton(getString(R.string.cancel), null).show();
    }
    // Once the answer is complete, the words are joined and end with endSymbol, matching how
    // foreignText is built in loadTestData for checkAnswer.
    protected String getUserInputText() {
        TextJoiner tj = new TextJoiner();
        tj.addAll(foreignWords);
        return phase == 1 ? tj.join(endSymbol) : tj.toString();
    }
    // Takes a random window of up to maxChoices entries and makes sure the right choice is in it,
    // matched without regard to case. For example, with 10 choices and a maximum of 4, the offset
    // falls in 0..6, so the window can end at the last choice. If allChoices is shorter than
    // maxChoices, every choice is used.
    protected String[] pickChoices(String[] allChoices, String rightChoice, int maxChoices) throws Exception {
        int offset = allChoices.length > maxChoices ? random.nextInt(allChoices.length - maxChoices + 1) : 0;
        boolean addRightChoice = true;
        maxChoices = allChoices.length < maxChoices ? allChoices.length : maxChoices;
        String[] buttons = new String[maxChoices];
        for (int i = 0; i < maxChoices; i++) {
            buttons[i] = allChoices[offset + i];
            if (buttons[i].equalsIgnoreCase(rightChoice)) {
                addRightChoice = false;
            }
        }
        // If the right choice was not in the window, it overwrites one slot at random. With an
        // empty allChoices, maxChoices becomes 0 and nextInt(0) throws.
        if (addRightChoice) buttons[random.nextInt(maxChoices)] = rightChoice;
        return buttons;
    }

    // Loads one item. The native text and its final character come from the ru key. The it
    // variants become alternatives, and the main it text is tokenized. The expected answer keeps
    // only SimpleWord tokens. With a choice table, each token (key tokens included) becomes a
    // group of up to four choices that holds the token's own text.
    protected void loadTestData(
            VariantTable verTable,
            Hashtable<String, String[]> hashTable) throws Exception {
        nativeText = verTable.getValueFor(ResourceKeys.ru);
        // An empty native text would throw here, since its last character is read.
        endSymbol = nativeText.charAt(nativeText.length() - 1);
        alternativeTexts.clear();
        for (int vi = 0; vi < verTable.getVariantCount(); vi++) {
            alternativeTexts.add(verTable.getVariantValue(vi, ResourceKeys.it.toString()));
        }
        // After this call, alternativeTexts holds the expanded and cleaned variants instead of the
        // raw values.
        String mainText = parseVerification(verTable.getValueFor(ResourceKeys.it), alternativeTexts);
        ArrayList<WordTokenizer.Token> words = new WordTokenizer().tokenize(mainText);
        TextJoiner tj = new TextJoiner();
        for (WordTokenizer.Token word : words) {
            if (word.type.equals(WordTokenizer.TokenType.SimpleWord)) {
                tj.add(word.text);
            }
        }
        foreignText = tj.join(endSymbol);
        if (hashTable != null) {
            testMethod = TestMethod.ByWordWithGroups;
            wordGroups = new ArrayList<>();
            int keyGroupIndex = 0;
            for (int wi = 0; wi < words.size(); wi++) {
                String keyWord = words.get(wi).text;
                WordGroup wordGroup = new WordGroup();
                wordGroup.words = hashTable.get(keyWord);
                if (wordGroup.words == null)throw new Exception("The key '" + keyWord + "' is not found");
                // Arrays.asList is backed by the array, so the shuffle reorders the array stored
                // in hashTable itself before four choices are cut from it.
                Collections.shuffle(Arrays.asList(wordGroup.words));
                wordGroup.words = pickChoices(wordGroup.words, keyWord, 4);
                // Key tokens are numbered from 1. A group whose preceding token is a key gets that
                // key's number as linkedKeyIndex. For tokens K, w1, w2, where K is a key, group 0
                // gets keyIndex 1, group 1 gets linkedKeyIndex 1, and group 2 is unlinked.
                if (words.get(wi).type.equals(WordTokenizer.TokenType.KeyWord))
                {wordGroup.keyIndex = ++keyGroupIndex;}
                if (wi > 0 && words.get(wi - 1).type.equals(WordTokenizer.TokenType.KeyWord))
                {wordGroup.linkedKeyIndex = keyGroupIndex;}
                wordGroups.add(wordGroup);
            }
            // Marks the last group, so that advanceWordGroup sets phase 1 when it is used.
            wordGroups.get(wordGroups.size() - 1).lastGroup = true;
        }
    }

    // A null table clears the prompt; otherwise the prompt is the table's ru value.
    protected void setPromptText(VariantTable prompterVariantTable) {
        promptText = prompterVariantTable == null ? null : prompterVariantTable.getValueFor(ResourceKeys.ru);
    }

    // Called by resetTest each time a new item is needed, after all per-item state has been
    // cleared.
    protected abstract void initWords();

    // Receives the running right and wrong totals on every refresh that passes showResultIfDone.
    protected abstract void showResult(int trueAnswers, int wrongAnswers);

    // Called from onCreate after the base views and listeners are wired and before the first
    // resetTest.
    protected abstract void initViews();

    protected boolean isSpeechEnabled() {
        return false;
    }

    // Substep 2 makes refreshView show the error report, and the wrong counter grows by one per
    // checked answer.
    protected void markWrongAnswer() {
        currentSubstep = 2;
        counterBad++;
    }

    protected void markRightAnswer() {
        currentSubstep = 1;
        counterGood++;
    }

    // A recognized result for request code 30464 becomes the whole answer in one step. The merged
    // text is pushed as a single word with one step entry, and the answer is then complete but
    // unchecked (phase 1, substep 0), so the user still taps the check action.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30464 && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results.size() > 0) {
                String bestMatch = matchSpokenWord(results);
                foreignWords.add(bestMatch);
                steps.add(currentStep);
                phase = 1;
                currentSubstep = 0;
                // temporarily disable check on select while refreshing
                boolean savedCheckOnSelect = checkOnSelect;
                checkOnSelect = false;
                refreshView();
                checkOnSelect = savedCheckOnSelect;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // With an empty history, back asks before leaving. After a result it moves on to the next
    // item, and otherwise it undoes the last word.
    @Override
    public void onBackPressed() {
        if (steps.size() == 0) {
            showExitDialog();
        } else if (phase == 1 && currentSubstep != 0) {
            resetTest();
            refreshView();
        } else {
            undoStep(true);
            refreshView();
        }
    }

    // Saved fields are restored before super.onCreate and before the views are looked up. The
    // views then read those fields on the first refreshView.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        textColor = ThemeHelper.getAttrColor(this, R.attr.quizTextColor);
        normalBackground = new ColorDrawable(ThemeHelper.getAttrColor(this, R.attr.quizBackground));
        errorBackground = new ColorDrawable(ThemeHelper.getAttrColor(this, R.attr.quizErrorBackground));
        dialogMessage = getString(R.string.dialog_message);
        hints = resources.getStringArray(R.array.bravo_hints);
        setContentView(R.layout.activity_test);
        actionArea = findViewById(R.id.actionArea);
        actionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Substep 0 checks the answer. Substep 1 or 2 moves on to the next item, and
                // setting -1 first makes further taps on the action area do nothing but redraw
                // until a new answer is complete.
                switch (currentSubstep) {
                    case 0:
                        checkAnswer();
                        break;
                    case 1:
                    case 2:
                        currentSubstep = -1;
                        resetTest();
                        break;
                }
                refreshView();
            }
        });
        actionArea.setClickable(false);
        promptView = findViewById(R.id.promptView);
        promptView.setTextColor(textColor);
        nativeView = findViewById(R.id.nativeVerificationView);
        nativeView.setTextColor(textColor);
        answerField = findViewById(R.id.fieldView);
        answerField.setTextColor(textColor);
        iconView = findViewById(R.id.actionIconView);
        // With no key listener and no cursor, the field cannot be typed in; taps go to
        // fieldClickListener.
        answerField.setKeyListener(null);
        answerField.setCursorVisible(false);
        answerField.setOnClickListener(fieldClickListener);
        iconView.setOnClickListener(fieldClickListener);

        firstIcon = DrawableUtils.getTintedDrawable(this, R.drawable.ic_mic_black_48dp, -1);
        normalIcon = DrawableUtils.getTintedDrawable(this, R.drawable.ic_create_black_48dp, -1);
        speechIcon = DrawableUtils.getTintedDrawable(this, R.drawable.ic_headset_mic_black_48dp, -1);

        userErrorView = findViewById(R.id.errorView);
        hintView = findViewById(R.id.hintView);
        actionView = findViewById(R.id.actionView);

        leftGrid = findViewById(R.id.leftGrid);
        leftGrid.setOnItemClickListener(this);
        rightGrid = findViewById(R.id.rightGrid);
        rightGrid.setOnItemClickListener(this);
        ((LinearLayout) findViewById(R.id.layoutView)).setOrientation(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        setupStatisticGrid(resources);

        initViews();
        // A fresh start loads the first item. A restored right answer with auto-advance also loads
        // the next item, because onSaveInstanceState removed the pending advance.
        if (savedInstanceState == null) {
            resetTest();
        } else if (phase == 1 && autoAdvanceEnabled && currentSubstep == 1) {
            resetTest();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the shared study tracker used for speech.
        StudyTracker.instance().release();
        super.onDestroy();
    }

    // Appends the tapped word and advances the grid that was tapped, which is worked out from the
    // adapter view being the left grid or not. When that completes the answer, it is either
    // checked at once or left at substep 0, depending on checkOnSelect.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String tappedWord = (String) parent.getItemAtPosition(position);
        if (testMethod == TestMethod.ByWordWithGroups) {
            foreignWords.add(tappedWord);
            if (QuizActivity.speakWords)StudyTracker.instance().speak(tappedWord, null);
            advanceWordGroup(parent.equals(leftGrid) ? 0 : 1);
        }
        if (phase == 1) {
            if (checkOnSelect) {
                checkAnswer();
            } else {
                currentSubstep = 0;
                refreshView();
            }
        } else {
            refreshView();
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Redraws from the restored fields after the framework has restored view state.
        refreshView();
    }
    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
        // The tracker is registered only when words or sentences are to be spoken.
        if (QuizActivity.speakWords || QuizActivity.speakSentences ) {
            StudyTracker.instance().register(this);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // A pending auto-advance is removed so that it cannot run after the state is saved;
            // onCreate performs the move on restore instead.
            answerField.removeCallbacks(advanceRunnable);
            super.onSaveInstanceState(outState);
            outState.putStringArrayList("foreignWords", foreignWords);
            outState.putIntegerArrayList("steps", steps);
            outState.putString("nativeVerificationText", nativeText);
            outState.putString("foreignVerificationText", foreignText);
            outState.putStringArrayList("foreignAlternativeVerificationText", alternativeTexts);
            outState.putInt("currentStep", currentStep);
            outState.putInt("currentSubstep", currentSubstep);
            outState.putInt("phase", phase);
            outState.putInt("counterGood", counterGood);
            outState.putInt("counterBad", counterBad);
            outState.putInt("testMethod", testMethod.ordinal());
            outState.putParcelableArrayList("userAnswerErrorReport", userAnswerErrors);
            outState.putParcelableArrayList("correctAnswerErrorReport", correctAnswerErrors);
            outState.putParcelableArrayList("wordGroups", wordGroups);
            outState.putParcelableArrayList("wordGroupsHistory", wordGroupsHistory);
            outState.putParcelable("wordGroup1", wordGroup1);
            outState.putParcelable("wordGroup2", wordGroup2);
            outState.putIntegerArrayList("positionHistory", positionHistory);
            outState.putChar("endSymbol", endSymbol);
            outState.putByteArray("statistic", statistic);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // The array reference is stored and shown by the next refreshView; passing null hides the
    // statistic grid.
    protected void setStatistic(byte[] statistic) {
        this.statistic = statistic;
    }

    // Only one method exists; it is saved by ordinal and always set by resetTest and by
    // loadTestData when a choice table is given.
    protected enum TestMethod {
        ByWordWithGroups
    }
}
