package org.telrofen;

import java.util.Arrays;

/**
 * 对齐后的匹配状态，供 Aligner 与 Scorer 使用。
 */
public class MatchState {
    /** selPos[src] = 目标词索引（未选中为 -1） */
    public int[] selPos;
    /** 命中数量 */
    public int hit;
    /** 连续命中数量 */
    public int cont;
    /** 跨距 */
    public int dist;
    /** 最大间隔长度 */
    public int maxSpace;
    /** 间隔长度分布统计 */
    public int[] spaces;
    /** 评估序号（调试用） */
    public int seq = 0;

    /**
     * 重置匹配状态。
     * selPos 设为 -1，spaces 清零，计数字段归零。
     */
    public void reset() {
        dist = 0;
        cont = 0;
        hit = 0;
        seq = 0;
        // selPos and spaces must already be allocated, as Aligner.initBuffers does; a null array
        // throws NullPointerException.
        Arrays.fill(selPos, -1);
        Arrays.fill(spaces, 0);
    }

    /**
     * 将另一个状态拷贝到当前状态。
     *
     * @param src 源状态
     */
    public void copyFrom(MatchState src) {
        seq = src.seq;
        hit = src.hit;
        cont = src.cont;
        dist = src.dist;
        maxSpace = src.maxSpace;
        // This copies as many entries as this state holds, so the src arrays must be at least as
        // long or arraycopy throws.
        System.arraycopy(src.selPos, 0, selPos, 0, selPos.length);
        System.arraycopy(src.spaces, 0, spaces, 0, spaces.length);
    }
}
