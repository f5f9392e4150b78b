/*
 * Plain holder with no behaviour, grouping a search's decoder and hypothesis with parallel
 * per-word arrays, a threshold and a word-to-index map.
 */
package org.telrofen;

import java.util.HashMap;

public class SearchState {
	public MatchState decoder = null;
	public String[] words = null;
	public String hypothesis = null;
	public int[] frames = null;
	public int[] starts = null;
	public int[] ends = null;
	public float[] scores = null;
	public String[] labels = null;
	public int[] segments = null;
	public String[] tags = null;
	public float threshold;
	public HashMap<String, Integer> wordIndex;
}
