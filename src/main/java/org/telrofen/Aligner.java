/*
 * Finds, for a sequence of input ids, the choice of one target position per word (or none) that
 * keeps positions strictly increasing and ranks best by hits, then continuous hits, then a shorter
 * span, then a smaller gap distribution. align drives an explicit stack of SearchCursor frames:
 * search pushes a child after a hit or pops back to the parent, and the loop ends when the root
 * pops. curState holds the path being built and is scored by computeMetrics in evaluateCandidate,
 * and any better result is copied into bestState, which getBestState exposes after align.
 * searchCount and bestState.hit together prune branches that cannot win.
 */
package org.telrofen;

import android.util.Log;

import java.util.Arrays;

/**
 * 通过回溯搜索，生成输入序列与目标序列之间的单调对齐。
 *
 * inputIds[] 与 targetIds[] 为已转换为 dict id 的序列。
 * selPos[i] 记录第 i 个输入词在目标序列中的位置，未命中为 -1。
 *
 * 评分指标包括：
 *   hit     命中词数量
 *   cont    连续命中数量
 *   dist    首末命中位置之差
 *   maxSpace  最大间隔长度
 *   spaces[]  间隔长度分布
 *
 * 搜索策略：
 *   1) 逐个对齐输入词，当前层无法继续时回溯；
 *   2) 若无法超过最佳命中数，则提前剪枝。
 *
 */
public class Aligner {

    private MatchState bestState = new MatchState();
    private MatchState curState = new MatchState();
    private int maxGap;
    private int[] targetIds;
    private int[] inputIds;
    private int srcLen, tgtLen;
    /**
     * Number of matched words on the current cursor path. It is incremented when a child frame is
     * pushed and decremented when that hit is undone, so it is the hit count the current prefix
     * already holds.
     */
    private int searchCount = 0;

    public MatchState getBestState() {
        return bestState;
    }

    /**
     * 对齐输入序列与目标序列，构建最优状态。
     *
     * @param input_ids 输入词 id
     * @param target_ids 目标词 id
     * @param max_gap 最大间隔
     */
    public void align(int[] input_ids, int[] target_ids, int max_gap) {
        inputIds = input_ids;
        targetIds = target_ids;

        initBuffers(input_ids.length, target_ids.length, max_gap);
        resetSearch();

        // 回溯栈 [column,row]
        SearchCursor cursor = new SearchCursor();

        // Each search call runs until it pushes a child or pops to a parent, and the root's parent
        // is null. Trace: input [5,7] and target [5,9,7]: the root hits 5 at 0 and pushes a child
        // that finds 7 at 2, so bestState gets selPos [0,2] with hit 2. Later branches that skip 5
        // reach at most 1 hit and do not replace it.
        while (cursor != null) {
            cursor = search(cursor);
        }
    }

    /**
     * One stack frame per depth. A frame covers the input words from idx onward until it pushes a
     * child, and pos walks forward through the target. open is false exactly while the child
     * pushed from the hit at pos is being explored.
     */
    private static class SearchCursor {
        // 父节点 [column,row]
        private SearchCursor parent = null;
        // 本层是否可继续向后搜索
        private boolean open = true;
        // 当前输入词下标
        private int idx = 0;
        // 本层在目标中的搜索位置
        private int pos = 0;
        // 重新进入时的起始位置（回滚点）
        private int startPos = 0;

        /**
         * 回溯到当前层的起始位置。
         */
        private void rewind() {
            // A closed frame is resuming after its child popped, so pos must stay on the hit being
            // undone. Only an open frame restarts from startPos, the position just past the
            // parent's hit.
            if (open) {
                pos = startPos;
            }
        }

        private boolean isOpen() {
            return open;
        }
    }

    /**
     * 初始化缓冲区。
     *
     * @param input_length 输入长度
     * @param target_length 目标长度
     * @param max_gap 最大间隔
     */
    private void initBuffers(int input_length, int target_length, int max_gap) {
        srcLen = input_length;
        tgtLen = target_length;
        maxGap = max_gap;

        bestState.selPos = new int[srcLen];
        bestState.spaces = new int[max_gap];

        curState.selPos = new int[srcLen];
        curState.spaces = new int[max_gap];
    }

    /**
     * 清空搜索状态，为下一次对齐做准备。
     */
    private void resetSearch() {
        searchCount = 0;

        bestState.reset();
        curState.reset();
    }

