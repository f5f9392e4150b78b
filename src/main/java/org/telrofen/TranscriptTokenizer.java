/*
 * Splits transcript words into tokens the lexicon can pronounce and gives each an id, sharing one
 * id among spellings with the same pronunciation. tokenize walks the words in order; addWords
 * tries looser forms of each until addToken finds a lexicon entry, and a word yielding no token is
 * recorded as unknown. tokenOffsets maps each word to the token count after it.
 */
package org.telrofen;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TranscriptTokenizer {
	private static final String SEPARATOR_REGEX = "[ ,.?!:;\t\"-]+";
	private ArrayList<String> vocabulary = new ArrayList<String>(32);
	private ArrayList<String> tokens = new ArrayList<String>(32);
	private ArrayList<String> unknownWords = new ArrayList<String>(32);
	private ArrayList<Integer> tokenIds = new ArrayList<Integer>(32);
	private HashMap<String, Integer> vocabIndex = new HashMap<String, Integer>();
	private HashMap<String, String> pronunciations = new HashMap<String, String>();
	private HashMap<String, Integer> wordIndex;
	private int[] tokenOffsets; // key: line pos(index), value: tokens pos
	private final CoreWrapper lexicon;

	/**
	 * A null index starts a fresh map; a passed map is used and extended in place, so later calls
	 * skip the lexicon for known spellings.
	 */
	public TranscriptTokenizer(HashMap<String, Integer> searchWordIndex,
			CoreWrapper lexicon) {
		this.lexicon = lexicon;
		this.wordIndex = searchWordIndex;
		if (this.wordIndex == null) {
			this.wordIndex = new HashMap<String, Integer>();
		}
	}

	/**
	 * orgWords must be at least as long as searchWords; an empty original falls back to the search
	 * word. If the lexicon knows only hi, four and two, words Hi and 42 give tokens hi, four, two
	 * and offsets [1, 3]. Returns true only when every word produced a token.
	 */
	public boolean tokenize(String[] searchWords, String[] orgWords) {
		int lastPos = 0;
		tokenOffsets = new int[searchWords.length];
		int pos = 0;
		for (int i = 0; i < searchWords.length; ++i) {
			String word = searchWords[i];
			String first = orgWords[i];
			if (first == null || first.length() == 0) {
				first = word;
			}
			if (!TextUtils.isEmpty(first)) {
				addWords(first);
			}
			if (tokenIds.size() == lastPos) {
				this.unknownWords.add(first);
			}
			lastPos = tokenIds.size();
			tokenOffsets[pos++] = lastPos;
		}
		return unknownWords.size() == 0;
	}

	public String[] getVocabulary() {
		return ArrayUtils.toStringArray(vocabulary);
	}

	public ArrayList<String> getTokens() {
		return tokens;
	}

	public HashMap<String, Integer> getWordIndex() {
		return wordIndex;
	}

	public int[] getTokenIds() {
		return ArrayUtils.toIntArray(tokenIds);
	}

	public int[] getTokenOffsets() {
		return tokenOffsets;
	}

	/**
	 * Keeps the vocabulary and index maps, so ids stay stable across calls.
	 */
	public void clear() {
		this.tokenOffsets = null;
		this.unknownWords.clear();
		this.tokenIds.clear();
	}

	public String[] getUnknownWords() {
		return ArrayUtils.toStringArray(this.unknownWords);
	}

	/**
	 * Each digit becomes its name padded with spaces, so b52 splits into b, five and two.
	 */
	private static String digitsToWords(String word) {
		StringBuilder sb = new StringBuilder(128);
		for (int i = 0; i < word.length(); ++i) {
			final char ch = word.charAt(i);
			if (ch >= '0' && ch <= '9') {
				sb.append(' ');
				switch (ch) {
				case '0':
					sb.append("zero");
					break;
				case '1':
					sb.append("one");
					break;
				case '2':
					sb.append("two");
					break;
				case '3':
					sb.append("three");
					break;
				case '4':
					sb.append("four");
					break;
				case '5':
					sb.append("five");
					break;
				case '6':
					sb.append("six");
					break;
				case '7':
					sb.append("seven");
					break;
				case '8':
					sb.append("eight");
					break;
				case '9':
					sb.append("nine");
					break;
				}
				sb.append(' ');
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Known spellings reuse their id. Otherwise the pronunciation picks it: a new one gets the
	 * next id and this spelling becomes its vocabulary entry; a seen one emits the first spelling,
	 * so colour after color with the same pronunciation yields color's id and token. Returns false
	 * without change when the lexicon has no entry.
	 */
	private boolean addToken(String origin) {
		String word = origin;
		Integer id = wordIndex.get(origin);
		if (id == null) {
			final String pron = lexicon.lookupWord(origin);
			if (pron == null) {
				return false;
			}
			id = vocabIndex.get(pron);
			if (id == null) {
				vocabIndex.put(pron, id = vocabIndex.size());
				vocabulary.add(origin);
				wordIndex.put(origin, id);
			} else {
				wordIndex.put(origin, id);
				word = vocabulary.get(id);
			}
		}
		tokens.add(word);
		tokenIds.add(id);
		return true;
	}

	/**
	 * Treats trimset as a set of characters removed from both ends; returns the input for null or
	 * empty arguments, the same instance when nothing was trimmed, and "" when every character
	 * was.
	 */
	public static String trimChars(String line, String trimset) {
		if (line == null || line.length() == 0 || trimset == null
				|| trimset.length() == 0) {
			return line;
		}
		int begin = 0;
		int lastPos = line.length();
		while (begin < lastPos
				&& trimset.indexOf(line.charAt(begin)) > -1) {
			++begin;
		}
		while (begin < lastPos && trimset.indexOf(line.charAt(lastPos - 1)) > -1) {
			--lastPos;
		}
		if (begin == lastPos) {
			return "";
		}
		if (begin == 0 && lastPos == line.length()) {
			return line;
		}
		return line.substring(begin, lastPos);
	}

	@SuppressLint("DefaultLocale")
	private void addWords(String line) {
		String word = trimChars(line, SEPARATOR_REGEX);
		if (addToken(word)) {
			return;
		}
		final String lower = word.toLowerCase();
		if (addToken(lower)) {
			return;
		}
		final String fix = digitsToWords(lower);
		final String[] results = fix.split(SEPARATOR_REGEX);
		if (results == null) {
			return;
		}
		for (String s : results) {
			if (s.length() > 0) {
				addToken(s);
			}
		}
	}

}
