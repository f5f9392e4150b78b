/*
 * Outcome of one decoding run: status code, text, score and word data.
 */
package org.telrofen;

public class DecodeResult {
	public int status = 0;
	public int frameCount = 0;
	public String text = null;
	public float score = 0;
	public String[] words = null;
	public int[] wordIds = null;
}
