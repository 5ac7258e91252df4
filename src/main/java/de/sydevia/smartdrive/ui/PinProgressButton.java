package de.sydevia.smartdrive.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress pin of a list row: a ring that fills clockwise from 0 to 100 percent while a
 * file is made available offline. It takes clicks like a button.
 */
public class PinProgressButton extends View
{
	private static final int MAX = 100;

	private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress = 0;

	public PinProgressButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTrack.setColor(0xffc8c8c8);
		mProgressPaint.setColor(0xff2a6fd6);
		setClickable(true);
	}

	public void setProgress(int percent)
	{
		// Clamped to 0..100: 150 shows a full ring, -5 an empty one.
		mProgress = Math.max(0, Math.min(MAX, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// A circle 8 px smaller than the shorter side, centred. A 100 x 60 view gives size 52 and
		// bounds 24..76 by 4..56.
		float size = Math.min(getWidth(), getHeight()) - 8;
		mBounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		canvas.drawOval(mBounds, mTrack);
		// -90 starts at twelve o'clock. 25 percent sweeps 90 degrees, drawn as a wedge to the
		// centre.
		canvas.drawArc(mBounds, -90, 360f * mProgress / MAX, true, mProgressPaint);
	}
}
