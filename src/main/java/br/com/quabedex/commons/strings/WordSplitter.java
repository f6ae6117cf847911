/*
 * Splits text into words in one pass over its characters, using instance state. currWord
 * accumulates characters, lastChar remembers the previous one, and hasNewWord decides before each
 * character whether to flush currWord into words. Whitespace always splits, while the two fluent
 * setters add splitting on case changes and on digit/letter changes. split resets this state
 * first, so an instance can be reused across calls.
 */
package br.com.quabedex.commons.strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordSplitter {

	/**
	 * The number of uppercase characters in currWord that makes an upper-to-lower change count as
	 * a word boundary.
	 */
	private static final int MATCHES_TO_CONSIDER_UPPERCASE = 2;

	private List<String> words = new ArrayList<String>();

	private String currWord;

	private char lastChar;

	private boolean splitOnCaseAlternance;

	private boolean splitOnNumberAndLetterAlternance;

	public WordSplitter() {
	}

	public WordSplitter setSplitOnCaseAlternance(boolean shouldSplit) {
		this.splitOnCaseAlternance = shouldSplit;
		return this;
	}

	public WordSplitter setSplitOnNumberAndLetterAlternance(boolean shouldSplit) {
		this.splitOnNumberAndLetterAlternance = shouldSplit;
		return this;
	}

	/**
	 * Null or empty input returns Collections.emptyList, which cannot be modified; otherwise the
	 * caller receives a fresh list, since the next call replaces words.
	 */
	public List<String> split(final String text) {
		if (text == null || text.isEmpty()) {
			return Collections.emptyList();
		}

		initVariables();

		return doSplit(text);
	}

	private void initVariables() {
		this.words = new ArrayList<String>();
		this.currWord = "";
		// '\0' is neither a letter, a digit nor cased, so no alternation rule fires on the first
		// character.
		this.lastChar = '\0';
	}

	private List<String> doSplit(final String text) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			// The flush happens before the current character is added, so the character that
			// triggers a split starts the next word.
			if (hasNewWord(ch)) {
				accumulateCurrentWord();
			}
			accumulateChar(ch);
			updateLastChar(ch);
		}

		// Flushes whatever remains after the last character, since no separator follows it.
		accumulateLastWord();

		return words;
	}

	private boolean hasNewWord(final char currChar) {
		if (Character.isWhitespace(currChar)) {
			return true;
		}

		if (splitOnCaseAlternance) {
			if (hasChangedFromLowerToUpper(lastChar, currChar)) {
				return true;
			}

			// In "fooBar", 'B' after 'o' flushes "foo", and the following 'a' after 'B' does not
			// split because currWord "B" holds only one uppercase letter.
			if (hasChangedFromUpperToLower(lastChar, currChar) && currentWordConsideredUppercase()) {
				return true;
			}
		}

		// With this enabled, "abc123" becomes "abc" and "123".
		if (splitOnNumberAndLetterAlternance) {
			if (hasChangedFromNumberToLetter(lastChar, currChar)) {
				return true;
			}

			if (hasChangedFromLetterToNumber(lastChar, currChar)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasChangedFromLowerToUpper(char lastChar, char currChar) {
		return Character.isLowerCase(lastChar) && Character.isUpperCase(currChar);
	}

	private boolean hasChangedFromUpperToLower(char lastChar, char currChar) {
		return Character.isUpperCase(lastChar) && Character.isLowerCase(currChar);
	}

	private boolean hasChangedFromLetterToNumber(char lastChar, char currChar) {
		return Character.isLetter(lastChar) && Character.isDigit(currChar);
	}

	private boolean hasChangedFromNumberToLetter(char lastChar, char currChar) {
		return Character.isDigit(lastChar) && Character.isLetter(currChar);
	}

	private boolean currentWordConsideredUppercase() {
		int upperCharsCount = 0;

		for (int i = 0; i < currWord.length(); i++) {
			if (Character.isUpperCase(currWord.charAt(i))) {
				upperCharsCount = upperCharsCount + 1;
			}
			if (upperCharsCount == MATCHES_TO_CONSIDER_UPPERCASE) {
				return true;
			}
		}

		return false;
	}

	private void accumulateChar(final char ch) {
		// Whitespace is dropped rather than stored, and accumulateCurrentWord ignores an empty
		// currWord, so consecutive spaces produce no empty words.
		if (!isSplitChar(ch)) {
			this.currWord = this.currWord + ch;
		}
	}

	private boolean isSplitChar(final char ch) {
		return Character.isWhitespace(ch) || ch == '\r' || ch == '\n' || ch == '\t';
	}

	private void accumulateCurrentWord() {
		if (!currWord.isEmpty()) {
			words.add(currWord);
			this.currWord = "";
		}
	}

	private void accumulateLastWord() {
		accumulateCurrentWord();
	}

	private void updateLastChar(final char ch) {
		this.lastChar = ch;
	}
}
