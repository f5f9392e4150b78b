/*
 * A drawable element of a Scene, with its drawing, its depth for draw order and its own transform.
 */
package org.selnorex.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Scene中的Layer
 */
public interface Layer {
    public void draw(Canvas canvas, Scene scene);

    // 深度
    public int getZOrder();

    Matrix getMatrix();
}
