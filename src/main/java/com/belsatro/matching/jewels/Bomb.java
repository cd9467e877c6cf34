package com.belsatro.matching.jewels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The clear effect: each cleared jewel breaks into four quarters that fly apart and fall, a step
 * on each logic tick, until they finish or leave the game area.
 */
public class Bomb {
	/**
	 * A quarter lives at most this many move() ticks, then it is dropped even if still on screen.
	 */
	private final static int FRAME_MAX = 12;

	private static class Piece {
		Bitmap bmp;
		Rect src;
		int x, y, dx, dy, frame;
	}

	private Bitmap[] mBlock;
	private int mW, mH;
	ArrayList<Piece> pieces = new ArrayList<Piece>();
	private Rect mDst = new Rect();

	public Bomb(Bitmap[] block, int w, int h) {
		mBlock = block;
		mW = w;
		mH = h;
	}

	// (x, y) is the top left of the cleared cell, index its sprite in block
	public void add(int x, int y, int index) {
		Bitmap bmp = mBlock[index];
		// Integer halves drop an odd last pixel: a 41 px sprite gives 20 px quarters covering only
		// 40 px.
		int hw = bmp.getWidth() / 2, hh = bmp.getHeight() / 2;
		for (int part = 0; part < 4; part++) {
			int col = part % 2, row = part / 2;
			Piece p = new Piece();
			p.bmp = bmp;
			p.src = new Rect(col * hw, row * hh, (col + 1) * hw, (row + 1) * hh);
			p.x = x + col * hw;
			p.y = y + row * hh;
			// Left quarters fly left and right ones right; top ones rise faster.
			p.dx = col == 0 ? -3 : 3;
			p.dy = row == 0 ? -6 : -2;
			pieces.add(p);
		}
	}

	public void move() {
		for (Iterator<Piece> it = pieces.iterator(); it.hasNext();) {
			Piece p = it.next();
			p.x += p.dx;
			p.y += p.dy;
			// Gravity of 2 per tick: a top quarter rises 6, 4, 2, then 0 and falls.
			p.dy += 2;
			// The right and bottom tests use the quarter's top left, so it goes once wholly
			// outside 0..mW by 0..mH.
			if (++p.frame >= FRAME_MAX || p.x + p.src.width() < 0 || p.x > mW
					|| p.y + p.src.height() < 0 || p.y > mH)
				it.remove();
		}
	}

	public void paint(Canvas canvas, Paint paint) {
		for (Piece p : pieces) {
			mDst.set(p.x, p.y, p.x + p.src.width(), p.y + p.src.height());
			canvas.drawBitmap(p.bmp, p.src, mDst, paint);
		}
	}
}
