/*
 * Turns candidate transcripts into dictionary ids and scores how well a decoded text matches them.
 * alignAll or alignOne must run first: they tokenize candidates through TranscriptTokenizer, store
 * each candidate's token ids and offsets, and keep the tokenizer's word index in dictMap.
 * scoreText then maps the decoded text to ids with that dictMap, aligns each candidate with
 * Aligner and scores it with Scorer. fillResult copies the highest-scoring candidate, or the
 * default one, into a DecodeResult.
 */
package org.telrofen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 对齐引擎负责将解码结果与目标对齐，并计算最终得分。
 *
 * 核心流程：
 *   1) 对候选分词并建立词典 ID 数组；
 *   2) 逐个输入词顺序匹配并记录位置；
 *   3) 统计命中/连续命中/跨距/间隔指标；
 *   4) 根据指标评分并回填结果索引。
 *
 */
public class MatchEngine {

    /**
     * One expected transcript. orgIdxs are its token ids and serve as the Aligner input; nameLens
     * are the token offsets that Scorer treats as per-name end indexes. score and selIdxs are
     * filled by scoreCandidate with the total and the per-name averaged scores.
     */
    public static class Candidate {
        public int startPos;
        private int[] nameLens;
        private int[] orgIdxs;
        private float score;
        public String[] orgWords;
        public String[] words;
        private int[] selIdxs;

		public Candidate(String[] words, String[] orgWords) {
			this.words = words;
			this.orgWords = orgWords;
        }
		
		public void clear() {
			this.startPos = 0;
			this.words = null;
			this.orgWords = null;
            this.orgIdxs = null;
            this.nameLens = null;
            this.words = null;
            this.selIdxs = null;
            this.score = 0f;
		}
    }

	private Candidate defaultCandidate = new Candidate(null, null);
	private ArrayList<Candidate> candidates = new ArrayList<Candidate>();
    private HashMap<String, Integer> dictMap;
    public StringBuilder debugLog = null;
    public boolean stopOnError = true;


	/**
	 * Enabling keeps an existing buffer, and disabling drops it. Every log call is guarded by a
	 * null check because appendLog writes to debugLog directly.
	 */
	public void setDebug(boolean enabled) {
        if (enabled) {
            if (debugLog == null) {
                debugLog = new StringBuilder(1024);
            }
        } else {
            debugLog = null;
        }
	}

	public String getDebugLog() {
		return debugLog != null ? debugLog.toString() : null;
	}

    private void logStrings(String name, String[] strs) {
        appendLog(name, Arrays.toString(strs));
    }

    private void logInts(String name, int[] ints) {
        appendLog(name, Arrays.toString(ints));
    }

    private void logFloats(String name, float[] floats) {
        appendLog(name, Arrays.toString(floats));
    }

    private void appendLog(String name, String value) {
        debugLog.append(name);
        debugLog.append(value);
        debugLog.append('\n');
    }

	public void reset() {
        dictMap = null;
        defaultCandidate.clear();
		candidates.clear();
	}

	/**
	 * Clears earlier state, keeps the given candidates for scoring, and tokenizes them in order
	 * with a single tokenizer. On a tokenize failure with stopOnError set it returns null, and
	 * later candidates stay untokenized.
	 */
	public ArrayList<String> alignAll(ArrayList<Candidate> allCans, CoreWrapper decoder) {
    	reset();
		candidates.addAll(allCans);

        if (debugLog != null) {
        	debugLog.setLength(0);
            appendLog("multi items=", String.valueOf(allCans.size()));
        }

        TranscriptTokenizer tokenizer = new TranscriptTokenizer(dictMap, decoder);

		for (Candidate cand : allCans) {
	        if (!tokenizer.tokenize(cand.words, cand.orgWords)) {
                if (debugLog != null) {
                    logStrings("errWords=", tokenizer.getUnknownWords());
                }
	            
	            if (stopOnError) {
	                return null;
	            }
	        }
	        
			// A null entry is appended to the tokenizer's token list after each candidate's
			// tokens.
			tokenizer.getTokens().add(null);

	        if (debugLog != null) {
	            logInts("nameLens=", cand.nameLens);
	            logInts("orgIdxs=", cand.orgIdxs);
	        }
	        
	        cand.orgIdxs = tokenizer.getTokenIds();
	        cand.nameLens = tokenizer.getTokenOffsets();
	        
	        tokenizer.clear();
		}
        
        // The word index is read once after the loop, so scoreText maps text with the index as it
        // stands after all candidates.
        dictMap = tokenizer.getWordIndex();
        ArrayList<String> tokens = tokenizer.getTokens();
        
        if (debugLog != null) {
            appendLog("dicMap=", dictMap.toString());
            appendLog("fullWords=", tokens.toString());
        }

        return tokens;
	}
	
