package org.telrofen;

import java.util.ArrayList;

public interface GrammarSpec {
	public static class JsgfGrammar {
		/**
		 * A null entry ends a word: its phonemes become rule <stN>, each repeating zero or more
		 * times, and words of under three phonemes get <nz> on both sides, e.g. ["p","q",null]
		 * gives <st0>=(<nz>(p)*(q)*<nz>);.
		 */
		public static String buildJsgf(ArrayList<String> grams) {
			final StringBuilder sb = new StringBuilder(2048);
			sb.append("#JSGF V1.0;\r\ngrammar allwords;\r\n");
			// write noise words
			sb.append("\r\n<nz>=a|en|e;");
			final StringBuilder gram = new StringBuilder(64);
			int phonemes = 0;
			int mulCount = 0; // avoid build single <nz> tag
			// build each state
			for (String ph : grams) {
				if (ph != null) {
					if (mulCount == 0) {
						gram.setLength(0);
					}
					gram.append('(').append(ph).append(")*");
					++mulCount;
				} else if (mulCount != 0) { // end word end
					sb.append("\r\n<st").append(phonemes).append(">=(");
					if (mulCount < 3) { // add noise prefix tag
						sb.append("<nz>");
					}
					sb.append(gram);
					if (mulCount < 3) { // add noise suffix tag
						sb.append("<nz>");
					}
					sb.append(");");
					mulCount = 0;
					++phonemes;
				}
			}
			// build the last state if the list did not end with a separator
			if (mulCount > 0) {
				sb.append("\r\n<st").append(phonemes).append(">=(");
				if (mulCount < 3) {
					sb.append("<nz>");
				}
				sb.append(gram);
				if (mulCount < 3) {
					sb.append("<nz>");
				}
				sb.append(");");
				++phonemes;
			}
			// combine each state
			sb.append("\r\npublic <allwords>=");
			int k = 0;
			while (k < phonemes) {
				sb.append("(<st").append(k).append(">)|");
				++k;
			}
			// Replaces the trailing '|' left by the loop.
			sb.setCharAt(sb.length() - 1, ';');
			return sb.toString();
		}

		public static boolean writeJsgf(ArrayList<String> grams, String path) {
			final String jsgf = buildJsgf(grams);
			return AsrUtils.writeFile(path, jsgf);
		}
	}
}
