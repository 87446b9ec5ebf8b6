/*
 * Compares two sentences token by token after tokenizing them, ignoring case. Keywords count like
 * words, while delimiters and brackets are ignored.
 */
package text.diff;

import app.model.WordTokenizer;

import java.util.ArrayList;

public class DiffComparer {

    /**
     * Malformed input makes tokenize throw; the tokens' types are not compared.
     */
    public static boolean sameText(String s1, String s2) throws Exception {
        ArrayList<WordTokenizer.Token> words1 = new WordTokenizer().tokenize(s1);
        ArrayList<WordTokenizer.Token> words2 = new WordTokenizer().tokenize(s2);

        if (words2.size() != words1.size())
            return false;

        for (int i = 0; i < words1.size(); i++) {
            if (!wordsEqual(words1.get(i).text, words2.get(i).text))
                return false;
        }

        return true;
    }

    /**
     * Case-insensitive equality, also used by Differ to match words.
     */
    public static boolean wordsEqual(String w1, String w2) {
        return w1.equalsIgnoreCase(w2);
    }
}
