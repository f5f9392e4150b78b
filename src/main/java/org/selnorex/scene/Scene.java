/*
 * A scene keeps a current matrix with a save/restore stack, a list of layers and a property map.
 * drawLayers sorts layers by z-order and draws each one inside a canvas save/restore after
 * applying that layer's matrix. It does not apply Scene.matrix itself; layers receive the scene
 * and may read it. Flags and properties share one map.
 */
package org.selnorex.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Scene {

	public Object tag;
	
	public float zoom = 1;

	public Matrix matrix = new Matrix();
	/**
	 * Matrices above saveCount are kept and reused by later saves, so saving does not allocate
	 * again.
	 */
	private ArrayList<Matrix> matrixStack = new ArrayList<Matrix>();
	private int saveCount = 0;

	private ArrayList<Layer> layers = new ArrayList<Layer>();

	private HashMap<String, Object> properties = new HashMap<String, Object>();

	public int save() {
		Matrix m;
		if (matrixStack.size() > saveCount)
			m = matrixStack.get(saveCount);
		else {
			m = new Matrix();
			matrixStack.add(m);
		}
		m.set(matrix);
		// Returns the count before the save, so the first save returns 0 and restoreToCount(0)
		// undoes it.
		return saveCount++;
	}

	public int restore() {
		if (saveCount > 0) {
			saveCount--;
			matrix.set(matrixStack.get(saveCount));
		}
		return saveCount;
	}

	public int restoreToCount(int count) {
		// A negative count is ignored; a count at or above saveCount leaves things unchanged.
		if (count < 0) { return saveCount; }

		if (count < saveCount) {
			matrix.set(matrixStack.get(count));
			saveCount = count;
		}
		return saveCount;
	}

	public void translate(float dx, float dy) {
		// Pre-concatenation applies the new step before the existing transform, as Canvas does.
		matrix.preTranslate(dx, dy);
	}

	public void scale(float sx, float sy) {
		matrix.preScale(sx, sy);
	}

	public void rotate(float degrees) {
		matrix.preRotate(degrees);
	}

	public void clearLayers() {
		layers.clear();
	}

	public void addLayer(Layer node) {
		layers.add(node);
	}

	public void drawLayers(Canvas canvas) {
		if (layers.size() == 0) { return; }
		// The sort is stable and in place: lower z-order is drawn first, and equal values keep
		// their insertion order.
		Collections.sort(layers, new Comparator<Layer>() {
			@Override
			public int compare(Layer o1, Layer o2) {
				return compareByZOrder(o1, o2);
			}

			public int compareByZOrder(Layer o1, Layer o2) {
				return o1.getZOrder() - o2.getZOrder();
			}
		});
		for (Layer node : layers) {
			// Each layer's matrix is undone after it draws, so transforms do not pile up.
			int cnt = canvas.save();
			canvas.concat(node.getMatrix());
			node.draw(canvas, this);
			canvas.restoreToCount(cnt);
		}
	}

	public void setFlag(String flag, boolean value) {
		if (value) {
			// A flag is stored under its own name, so a property with the same name also makes
			// hasFlag true.
			properties.put(flag, flag);
		} else {
			properties.remove(flag);
		}
	}

	public boolean hasFlag(String flag) {
		return properties.containsKey(flag);
	}

	public void setProperty(String p, Object v) {
		// Storing null removes the key, so getProperty never gives back a stored null.
		if (v == null)
			properties.remove(p);
		else
			properties.put(p, v);
	}

	public Object getProperty(String p) {
		return properties.get(p);
	}

	public void clearProperties() {
		properties.clear();
	}
}
