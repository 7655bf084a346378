/*
 * Shows a drawable through two matrices, which applyMatrix combines into the image matrix.
 * baseMatrix scales the whole picture into the view, keeping its aspect ratio and centring it.
 * suppMatrix holds the user's zoom and pan. The gesture detectors feed zoomBy, which clamps the
 * zoom to between 1x and 3x, and onScroll, which pans only when zoomed. A new picture or a new
 * view size rebuilds baseMatrix, and a new picture also clears the zoom.
 */
package com.drarivel.picture.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its whole picture and zooms it: a pinch zooms between 1x and 3x, a
 * double tap zooms to 2x and back, and a drag moves a zoomed picture.
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	private static final float ZOOM_DURATION = 200f;

	/** fits the picture into the view */
	private final Matrix baseMatrix = new Matrix();
	/** the user's zoom and move on top of it */
	private final Matrix suppMatrix = new Matrix();
	/**
	 * Reused to combine baseMatrix and then suppMatrix, so no matrix is allocated on each update.
	 */
	private final Matrix drawMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the MATRIX scale type, the image matrix set by applyMatrix would not be used.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector see the scroll and the taps that
				// follow it.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) {
					// Scroll distances are the old position minus the new, so they are negated to
					// move the picture with the finger.
					suppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				onSingleTap();
				return true;
			}
		});
	}

	/** 1 shows the whole picture; more is zoomed in. */
	public float getScale() {
		// Only uniform scales, translations and resets reach suppMatrix, so its x scale is the
		// zoom level.
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** What a single tap does; nothing here. */
	protected void onSingleTap() {
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may get here before the matrices exist
		if (suppMatrix != null) {
			suppMatrix.reset();
			updateBaseMatrix();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		suppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// zoomed in, the pager around the picture must leave the moves to it
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always true, so this view keeps every event of a gesture it receives.
		return true;
	}

	private void updateBaseMatrix() {
		Drawable drawable = getDrawable();
		// Until both a drawable and a laid-out size exist there is nothing to fit; onSizeChanged
		// tries again once the view has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	private void applyMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// For example, at 2.5x a pinch factor of 1.5 asks for 3.75x, which is clamped to 3x, so
		// suppMatrix is scaled by 3 / 2.5 = 1.2 about the focus.
		float scale = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
		if (scale == 1f) {
			// the whole picture again, unmoved
			suppMatrix.reset();
		} else {
			float change = scale / getScale();
			suppMatrix.postScale(change, change, focusX, focusY);
		}
		applyMatrix();
	}

	/** Zooms to target around the focus, a step each frame. */
	private void zoomTo(final float target, final float focusX, final float focusY) {
		final long start = System.currentTimeMillis();
		final float from = getScale();
		SDK16.postOnAnimation(this, new Runnable() {
			@Override
			public void run() {
				// t runs from 0 to 1 over 200 ms. Each step asks for the interpolated scale as a
				// factor of the current one, so zooming from 1x to 2x asks for 1.5x halfway,
				// whatever earlier frames reached.
				float t = Math.min(1f, (System.currentTimeMillis() - start) / ZOOM_DURATION);
				zoomBy((from + (target - from) * t) / getScale(), focusX, focusY);
				if (t < 1f) {
					SDK16.postOnAnimation(PhotoView.this, this);
				}
			}
		});
	}
}
