/*
 * Shows a picture through two matrices: mDisplayMatrix fits the drawable into the view and
 * mSuppMatrix holds the user's zoom and pan, recombined by applyMatrix after every change, new
 * drawable or resize. Pinches go to a ScaleGestureDetector; other touches go to a GestureDetector
 * for taps, double taps, drags and flings. Scale 1 in mSuppMatrix is the fitted picture, and zoom
 * stays between 1 and MAX_ZOOM. Taps, and horizontal flings at scale 1, are passed to the
 * PictureActionHandler.
 */
package de.sydevia.smartdrive.gallery.ui.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import de.sydevia.smartdrive.gallery.ui.imagezoom.easing.Cubic;

/**
 * An ImageView that fits its picture into the view and lets the user zoom (pinch, double tap) and
 * pan. At normal size a horizontal fling is a swipe to the next or previous picture and a single
 * tap is reported as a tap on the picture.
 */
public class ImageViewTouch extends ImageView implements IDisposable
{
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;
	private static final float DOUBLE_TAP_DURATION_MS = 300f;

	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array for reading mSuppMatrix, shared by getScale and getAngle.
	 */
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private PictureActionHandler mPictureSwipeHandler;

	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float scale = getScale();
				// Limits the step so the total scale stays between 1 and MAX_ZOOM: at scale 3 a
				// pinch factor of 2 is cut to 4/3, giving 4; at scale 1 a shrinking factor is
				// raised to 1.
				float factor = Math.max(1f / scale, Math.min(MAX_ZOOM / scale, detector.getScaleFactor()));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (mPictureSwipeHandler != null) {
					mPictureSwipeHandler.onPictureTab();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Toggles: any zoom goes back to the fitted size, and the fitted size goes to 2.5
				// times, centred on the tap.
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// At fitted size a drag does not pan, so the picture stays in place.
				if (getScale() > 1f) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Flings count as swipes only at fitted size, with a handler set, and when mostly
				// horizontal; otherwise they are left unhandled.
				if (getScale() > 1f || mPictureSwipeHandler == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				if (velocityX < 0) {
					mPictureSwipeHandler.onLeftSwipe(true);
				} else {
					mPictureSwipeHandler.onRightSwipe(true);
				}
				return true;
			}
		});
	}

	public void setPictureSwipeHandler(PictureActionHandler handler)
	{
		mPictureSwipeHandler = handler;
	}

	/**
	 * Shows the bitmap; with reset, zoom and pan go back to the fitted picture.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset)
	{
		if (reset) {
			mSuppMatrix.reset();
		}
		setImageBitmap(bitmap);
	}

	/** The rotation of the user's matrix in degrees; the picture itself is never turned by gestures. */
	public float getAngle()
	{
		mSuppMatrix.getValues(mValues);
		return (float) Math.toDegrees(Math.atan2(mValues[Matrix.MSKEW_Y], mValues[Matrix.MSCALE_X]));
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleDetector.onTouchEvent(event);
		// While a pinch runs, the gesture detector gets no events, so the fingers' motion is not
		// also taken as a drag or fling.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void dispose()
	{
		setImageDrawable(null);
	}

	private float getScale()
	{
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void zoomTo(final float target, final float centerX, final float centerY)
	{
		final float start = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run()
			{
				// Each frame computes the absolute scale for the elapsed time, capped at the
				// duration, and applies it as a factor relative to the current scale; frames
				// repost themselves until 300 ms have passed, so the last one lands on the target.
				float now = Math.min(DOUBLE_TAP_DURATION_MS, SystemClock.uptimeMillis() - startTime);
				float scale = Cubic.easeOut(now, start, target - start, DOUBLE_TAP_DURATION_MS);
				float factor = scale / getScale();
				mSuppMatrix.postScale(factor, factor, centerX, centerY);
				applyMatrix();
				if (now < DOUBLE_TAP_DURATION_MS) {
					post(this);
				}
			}
		});
	}

	/** Fits the drawable into the view, then applies the user's zoom and pan. */
	private void applyMatrix()
	{
		Drawable drawable = getDrawable();
		// Before a drawable is set or the view is laid out there is nothing to fit;
		// setImageDrawable and onSizeChanged call this again later.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF dst = new RectF(0, 0, getWidth(), getHeight());
		mDisplayMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		// Post-concatenation applies the user's matrix in view coordinates, so gesture focus
		// points are used as they come.
		mDisplayMatrix.postConcat(mSuppMatrix);
		super.setImageMatrix(mDisplayMatrix);
	}
}
