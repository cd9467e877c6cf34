package com.belsatro.matching.jewels;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The points just won: "+score" rising from where they were made, a step on each show(), kept
 * inside the screen and dropped after a short while.
 */
public class ScoreBubble {
	private final static int SHOW_MAX = 15;
	private final static int RISE = 3;

	private int mScreenW, mScreenH;
	// each bubble is {x, y, score, shown}
	private ArrayList<int[]> mBubbles = new ArrayList<int[]>();

	public ScoreBubble(int screenW, int screenH) {
		mScreenW = screenW;
		mScreenH = screenH;
	}

	public void Add(int x, int y, int score) {
		mBubbles.add(new int[] { x, y, score, 0 });
	}

	public void show(Canvas canvas, Paint paint) {
		for (Iterator<int[]> it = mBubbles.iterator(); it.hasNext();) {
			int[] b = it.next();
			// A bubble is drawn on 15 calls and dropped on the 16th without drawing.
			if (++b[3] > SHOW_MAX) {
				it.remove();
				continue;
			}
			String s = "+" + b[2];
			// Keeps the whole text within the width: x stays between 0 and screen width minus text
			// width.
			float x = Math.max(0, Math.min(b[0], mScreenW - paint.measureText(s)));
			// y is the baseline and rises 3 px a call, so after 10 calls it is 30 px up; at least
			// the text size keeps the top visible.
			float y = Math.max(paint.getTextSize(), Math.min(b[1] - b[3] * RISE, mScreenH));
			canvas.drawText(s, x, y, paint);
		}
	}
}
