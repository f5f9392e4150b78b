/*
 * A View that animates 30 Spark lines sharing one Paint. It builds them whenever its size changes.
 * Each onDraw moves every spark one step and posts another invalidate 3 ms later, so it keeps
 * redrawing for as long as it is drawn.
 */
package com.telnevia.b2s.view.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telnevia.b2s.R;

public class SparkView extends View {

	private static final int SPARK_COUNT = 30;
	private static final int FRAME_DELAY_MS = 3;
	private Spark[] sparks;
	private Runnable redrawer = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};

	public SparkView(Context context) {
		super(context);
	}

	public SparkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SparkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilding only on a real size change keeps the sparks' positions when a layout pass
		// does not change the size.
		if (w != oldw || h != oldh) {
			initSparks(w, h);
		}
	}

	private void initSparks(int width, int height) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getResources().getColor(R.color.blue_767c93));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);

		this.sparks = new Spark[SPARK_COUNT];
		for (int i = 0; i < SPARK_COUNT; i++) {
			this.sparks[i] = Spark.create(width, height, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Relies on onSizeChanged having filled sparks before the first draw.
		for (Spark spark : this.sparks) {
			spark.draw(canvas);
		}
		// Posting from each onDraw is what keeps the loop running; getHandler returns null while
		// the view is detached.
		getHandler().postDelayed(redrawer, FRAME_DELAY_MS);
	}
}
