package org.telrofen;

import java.util.HashMap;

/**
 * 将文本按分隔符拆为词，并映射为词典 ID 序列。
 * 无法识别的词记为 -1。
 */
public class TextIndexer {

    /** 词的 ID 列表 */
    private int[] ids;

    /**
     * 将文本按空格/逗号/句点/制表符分词，并检索 dictMap。
     *
     * @param text 待对齐文本
     * @param dictMap 词到 ID 的映射
     */
    private void parseIds(String text, HashMap<String, Integer> dictMap) {
        // Each separator splits on its own, so runs like ", " yield empty strings; both passes
        // skip them.
        String[] words = text.split("[ ,.\t]");

        int len = 0;

        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0) {
                len++;
            }
        }

        // The first pass counted the non-empty words, so ids has exactly one slot per word.
        ids = new int[len];
        len = 0;

        for (int i = 0; i < words.length; i++) {
            if (words[i].length() <= 0) {
                continue;
            }

            // dictMap must be non-null whenever the text holds a word. Words missing from it
            // become -1.
            Integer id = dictMap.get(words[i]);
            ids[len++] = id != null ? id : -1;
        }
    }

    /**
     * 对给定文本执行分词与 ID 映射。
     *
     * @param dictMap 词到 ID 的映射
     * @param text 文本
     */
    public void build(HashMap<String, Integer> dictMap, String text) {
        parseIds(text, dictMap);
    }
    

    public int[] getIds() {
        return ids;
    }
}
