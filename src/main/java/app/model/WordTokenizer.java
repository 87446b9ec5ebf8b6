/*
 * Splits a sentence into tokens with a character-driven state machine. Plain runs of characters
 * become simple words, and text in braces becomes a keyword. Text in square brackets becomes one
 * simple word that may contain spaces and punctuation. Delimiters outside brackets only separate
 * tokens, and a misplaced bracket throws. Parsing state lives in instance fields, so calls on one
 * instance must not overlap. tokenizeWords keeps only the simple words.
 */
package app.model;

import java.util.ArrayList;

public class WordTokenizer {

    /**
     * One parsed token with its text and kind; bracket characters are never part of text.
     */
    public class Token {

        public String text;

        public TokenType type;

        Token(String value, TokenType tt) {
            text = value;
            type = tt;
        }
    }

    /**
     * Braced text becomes KeyWord; plain and square-bracketed words both become SimpleWord.
     */
    public enum TokenType {
        SimpleWord,
        KeyWord,
    }

    /**
     * Class of the most recently read character; End means the input is used up.
     */
    enum CharClass {
        Symbol,
        OpenBrace,
        CloseBrace,
        Delimiter,
        OpenSquareBrace,
        CloseSquareBrace,
        End
    }

    /*
        Character classes:
        Delimiter         ::= [ ,.!?:]
        OpenBrace         ::= [{]
        CloseBrace        ::= [}]
        OpenSquareBrace   ::= [[]
        CloseSquareBrace  ::= []]
        Symbol            ::= any other character
   */

    /*
        Language grammar:
        Word            :: = Symbol {Symbol} .
        Keyword         :: = "{" Symbol {Symbol|Delimiter} "}" .
        CompoundWord    :: = "[" Symbol {Symbol|Delimiter} "]" .
    */
    enum ParserState {
        S_0,
        S_keywordStart,
        S_keyword,
        S_compoundWordStart,
        S_compoundWord,
        S_word,
    }

    /**
     * Index of the next character to read.
     */
    private int pos = 0;

    private String text;

    /**
     * Collects the current token's characters and is replaced with a new builder after each emit.
     */
    private StringBuilder word;

    /**
     * Last character read; valid only after a non-End result.
     */
    private char current;

    /**
     * Consumes one character, except at End, where pos stays put so that repeated calls keep
     * returning End.
     */
    private CharClass readCharClass() {
        if (pos >= text.length())
            return CharClass.End;

        char c = text.charAt(pos++);
        current = c;
        switch (c) {
            case '{':
                return CharClass.OpenBrace;
            case '}':
                return CharClass.CloseBrace;
            case ',':
            case ' ':
            case '.':
            case '!':
            case '?':
            case ':':            
                return CharClass.Delimiter;
            case '[':
                return CharClass.OpenSquareBrace;
            case ']':
                return CharClass.CloseSquareBrace;
        }

        return CharClass.Symbol;
    }

    /**
     * pos is already one past the offending character: "a{b" fails at '{' with pos=2.
     */
    private void throwSyntaxError() throws Exception {
        throw new Exception("Неверное предложение: " + text + " pos=" + pos);
    }

