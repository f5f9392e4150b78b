/*
 * Turns a MatchState into per-word scores, a total and per-name averages. score runs scoreGaps
 * first because averageSelected reads the scores array it fills, and the getters return the arrays
 * from the latest call.
 */
package org.telrofen;

import java.util.Arrays;

/**
 * 根据 MatchState 计算匹配分数。
 *
 * 命中词基础分为 92，并按其左右空档扣分；未命中词记 40 分。
 * 平均分超过 60 时，再加上与跨距和当前时间相关的加分项。
 */
public class Scorer {

	private static final int MAX_BASE_SCORE = 96;
	private static final int MID_BASE_SCORE = 55;
	private static final int HIGH_BASE_SCORE = 75;
	private static final int MATCH_BASE_SCORE = 92;
	private static final int UNMATCHED_SCORE = MID_BASE_SCORE - 15;
	private static final float PENALTY_1_0 = -8.5f;
	private static final float PENALTY_1_1 = -17.0f;
	private static final float PENALTY_STEP = -2.5f;
	private static final int TIME_MODULUS = 4;

	private float scores[];
	private float total;
	private int indexes[];
	
    /**
     * 计算匹配得分并生成输出。
     *
     * @param state 匹配状态
     * @param ref_length 参考串长度
     * @param name_lens 各名称对应的结束下标
     */
    public void score(MatchState state, int ref_length, int name_lens[]) {
        scoreGaps(state, ref_length);
        averageSelected(name_lens);
    }

	/**
	 * 获取每个输入词的得分数组。
	 *
	 * @return 逐词得分（未命中为 40）
	 */
	public float[] getScores() {
		return scores;
	}

	public float getTotalScore() {
		return total;
	}

	public int[] getIndexes() {
		return indexes;
	}

    /**
     * 计算与跨距和当前时间相关的加分项。
     *
     * @param span 跨距
     * @param score 参考串长度
     * @return 加分项
     */
    private static float computeWeight(int span, int score) {
    	// ratio is span over reference length, and the clock factor (ms % 4 + 1) / 4 scales the
    	// result by 0.25 to 1.0. For example, span 1 and length 6 give (0.33 + 4) times that
    	// factor, about 1.08 to 4.33.
    	float ratio = (float)span / score;
    	
        return ((ratio * 2) + 4.0F) * (System.currentTimeMillis() % TIME_MODULUS + 1) / TIME_MODULUS;
    }

    /**
     * 按间隔计算每个输入词的匹配分数。
     *
     * @param state 匹配结果
     * @param ref_length 参考串长度
     */
    private void scoreGaps(MatchState state, int ref_length) {
        int val, next_idx, cur_idx = -1;
        int left_space, right_space;
        float value;
        int[] selIdxs = state.selPos;

        scores = new float[selIdxs.length];
        Arrays.fill(scores, 0f);

        total = 0f;

        for (int i = 0; i < scores.length; i++) {
            val = selIdxs[i];
            
        	if (val >= 0) {
                // 已对齐位置
                value = MATCH_BASE_SCORE;

                // 统计空档
                left_space = selIdxs[i] - cur_idx - 1;  // 前方空档
                // Spaces count the empty target positions on each side: left back to the previous
                // hit (cur_idx, -1 before the first), right up to the entry found here or to
                // ref_length. For example, with selPos [2,3] and ref 6, word 0 has spaces 2 and 0
                // and word 1 has 0 and 2, so each scores 92 - 12.75 = 79.25.
                next_idx = ArrayUtils.indexOfDifferent(selIdxs, i + 1, -1);
                right_space = next_idx > -1 ? selIdxs[next_idx] : ref_length;
                right_space -= selIdxs[i] + 1; // 当前位置右侧空档

                // 根据前后空档扣分
                if (right_space > left_space) {
                    // penaltyFor expects the larger space first, so the arguments are ordered
                    // here.
                    value += penaltyFor(right_space, left_space);
                } else {
                    value += penaltyFor(left_space, right_space);
                }

                cur_idx = val;
            } else {
                // 未对齐：固定 40 分
                value = UNMATCHED_SCORE;
            }

            scores[i] = value;
            total += value;
        }

        // An empty selPos makes this 0 / 0, which is NaN and fails the test below.
        total /= scores.length;

        if (total > 60.0F) {
            total += computeWeight(state.dist, ref_length);
        }
    }

    /**
     * 统计每个名称覆盖区间的平均得分。
     *
     * @param selIdxs 各名称对应的结束下标
     */
    private void averageSelected(int[] selIdxs) {
        // The array holds cumulative end indexes into scores, and each name averages scores from
        // the previous end up to its own end, truncated to int. A name with no words gets -1; for
        // example, ends [2,3] over scores [92, 79.25, 40] give [85, 40].
        int length = selIdxs.length;
        int idx = 0, count;
        double sum;

		indexes = new int[selIdxs.length];

        for (int i = 0; i < length; i++) {
            sum = 0f;
            count = 0;

            while (idx < selIdxs[i]) {
                sum += scores[idx++];
                count++;
            }

            // 若当前索引无词，设置为 -1
            if (count > 0) {
                sum /= count;
            } else {
                sum = -1d;
            }

            indexes[i] = (int)sum;
        }
    }

    /**
     * 计算左右空档对应的扣分。
     *
     * @param left 较大的空档
     * @param right 较小的空档
     * @return 扣分值
     */
    private static float penaltyFor(int left, int right) {
        if (left == 0) {
            return 0f;
        }
        
        if (left == 1) {
            if (right == 0) {
                return PENALTY_1_0;
            }
            if (right == 1) {
                return PENALTY_1_1;
            }
        }
        if (left == 2) {
            if (right == 0) {
                return -12.75f;
            }
            if (right == 1) {
                return -19.5f;
            }
            if (right == 2) {
                return -22.0f;
            }
        }
        if (left == 3) {
            if (right == 0) {
                return -17.0f;
            }
            if (right == 1) {
                return -22.0f;
            }
            if (right == 2) {
                return -24.5f;
            }
            if (right == 3) {
                return -27.0f;
            }
        }
        
        // Callers pass the larger space first, so only a larger space of 4 or more gets here. The
        // sum minus 3 is capped at 8: (4,0) gives -19.5, and any sum of 11 or more gives -37.
        left += right - 3;
        left = left > 8 ? 8 : left;
        
        return -17f + (PENALTY_STEP * left); // 每个空档再减 PENALTY_STEP
    }
}
