/*
 * Splits marked-up text into parallel lists of words, labels and alternate labels. A space ends a
 * word, "[word#label]" sets a label and "{word#alt}" sets an alternate label. parse clears earlier
 * results and walks the characters once, handing bracket and brace spans to readBrackets and
 * readBraces, which call each other for nesting; flushToken then adds one entry to each list. For
 * example, "[dog#n] {cat#v}" gives words dog, cat, labels n, null and alternate labels null, v.
 */
package org.telrofen;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本解析器：将 `[词#标签]`、`{词#辅助标签}` 等标记拆为词、标签与辅助标签。
 *
 * 解析结果会以并行数组形式保存（words/labels/altLabels）。
 *
 */
public class TextParser {

	private StringBuilder wordBuf;
    private StringBuilder labelBuf;
    private StringBuilder altBuf;
    private ArrayList<String> words;
    private ArrayList<String> labels;
    private ArrayList<String> altLabels;

	public TextParser() {
		wordBuf = new StringBuilder(32);
        labelBuf = new StringBuilder(32);
        altBuf = new StringBuilder(64);
        
        words = new ArrayList<String>();
        labels = new ArrayList<String>();
        altLabels = new ArrayList<String>();
    }
	
    /**
     * 清空解析结果与缓存。
     */
	public void clear() {
		wordBuf.setLength(0);
        labelBuf.setLength(0);
        altBuf.setLength(0);
		words.clear();
		labels.clear();
		altLabels.clear();
	}
	
	/**
	 * 解析原始文本字符串。
     * 解析器对括号有容错：未闭合/多余的标记会被忽略或截断。
	 *
	 * 解析结果存入并列数组：words[i], labels[i], altLabels[i]。
     * 无标签的词仍会加入 words，标签为 null。
	 *
	 * @param text 原始文本
	 */
	public void parse(String text) {
		clear();
		
		char[] chars = text.toCharArray();
		int length = chars.length;
		
		for (int i = 0; i < length; i++) {
			switch (chars[i]) {
			case ' ':
				flushToken();
				break;
				
			case '[':
				i = readBrackets(chars, i);
				
				break;
				
			case '{':
				i = readBraces(chars, i);
				
				break;
			
			case ']':
				break;
				
			case '}':
				break;
				
			default:
				wordBuf.append(chars[i]);
				break;
			}
		}
		
		flushToken();
	}
	
    /**
     * 解析 `{}` 内的内容：
     *   - `#` 后写入 altBuf
     *   - `[` 开始嵌套的 `[]` 解析
     *
     * 遇到 `}` 时结束。
     */
	private int readBraces(char[] chars, int i) {
		int length = chars.length;
		char c;
        StringBuilder dst = wordBuf;
        
        while (++i < length) {
        	switch (c = chars[i]) {
			case '[':
				i = readBrackets(chars, i);
				break;
				
			case '{':
				break;
			
			case ']':
				break;
				
			case '}':
				length = 0;
				break;
				
			case '#':
                dst = altBuf;

				break;
				
			default:
				dst.append(c);

				break;
			}
        }
        
        return i - 1;
	}
	
    /**
     * 解析 `[]` 内的内容：
     *   - `#` 后写入 labelBuf
     *   - `{` 开始嵌套的 `{}` 解析
     *
     * 遇到 `]` 时结束。
     */
	private int readBrackets(char[] chars, int i) {
		// Text before '#' goes to the shared wordBuf and text after it to labelBuf, and spaces
		// inside are kept because only parse treats a space as a break. Nothing is flushed here,
		// so "x[ab#n]" yields the word "xab".
		int length = chars.length;
		char c;
        StringBuilder dst = wordBuf;
        
		while (++i < length) {
			switch (c = chars[i]) {
			case '[':
				break;
				
			case '{':
				i = readBraces(chars, i);
				break;
			
			case ']':
				// Setting length to 0 ends the loop after the next ++i, so i - 1 is the index of
				// the closing bracket and the caller's own increment moves past it. Without a
				// closing bracket, the returned index is the last character.
				length = 0;
				break;
				
			case '}':
				break;
				
			case '#':
				dst = labelBuf;
				break;
				
			default:
				dst.append(c);
				break;
			}
		}
		
		return i - 1;
	}

    /**
     * 将当前缓冲内容写入并列数组，并重置缓冲。
     */
	private void flushToken() {
		// A label or alternate label with no word text is dropped, but the buffers are cleared
		// either way.
		if (wordBuf.length() > 0) {
			String item = wordBuf.toString();

			words.add(item);
			labels.add(labelBuf.length() > 0 ? labelBuf.toString() : null);
			altLabels.add(altBuf.length() > 0 ? altBuf.toString() : null);
		}
		
		wordBuf.setLength(0);
        labelBuf.setLength(0);
        altBuf.setLength(0);
	}
	
	public String[] getWords() {
		return ArrayUtils.toStringArray(words);
	}
	
	public String[] getLabels() {
		return ArrayUtils.toStringArray(labels);
	}

	public String[] getAltLabels() {
		return ArrayUtils.toStringArray(altLabels);
	}

	/**
	 * 收集有 label 的词与标签对，供对齐使用。
	 * @param outWords 输出词
	 * @param outLabels 输出标签
	 * @param cleanWord 是否去除常见标点
	 */
	public void collectPairs(List<String> outWords, List<String> outLabels, boolean cleanWord) {
		for (int i = 0; i < words.size(); i++) {
			String label = labels.get(i);
			
			if (label != null && label.length() > 0) {
				String word = words.get(i);
				
				if (cleanWord) {
					// Strips commas, periods, colons, semicolons, question marks, exclamation
					// marks and double quotes, and only words with a non-empty label are
					// collected.
					word = word.replaceAll("[,.:;?!\"]", "");
				}
				
				outWords.add(word);
				outLabels.add(label);
			}
		}
	}
}