    /**
     * 顺序搜索。
     *
     * @param cursor 当前栈顶
     * @return 下一个待处理的节点（子节点或父节点），搜索结束时为 null
     */
    private SearchCursor search(SearchCursor cursor) {
        // For each input word from idx, scans target positions for matches and pushes a child for
        // each hit that is not on the last word. If no child is pushed, the word is skipped and
        // idx advances. Once idx passes the last word, the selection is evaluated and the frame
        // pops.
        while (cursor.idx < srcLen) {
            cursor.rewind();

            // 在目标序列中顺序搜索当前输入词
            while (cursor.pos < tgtLen) {
                if (cursor.isOpen()) {
                    // 剩余目标词不足以超过最佳命中数时剪枝
                    if (bestState.hit > (searchCount + (tgtLen - cursor.pos))) {
                        // Even if every remaining target position gave a hit, this path could
                        // reach at most searchCount + (tgtLen - pos). For example, best hit 4,
                        // searchCount 1, tgtLen 5 and pos 3 give 4 > 3, so the scan stops.
                        break;
                    }

                    // 从 pos 起查找下一个匹配位置
                    cursor.pos = ArrayUtils.indexOf(targetIds, cursor.pos, inputIds[cursor.idx]);

                    // 未命中：记录 -1，并结束本层扫描
                    if (cursor.pos <= -1) {
                        // An indexOf result of -1 or below is a miss. The word gets -1, and
                        // because the search moved forward from pos, no later position remains to
                        // try.
                        curState.selPos[cursor.idx] = -1;
                        break; // 顺序扫描，无需继续
                    }

                    // 记录匹配位置
                    curState.selPos[cursor.idx] = cursor.pos;

                    // 命中：推进到下一个输入词
                    if ((cursor.idx + 1) != srcLen) {
                        // The new frame, named parent here but pushed as the child, starts at the
                        // next input word and may only use positions after this hit, which keeps
                        // selPos strictly increasing.
                        SearchCursor parent = new SearchCursor();

                        parent.idx = cursor.idx + 1;
                        parent.pos = cursor.pos + 1;
                        parent.startPos = parent.pos;
                        parent.parent = cursor;

                        cursor.open = false;
                        searchCount++;

                        // 返回子节点
                        return parent;
                    } else {
                        // 达到词尾：评估候选
                        evaluateCandidate();
                    }
                } else {
                    // 回溯：重置当前位置及其后续仍被占用的位置
                    Arrays.fill(curState.selPos, cursor.idx, srcLen, -1);
                    // The fill before this line clears idx to the end, erasing what child frames
                    // selected. Reopening and decrementing searchCount restore the state before
                    // this hit, and the scan continues at pos + 1 for a later occurrence.
                    cursor.open = true;
                    searchCount--;
                }

                // 继续试探下一对齐
                cursor.pos++;
            }

            // 跳过当前输入词也无法超过最佳命中数时回溯到父节点
            if (bestState.hit > (searchCount + (srcLen - cursor.idx))) {
                // Skipping this word leaves at most srcLen - idx more hits on top of searchCount.
                // If that cannot exceed the best, the frame pops; for example, best hit 2,
                // searchCount 0, srcLen 2 and idx 1 give 2 > 1.
                return cursor.parent;
            }

            // 跳过当前输入词，继续对齐下一个
            cursor.idx++;
        }
        // 所有输入词处理完毕：评估当前候选并回溯
        evaluateCandidate();
        return cursor.parent; // 回溯到父节点
    }
    
    /**
     * 格式化输出当前匹配状态（调试用）。
     *
     * @param s 匹配状态
     * @param title 输出标题
     */
    private void logState(MatchState s, String title) {
    	StringBuilder sb = new StringBuilder(256);
    	
    	sb.append(title + String.format(":[%05d,%02d]", s.seq, searchCount));
    	
        int[] tarIdxs = targetIds;
    	
    	for (int i = 0; i < tgtLen; i++) {
    		int idx = ArrayUtils.indexOf(s.selPos, 0, i);
    		
    		if (idx > -1) {
        		// 选中字符加括号
    			sb.append('(');
    			sb.append(tarIdxs[i]);
    			sb.append(')');
    		} else {
        		// 非选中字符加空格
    			sb.append(' ');
    			sb.append(tarIdxs[i]);
    			sb.append(' ');
    		}
    	}
    	
    	sb.append(String.format("\thit=%d,dist=%d,cont=%d,maxspace=%d:", s.hit, s.dist, s.cont, s.maxSpace));
    	
    	for (int i = 0; i < s.maxSpace; i++) {
    		sb.append(s.spaces[i]);
    		sb.append(' ');
    	}
    	
    	
    	if (sb.charAt(sb.length() - 1) == ' ') {
    		sb.setLength(sb.length() - 1);
    	}
    	
    	sb.append("\r\n");
    	
    	Log.e("TelroFen", sb.toString());
    }

    /**
     * 如果候选更优，则更新最佳状态。
     *
     * @param best 当前候选是否更优
     * @return best
     */
    private boolean keepState(boolean best) {
        if (best) {
            bestState.copyFrom(curState);
        }

        return best;
    }

