/*
 * Stand-in for the speech recognizer jni.i51talk.asr.Core (native library asr_core, a
 * PocketSphinx-style decoder, which no registry serves). It has no acoustic model: it hears
 * loudness, not sounds. Each block of samples it is fed counts as speech when its mean energy,
 * 10*log10(mean of squares), is at least VOICE_DB; a run of such blocks is one voiced stretch.
 * Its answer is taken from the grammar it loaded: the words of one of the public rule's
 * alternatives, in grammar order, one word for each voiced stretch heard so far. Where a grammar
 * offers a choice between words inside an alternative (such as a rule of noise words a|en|e) it
 * cannot tell which was said and reports none of them; between the public rule's alternatives it
 * takes the one whose word count is nearest the number of stretches (the first on a tie).
 * Pronunciations come from the dictionary file named by "-dict" (lines "word PHONE PHONE ...");
 * as in the real recognizer, every word of a grammar must be in that dictionary.
 */
package jni.i51talk.asr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Core {
    /** Mean energy in dB (of 16-bit samples) from which a block counts as speech. */
    static final double VOICE_DB = 45.0;

    private double sampleRate;
    private HashMap<String, String> dictionary = new HashMap<String, String>();
    /** Search name to the word lists of its grammar's alternatives (none for a language model). */
    private HashMap<String, List<List<String>>> searches = new HashMap<String, List<List<String>>>();
    private List<List<String>> activeSearch;

    private boolean inSpeech;
    private int stretches;

    /** Throws RuntimeException when "-dict" names a file that cannot be read. */
    public Core(Cfg cfg) {
        reinit(cfg);
    }

    /** Takes the options again: reloads the dictionary and drops every search. */
    public void reinit(Cfg cfg) {
        sampleRate = cfg.getFloat("-samprate");
        final String dict = cfg.text("-dict");
        dictionary = dict != null ? readDictionary(dict) : new HashMap<String, String>();
        searches.clear();
        activeSearch = null;
    }

    /** Loads another dictionary in place of the current one; throws if it cannot be read. */
    public void loadDict(String dictPath) {
        dictionary = readDictionary(dictPath);
    }

    /**
     * Adds a JSGF grammar search under the name. Throws RuntimeException when the file cannot be
     * read, has no rule, or uses a word the dictionary lacks.
     */
    public void setJsgfFile(String name, String jsgfPath) {
        final Jsgf jsgf = new Jsgf(readFile(jsgfPath));
        for (String word : jsgf.allWords) {
            if (!dictionary.containsKey(word)) {
                throw new RuntimeException("The word '" + word + "' is missing in the dictionary");
            }
        }
        searches.put(name, jsgf.alternatives());
    }

    /**
     * Adds a language-model search under the name; throws if the file cannot be read. It names no
     * word order, so under it the stand-in answers no words.
     */
    public void setLmFile(String name, String lmPath) {
        readFile(lmPath);
        searches.put(name, new ArrayList<List<String>>());
    }

    /** Makes the named search the one used; throws RuntimeException for an unknown name. */
    public void setSearch(String name) {
        final List<List<String>> search = searches.get(name);
        if (search == null) {
            throw new RuntimeException("No search named " + name);
        }
        activeSearch = search;
    }

    /** Starts an utterance (the id may be null): nothing heard yet. */
    public void startUtt(String uttId) {
        inSpeech = false;
        stretches = 0;
    }

    /**
     * Feeds len samples from off; returns the number of 10 ms frames they make.
     */
    public int processRaw(short[] data, int off, int len, boolean noSearch, boolean fullUtt) {
        if (len <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += (double) data[i] * data[i];
        }
        final boolean loud = 10 * Math.log10(sum / len) >= VOICE_DB;
        if (loud && !inSpeech) {
            ++stretches;
        }
        inSpeech = loud;
        return (int) (len * 100 / sampleRate);
    }

    /** Whether the last block fed was speech. */
    public boolean getInSpeech() {
        return inSpeech;
    }

    /** The words heard in this utterance, space separated, or null before any voiced stretch. */
    public String getHypString() {
        if (stretches == 0 || activeSearch == null) {
            return null;
        }
        List<String> best = null;
        for (List<String> alt : activeSearch) {
            if (!alt.isEmpty() && (best == null
                    || Math.abs(alt.size() - stretches) < Math.abs(best.size() - stretches))) {
                best = alt;
            }
        }
        if (best == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < best.size() && i < stretches; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(best.get(i));
        }
        return sb.toString();
    }

    /** The word's pronunciation in the dictionary ("HH AH L OW"), or null if it has none. */
    public String lookupWord(String word) {
        return word != null ? dictionary.get(word) : null;
    }

    /** Ends the utterance; its words stay readable through getHypString(). */
    public void endUtt() {
        inSpeech = false;
    }

    /** Frees the recognizer: dictionary and searches are dropped. */
    public void delete() {
        dictionary.clear();
        searches.clear();
        activeSearch = null;
    }

    /**
     * Lines "word PHONE ..."; the first pronunciation of a word is kept, alternates "word(2)" and
     * comment lines (";;", "##") are skipped.
     */
    private static HashMap<String, String> readDictionary(String path) {
        final HashMap<String, String> dict = new HashMap<String, String>();
        for (String line : readFile(path).split("\r?\n")) {
            final String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2 || parts[0].startsWith(";;") || parts[0].startsWith("##")
                    || parts[0].endsWith(")")) {
                continue;
            }
            if (!dict.containsKey(parts[0])) {
                dict.put(parts[0], parts[1].trim().replaceAll("\\s+", " "));
            }
        }
        return dict;
    }

    private static String readFile(String path) {
        if (path == null) {
            throw new RuntimeException("No file named");
        }
        final StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "UTF-8"));
            final char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return sb.toString();
    }

    /**
     * A JSGF grammar: rules "[public] <name> = expansion;" where an expansion is made of words,
     * rule references, ( ) groups, [ ] options, the * and + repeats and | choices. Tags {..} and
     * weights /../ are skipped.
     */
    private static class Jsgf {
        private final HashMap<String, Node> rules = new HashMap<String, Node>();
        private String publicRule;
        private String lastRule;
        final List<String> allWords = new ArrayList<String>();

        private List<String> tokens;
        private int pos;

        Jsgf(String text) {
            text = text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
            for (String statement : text.split(";")) {
                String s = statement.trim();
                if (s.length() == 0 || s.startsWith("#JSGF") || s.startsWith("grammar ")
                        || s.startsWith("import ")) {
                    continue;
                }
                boolean isPublic = false;
                if (s.startsWith("public ")) {
                    isPublic = true;
                    s = s.substring(7).trim();
                }
                final int eq = s.indexOf('=');
                if (!s.startsWith("<") || eq < 0) {
                    throw new RuntimeException("Bad JSGF rule: " + s);
                }
                final String name = s.substring(0, eq).trim();
                tokens = tokenize(s.substring(eq + 1));
                pos = 0;
                final Node body = parseChoice();
                if (pos != tokens.size()) {
                    throw new RuntimeException("Bad JSGF rule: " + s);
                }
                rules.put(name, body);
                lastRule = name;
                if (isPublic && publicRule == null) {
                    publicRule = name;
                }
            }
            if (lastRule == null) {
                throw new RuntimeException("JSGF grammar without rules");
            }
        }

        /** The word lists of the public rule's (else the last rule's) alternatives. */
        List<List<String>> alternatives() {
            final Node top = rules.get(publicRule != null ? publicRule : lastRule);
            final List<List<String>> result = new ArrayList<List<String>>();
            if (top.kind == Node.CHOICE) {
                for (Node branch : top.children) {
                    result.add(words(branch, 0));
                }
            } else {
                result.add(words(top, 0));
            }
            return result;
        }

        /** Words in order; a choice between several branches gives none. */
        private List<String> words(Node node, int depth) {
            final List<String> out = new ArrayList<String>();
            if (depth > 50) {
                throw new RuntimeException("JSGF rules refer to themselves");
            }
            switch (node.kind) {
                case Node.WORD:
                    out.add(node.text);
                    break;
                case Node.REF:
                    final Node rule = rules.get(node.text);
                    if (rule == null) {
                        throw new RuntimeException("Undefined JSGF rule " + node.text);
                    }
                    out.addAll(words(rule, depth + 1));
                    break;
                case Node.CHOICE:
                    if (node.children.size() == 1) {
                        out.addAll(words(node.children.get(0), depth));
                    }
                    break;
                default: // sequence, option, repeat
                    for (Node child : node.children) {
                        out.addAll(words(child, depth));
                    }
                    break;
            }
            return out;
        }

        private static List<String> tokenize(String s) {
            final List<String> out = new ArrayList<String>();
            int i = 0;
            while (i < s.length()) {
                final char ch = s.charAt(i);
                if (Character.isWhitespace(ch)) {
                    ++i;
                } else if (ch == '{' || ch == '/') { // tag or weight
                    final int end = s.indexOf(ch == '{' ? '}' : '/', i + 1);
                    i = end < 0 ? s.length() : end + 1;
                } else if ("()[]|*+".indexOf(ch) >= 0) {
                    out.add(String.valueOf(ch));
                    ++i;
                } else if (ch == '<') {
                    final int end = s.indexOf('>', i);
                    if (end < 0) {
                        throw new RuntimeException("Bad JSGF rule reference in " + s);
                    }
                    out.add(s.substring(i, end + 1));
                    i = end + 1;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j))
                            && "()[]|*+<{/".indexOf(s.charAt(j)) < 0) {
                        ++j;
                    }
                    out.add(s.substring(i, j));
                    i = j;
                }
            }
            return out;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private Node parseChoice() {
            final Node choice = new Node(Node.CHOICE, null);
            choice.children.add(parseSequence());
            while ("|".equals(peek())) {
                ++pos;
                choice.children.add(parseSequence());
            }
            return choice;
        }

        private Node parseSequence() {
            final Node seq = new Node(Node.SEQUENCE, null);
            String t;
            while ((t = peek()) != null && !t.equals("|") && !t.equals(")") && !t.equals("]")) {
                Node item;
                ++pos;
                if (t.equals("(") || t.equals("[")) {
                    item = parseChoice();
                    final String close = t.equals("(") ? ")" : "]";
                    if (!close.equals(peek())) {
                        throw new RuntimeException("Unbalanced JSGF group");
                    }
                    ++pos;
                    if (t.equals("[")) {
                        final Node option = new Node(Node.REPEAT, null);
                        option.children.add(item);
                        item = option;
                    }
                } else if (t.startsWith("<")) {
                    item = new Node(Node.REF, t);
                } else if (t.equals("*") || t.equals("+")) {
                    throw new RuntimeException("JSGF repeat without an item");
                } else {
                    item = new Node(Node.WORD, t);
                    allWords.add(t);
                }
                while ("*".equals(peek()) || "+".equals(peek())) {
                    ++pos;
                    final Node repeat = new Node(Node.REPEAT, null);
                    repeat.children.add(item);
                    item = repeat;
                }
                seq.children.add(item);
            }
            return seq;
        }
    }

    private static class Node {
        static final int WORD = 0;
        static final int REF = 1;
        static final int SEQUENCE = 2;
        static final int CHOICE = 3;
        static final int REPEAT = 4; // *, + and [ ]

        final int kind;
        final String text;
        final List<Node> children = new ArrayList<Node>();

        Node(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }
}
