/*
 * Animator evaluator that moves a PointF along a quadratic Bezier curve from start to end, pulled
 * toward the fixed control point. Every call overwrites and returns the same tempPoint, so callers
 * must copy any result they keep.
 */
package com.telnevia.b2s.util;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierEvaluator implements TypeEvaluator {

    PointF controlPoint;
    PointF tempPoint = new PointF();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {

        PointF startPoint = (PointF) startValue;
        PointF endPoint = (PointF) endValue;
        return this.evaluatePoint(fraction, startPoint, endPoint);
    }

    public BezierEvaluator(PointF controlPoint) {
        this.controlPoint = controlPoint;
    }

    public PointF evaluatePoint(float time, PointF startPoint, PointF endPoint) {
        // End goes in as p1 and control as p2. At t = 0.5 the result is 0.25 start + 0.5 control +
        // 0.25 end.
        return computeCurve(startPoint, endPoint, controlPoint, time);
    }

    /**
     * use the function
     *          x = (1−t)2p0 + 2t(1−t)p2 + t2p1
     *          y = (1−t)2q0 + 2t(1−t)q2 + t2q1
     **/
    private PointF computeCurve(PointF p0, PointF p1, PointF p2, float t) {
        tempPoint.x = (1 - t) * (1 - t) * p0.x + 2 * t * (1 - t) * p2.x + t * t * p1.x;
        tempPoint.y = (1 - t) * (1 - t) * p0.y + 2 * t * (1 - t) * p2.y + t * t * p1.y;
        return tempPoint;
    }
}