    /**
     * 比较候选与最佳状态并决定是否替换。
     *
     * 比较顺序：
     *   1) 命中词数量
     *   2) 连续命中数量
     *   3) 跨距
     *   4) 间隔长度分布（spaces[]，限于较小的最大间隔范围）
     *
     * 只要出现不同的比较结果就立即返回。
     *
     * @return 候选是否更优并已保存
     */
    private boolean evaluateCandidate() {
        // 计算候选复合指标
        computeMetrics(curState);
        curState.seq++;

        // 命中词数量
        if (curState.hit > bestState.hit) {
            return keepState(true);
        } else if (curState.hit < bestState.hit) {
            return keepState(false);
        }

        // 连续命中数量多者更优
        if (curState.cont > bestState.cont) {
            return keepState(true);
        } else if (curState.cont < bestState.cont) {
            return keepState(false);
        }

        // 更短跨距更优
        if (curState.dist < bestState.dist) {
            return keepState(true);
        } else if (curState.dist > bestState.dist) {
            return keepState(false);
        }

        // 跨距相同，比较间隔长度分布
        MatchState minState = bestState.maxSpace > curState.maxSpace ? curState : bestState;
        int[] curIdxs = curState.spaces;
        int[] minIdxs = bestState.spaces;

        // 逐项比较间隔分布，较小者更优
        for (int i = 0; i < minState.maxSpace; i++) {
            if (curIdxs[i] < minIdxs[i]) {
                return keepState(true);
            } else if (curIdxs[i] > minIdxs[i]) {
                return keepState(false);
            }
        }

        // When all compared entries tie, the candidate wins only with a strictly smaller maxSpace.
        // On a full tie the earlier best is kept, so the first-found selection wins.
        if (bestState.maxSpace <= curState.maxSpace) {
            return keepState(false);
        }

        return keepState(true);
    }

    /**
     * 计算候选状态的指标（hit/cont/dist/maxSpace/spaces）。
     * 仅对非负位置评估。
     *
     * @param s 匹配状态
     */
    private void computeMetrics(MatchState s) {
        int[] selIdxs = s.selPos;
        int val, curPos = 0, nextPos, leftGap;

        s.maxSpace = 0;
        Arrays.fill(s.spaces, 0);
        s.hit = 0;
        s.cont = 0;
        s.dist = 0;

        for (int k = 0; k < srcLen; k++) {
            if (selIdxs[k] > -1) {
                s.hit++;
            }
        }

        if (s.hit == 0) {
            return; // 未命中：所有计数均为 0
        }

        // 计算间隔分布与最大间隔
        for (int k = 0; k < srcLen; k++) {
            val = selIdxs[k];

            if (val >= 0) {
                // A gap is the number of target positions skipped since the previous hit, or since
                // position 0 for the first. For example, selPos [1,4] gives gaps 1 and 4 - 2 = 2,
                // so maxSpace is 2.
                if (val > curPos) {
                    leftGap = val - curPos;

                    // 让间隔受 maxGap 上限约束以便建桶
                    if (leftGap > maxGap) {
                        // MatchEngine passes the target length as maxGap, and no gap can reach it
                        // because positions stop at tgtLen - 1, so the cap has no effect there.
                        leftGap = maxGap;
                    }

                    // 保留最大间隔
                    if (leftGap > s.maxSpace) {
                        s.maxSpace = leftGap;
                    }

                    // 累计到间隔分布
                    ArrayUtils.addToPrefix(s.spaces, leftGap, 1);
                }

                curPos = val + 1;
            }
        }

        // 统计连续命中数量
        for (int i = 0; i < srcLen; i++) {
            val = selIdxs[i];
            if (val < 0) {
                continue;
            }

            // A hit counts as continuous when its next neighbour's position equals its previous
            // neighbour's plus 2. -1 stands in before the first word, and tgtLen stands in after
            // the last word or when the next position is below 1. For example, selPos [0,1,2]
            // in a target of 3 gives cont 3.
            curPos = tgtLen;
            leftGap = -1;

            if (i > 0) {
                leftGap = s.selPos[i - 1];
            }

            if (i < (srcLen - 1)) {
                curPos = s.selPos[i + 1];
            }

            // 若下一项未命中，则按末尾处理
            if (curPos < 1) {
                curPos = tgtLen;
            }

            if (curPos == (leftGap + 2)) {
                s.cont++; // 连续命中
            }
        }

        curPos = 0;
        nextPos = 0;

        // 计算首末命中位置的跨距（dist）
        for (int i = 0; i < srcLen; i++) {
            // dist is the last hit's position minus the first's: selPos [1,-1,4] gives 3, and a
            // single hit gives 0.
            if (selIdxs[i] > -1) {
                curPos = selIdxs[i];
                break;
            }
        }

        for (int i = srcLen - 1; i > -1; i--) {
            if (selIdxs[i] > -1) {
                nextPos = selIdxs[i];
                break;
            }
        }

        s.dist = nextPos - curPos;
    }
}