    public ArrayList<Token> tokenize(String value) throws Exception {

        // Typographic apostrophes become ASCII ones, so both spellings give equal tokens; an
        // apostrophe is a Symbol, so "don't" stays one word.
        value = value.replace('’', '\'');

        text = value;
        pos = 0;

        ParserState state = ParserState.S_0;

        word = new StringBuilder();

        ArrayList<Token> tokens = new ArrayList<Token>();

        // End is still passed through the state switch before the loop exits, so a trailing word
        // is emitted and an unclosed bracket throws.
        for (;;) {
            CharClass cx = readCharClass();

                // Example: "I {am} [ice cream]." gives SimpleWord "I", KeyWord "am" and SimpleWord
                // "ice cream".
                switch (state) {

                    case S_0:
                        switch (cx) {
                            case Symbol:
                                word.append(current);
                                state = ParserState.S_word;
                                break;

                            case OpenBrace:
                                state = ParserState.S_keywordStart;
                                break;

                            case CloseBrace:
                            case CloseSquareBrace:
                                throwSyntaxError();
                                break;

                            // Delimiters between tokens are dropped, and End here matches no case,
                            // so empty or all-delimiter input yields no tokens.
                            case Delimiter:
                                break;

                            case OpenSquareBrace:
                                state = ParserState.S_compoundWordStart;
                                break;
                        }
                        break;

                    case S_word:
                        switch (cx) {
                            // A word ends only at a delimiter or at End; a bracket touching the
                            // word throws.
                            case Delimiter:
                            case End:
                                // word ends here
                                state = ParserState.S_0;
                                tokens.add(new Token(word.toString(), TokenType.SimpleWord));
                                word = new StringBuilder();
                                break;

                            case OpenBrace:
                            case CloseBrace:
                            case OpenSquareBrace:
                            case CloseSquareBrace:
                                throwSyntaxError();
                                break;

                            case Symbol:
                                word.append(current);
                                break;
                        }
                        break;

                    case S_keywordStart:
                        // A delimiter right after '{' matches no case and is skipped, so "{ am}"
                        // yields "am"; the same holds after '['.
                        switch (cx) {
                            case Symbol:
                                word.append(current);
                                state = ParserState.S_keyword;
                                break;
                            case CloseSquareBrace:
                            case End:
                            case OpenBrace:
                            case CloseBrace:
                            case OpenSquareBrace:
                                throwSyntaxError();
                                break;
                        }
                        break;

                    case S_keyword:
                        switch (cx) {
                            case Symbol:
                            // Inside braces, delimiters become part of the keyword, so "{am }"
                            // keeps its trailing space.
                            case Delimiter:
                                word.append(current);
                                break;

                            case CloseSquareBrace:
                            case End:
                                throwSyntaxError();
                                break;

                            case OpenBrace:
                            case OpenSquareBrace:
                                throwSyntaxError();
                                break;

                            case CloseBrace:
                                // keyword ends here
                                state = ParserState.S_0;
                                tokens.add(new Token(word.toString(), TokenType.KeyWord));
                                word = new StringBuilder();
                                break;
                        }
                        break;

                    case S_compoundWordStart:
                        switch (cx) {
                            case Symbol:
                                word.append(current);
                                state = ParserState.S_compoundWord;
                                break;

                            case OpenBrace:
                            case CloseBrace:
                            case CloseSquareBrace:
                            case OpenSquareBrace:
                            case End:
                                throwSyntaxError();
                                break;
                        }
                        break;

                    case S_compoundWord:
                        // Spaces and punctuation inside square brackets stay in the word, so a
                        // phrase becomes a single SimpleWord.
                        switch (cx) {
                            case Symbol:
                            case Delimiter:
                                word.append(current);
                                break;

                            case OpenBrace:
                            case CloseBrace:
                            case OpenSquareBrace:
                            case End:                                
                                throwSyntaxError();
                                break;

                            case CloseSquareBrace:
                                // word ends here
                                state = ParserState.S_0;
                                tokens.add(new Token(word.toString(), TokenType.SimpleWord));
                                word = new StringBuilder();
                                break;
                        }
                        break;
                    default:
                        throw new Exception("Неизвестное состояние");
                }

            if (cx == CharClass.End)
                break;
        }

        return tokens;
    }

    /**
     * Drops keywords and keeps plain and bracketed words: the example above gives "I" and "ice
     * cream".
     */
    public ArrayList<String> tokenizeWords(String value) throws Exception {

        ArrayList<Token> lexems = tokenize(value);
        ArrayList<String> words = new ArrayList<>();

        for (Token lex : lexems) {
            if (lex.type.equals(TokenType.SimpleWord))
                words.add(lex.text);
        }

        return words;
    }

}