    /**
     * 对单个候选分词并建立词典索引。
     *
     * @param curCandidate 待对齐的候选
     *
     * @param decoder Core 包装（转写函数）
     *
     * @return 分词结果；出错且 stopOnError 时为 null
     */
    public ArrayList<String> alignOne(Candidate curCandidate, CoreWrapper decoder) {
    	// The same flow for a single candidate, stored in defaultCandidate. reset empties
    	// candidates, so scoreText and fillResult then use defaultCandidate.
    	reset();
		
		defaultCandidate.words = curCandidate.words;
		defaultCandidate.orgWords = curCandidate.orgWords;

        if (debugLog != null) {
        	debugLog.setLength(0);
            logStrings("nameTxts=", curCandidate.words);
            logStrings("orgWords=", curCandidate.orgWords);
        }

        TranscriptTokenizer tokenizer = new TranscriptTokenizer(dictMap, decoder);

        if (!tokenizer.tokenize(curCandidate.words, curCandidate.orgWords)) {
            if (debugLog != null) {
                logStrings("errWords=", tokenizer.getUnknownWords());
            }
            
            if (stopOnError) {
                return null;
            }
        }

        dictMap = tokenizer.getWordIndex();
        defaultCandidate.orgIdxs = tokenizer.getTokenIds();
        defaultCandidate.nameLens = tokenizer.getTokenOffsets();

        ArrayList<String> tokens = tokenizer.getTokens();

        if (debugLog != null) {
            logInts("nameLens=", defaultCandidate.nameLens);
            logInts("orgIdxs=", defaultCandidate.orgIdxs);
            appendLog("dicMap=", dictMap.toString());
            appendLog("fullWords=", tokens.toString());
        }
        
        return tokens;
    }
    
    public float getBestScore() {
		return defaultCandidate.score;
	}
    
    public String[] getBestWords() {
		return defaultCandidate.words;
	}

	/**
	 * Picks the candidate with the highest score, and without candidates uses defaultCandidate.
	 * max starts at 0, so the first candidate stays chosen when no score is positive, and ties
	 * keep the earlier candidate.
	 */
	public int fillResult(DecodeResult result) {
		Candidate best = defaultCandidate;
		
		if (candidates != null && candidates.size() > 0) {
			best = candidates.get(0);
			
			double max = 0;

			for (Candidate item : candidates) {
				if (item.score > max) {
					max = item.score;
					best = item;
				}
			}
		}
		
		result.frameCount = best.startPos;
        result.score = best.score;
        result.words = best.words;
                
        // An unscored candidate gets a zero-filled array of its word count, so wordIds is non-null
        // whenever words is.
        if (best.selIdxs == null && best.words != null) {
                best.selIdxs = new int[best.words.length];
        }
        result.wordIds = best.selIdxs;
        
        result.text = getDebugLog();

        return best.startPos;
	}
    
    /**
     * 评分并匹配结果
     *
     * @param text 解码文本
     */
	public void scoreText(String text) {
		// Needs dictMap from alignAll or alignOne, and words of text not found in it become -1 in
		// resIdxs.
		TextIndexer indexer = new TextIndexer();

		indexer.build(dictMap, text);

        int[] resIdxs = indexer.getIds();

        if (debugLog != null) {
            appendLog("score beg=", "" + System.currentTimeMillis());
            appendLog("resTxt=", text);
        }

        if (candidates != null && candidates.size() != 0) {
			for (Candidate cand : candidates) {
				scoreCandidate(resIdxs, cand);
			}
		} else {
			scoreCandidate(resIdxs, defaultCandidate);
		}
	}
	
	public void scoreCandidate(int[] resIdxs, Candidate candidate) {
		Aligner aligner = new Aligner();
        
        // The candidate's ids are the input and the decoded ids the target. The gap cap is the
        // target length, and Scorer gets the same length as its reference length.
        aligner.align(candidate.orgIdxs, resIdxs, resIdxs.length);
        
        MatchState result = aligner.getBestState();
        Scorer scorer = new Scorer();
        
        scorer.score(result, resIdxs.length, candidate.nameLens);
        
        float[] scoreList = scorer.getScores();

        candidate.score = scorer.getTotalScore();
        candidate.selIdxs = scorer.getIndexes();

        if (debugLog != null) {
            appendLog("score end=", "" + System.currentTimeMillis());
            logInts("resIdxs=", resIdxs);
            appendLog("match=", "hit:" + result.hit + ",cont:" + result.cont + ",dist:" + result.dist + ",space:" + result.maxSpace + ",seq:" + result.seq);
            logInts("selPos=", result.selPos);
            logInts("spaces=", result.spaces);
            logFloats("orgScore=", scoreList);
            logInts("nameScores=", candidate.selIdxs);
            appendLog("sumScore=", String.format("%1.4f", candidate.score));
        }
	}
}
