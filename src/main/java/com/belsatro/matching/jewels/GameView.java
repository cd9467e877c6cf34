/*
 * A match-three board game drawn on an Android View: an 8x8 grid of block ids is swapped by touch
 * or D-pad, animated, checked for runs of three and refilled by falling blocks. run() reposts
 * itself every delay ms, calling logic() to advance the state flags (isExchange, isReExchange,
 * isClear, isDown) and invalidating at most every drawDelay ms so that onDraw() renders the board.
 * body holds block ids 1..8 (0 = empty), tempMove holds the direction code each moving cell is
 * animated from, and clear marks cells found in a run. setParent() must come before init(), and
 * setScreen() before the first run(), since init(), logic() and painting use mParent, bomb and
 * scoreBubble.
 */
package com.belsatro.matching.jewels;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class GameView extends View implements Runnable {
	/* 数字显示的高度和宽度 */
	private final static int NUMBER_WIDTH = 24;
	/**
	 * Each digit in the digit strip image is NUMBER_WIDTH pixels wide, so digit n is cut from x =
	 * n * NUMBER_WIDTH.
	 */
	private final static int NUMBER_HEIGHT = 38;
	private final static int NUMBER_IMAGE_WIDTH = 264; // 全部数字总宽度
	private final static int NUMBER_IMAGE_HEIGHT = 38;

	/**
	 * Logic runs every delay ms (30) while redraws are throttled to every drawDelay ms (50), so
	 * several logic ticks can pass between frames.
	 */
	private int delay = 30;
	private int drawDelay = 50;
	/**
	 * Starting one drawDelay in the past makes the first run() invalidate at once.
	 */
	private long mLastDrawTime = System.currentTimeMillis() - drawDelay;
	public static int SCREEN_W = 320;
	public static int SCREEN_H = 455;

	/**
	 * Pixel origin of the grid; setScreen() sets it to (0, 100).
	 */
	int beginDrawX, beginDrawY;

	// 背景图片
	private Bitmap bg, bmTop;
	private Bitmap cursor1, cursor2;
	private Bitmap imgNum, imgScore, imgBonusbar, imgBonusbar_fill, imgBonus,
			imgPane;
	private Typeface mFontFace;
	Context context;
	Paint paint = new Paint();
	final int caseWidth = 40;
	final int BODY_W = 8, BODY_H = 8;
	int nowAddScore;
	Random random = new Random();
	/**
	 * moveFrameMax * moveSpeed = 8 * 5 = 40 = caseWidth, so a swap animation covers exactly one
	 * cell.
	 */
	final int moveSpeed = 5;
	final int clearFrameMax = 8;
	final int moveFrameMax = 8;
	final int cursorW = 36, clearW = 30;
	final int blockCount = 8;
	/**
	 * Indexed by block id minus one, so ids 1..8 map to block[0..7].
	 */
	private Bitmap block[] = new Bitmap[blockCount];
	ScoreBubble scoreBubble;
	Bomb bomb;
	int curScore;
	int gameScore;
	private int[] mBkgFiles = new int[] { R.drawable.img1, R.drawable.img2,
			R.drawable.img3, R.drawable.img4 };

	/**
	 * Level number; it multiplies points per match and scales the level target and the background
	 * choice.
	 */
	int mBonus = 1;

	int currentX = 0, currentY = 0;

	// 游戏的矩阵
	public int[][] body = new int[BODY_W][BODY_H];
	/**
	 * Eases toward gameScore in logic(), e.g. 0 -> 6 -> 9 -> 10 when gameScore is 10.
	 */
	int iDisScore;

	private boolean isResumeLoad;

	// 移动的帧数控制
	int moveFrame;
	// 消除块的控制
	int clearFrame;

	// 是否选中了
	boolean isSelected;

	// 是否进行了交换
	boolean isExchange;
	// 是否进行了重新交换
	boolean isReExchange;
	// 是否下掉了
	boolean isDown = true;
	// 是否消除了
	boolean isClear;
	// 选中的坐标
	int selectedX, selectedY;
	// 是否运行状态
	public boolean isRunning = true;
	// 存放移动的块的数据
	int[][] tempMove = new int[BODY_W][BODY_H];
	// 存放消除块的数据
	int[][] clear = new int[BODY_W][BODY_H];
	static final int ST_PLAYING = 2;
	/**
	 * Static, so it is shared by every GameView instance; only ST_PLAYING is drawn.
	 */
	static int gameState = ST_PLAYING;

	Canvas mCanvas = new Canvas();

	private GameActivity mParent;

	public void setParent(GameActivity parent) {
		mParent = parent;
	}

	public void setScreen(int w, int h) {
		SCREEN_W = w;
		SCREEN_H = h;
		int game_w = 320;
		int game_h = 480;
		// With the fixed 320x480 layout this gives beginDrawX = 0 and beginDrawY = 80, then 100
		// after the 20 px shift below.
		beginDrawX = (game_w - 320) >> 1;
		beginDrawY = (game_h - 320) >> 1;

		beginDrawY += 20;

		// bomb and scoreBubble must exist before logic() or painting runs, since both use them
		// without null checks.
		bomb = new Bomb(block, game_w, game_h);
		scoreBubble = new ScoreBubble(SCREEN_W, SCREEN_H);
	}

	public void init(boolean isNewGame) {
		isResumeLoad = true;
		// For a resumed game isResumeLoad starts false, so doDown() does not spawn new top blocks
		// until a pass finds the board full.
		if (!isNewGame) {
			isResumeLoad = false;
			mParent.loadResumeData();
		}
		loadBitmaps();
		paint.setColor(Color.WHITE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setFakeBoldText(true);
		mMatchCnt = 0;
	}

	public GameView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setFocusable(true);
	}

	/**
	 * Renders a drawable into a new ARGB bitmap of exactly w x h.
	 */
	public Bitmap createImage(Drawable drawable, int w, int h) {
		Bitmap image = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return image;
	}

	public void loadBitmaps() {
		Resources r = this.getResources();
		changeBkg();
		bg = BitmapFactory.decodeResource(r, R.drawable.bg);
		cursor1 = BitmapFactory.decodeResource(r, R.drawable.cursor1);
		cursor2 = BitmapFactory.decodeResource(r, R.drawable.cursor2);
		imgNum = BitmapFactory.decodeResource(r, R.drawable.num);
		imgScore = BitmapFactory.decodeResource(r, R.drawable.score);
		imgBonus = BitmapFactory.decodeResource(r, R.drawable.bonus);
		imgBonusbar_fill = BitmapFactory.decodeResource(r,
				R.drawable.bonusbar_fill);
		imgBonusbar = BitmapFactory.decodeResource(r, R.drawable.bonusbar);
		imgPane = BitmapFactory.decodeResource(r, R.drawable.pane);
		// scoreSpace is read from imgScore, so imgScore must be decoded first.
		scoreSpace = imgScore.getWidth();
		block[0] = BitmapFactory.decodeResource(r, R.drawable.star0);
		block[1] = BitmapFactory.decodeResource(r, R.drawable.star1);
		block[2] = BitmapFactory.decodeResource(r, R.drawable.star2);
		block[3] = BitmapFactory.decodeResource(r, R.drawable.star3);
		block[4] = BitmapFactory.decodeResource(r, R.drawable.star4);
		block[5] = BitmapFactory.decodeResource(r, R.drawable.star5);
		block[6] = BitmapFactory.decodeResource(r, R.drawable.star6);
		block[7] = BitmapFactory.decodeResource(r, R.drawable.star7);
	}

	private void changeBkg() {
		recycleBmp(bmTop);

		// Picks the background by level modulo 4, e.g. mBonus 1 -> img2, mBonus 4 -> img1; the old
		// bitmap is recycled first.
		int idx = mBonus % mBkgFiles.length;
		Log.v("GameView", "changeBkg(): idx=" + idx);
		int resId = mBkgFiles[idx];

		Resources r = this.getResources();
		bmTop = BitmapFactory.decodeResource(r, resId);
	}

	// 状态控制
	public void toState(int state) {
		gameState = state;
	}

	// 游戏逻辑控制
	public void logic() {
		// Steps run in a fixed order each tick: effects, score easing, the clear flash, then the
		// fall, swap and swap-back animations.
		bomb.move();
		// Adds half the gap plus one, so the displayed value always reaches gameScore without
		// overshooting.
		if (iDisScore < gameScore) {
			iDisScore += (gameScore - iDisScore) / 2 + 1;
		}
		// 如果棋盘数据为消除状态，则进入
		if (isClear) {
			clearFrame++;

			// Cleared cells stay hidden for four ticks before the fall starts.
			if (clearFrame >= 4) // 4, 消失为4帧
			{
				clearFrame = 0;
				isClear = false; // 显示完闪烁，则恢复非消除状态

				isDown = doDown();
			}
		}
		// 如果是交换中，则进入
		if (isDown || isExchange || isReExchange) {
			// One shared frame counter drives whichever move animation is active.
			moveFrame++;

		}
		// 关于下落的控制
		if (isDown) {
			// 8 / moveSpeed is integer division (1), so a fall step happens each tick once the
			// counter reaches 1.
			if (moveFrame >= 8 / moveSpeed) // 下降帧数
			{
				moveFrame = 0;
				isDown = doDown();

				if (!isDown) {
					// Only after falling stops is the board checked again, which is how cascade
					// matches are scored.
					isClear = checkClear(); // 下落以后检测是否有新的为可

				}

			}
		}
		// 如果动作结束，则根据已经交换的坐标设置数组
		if (isExchange) {
			if (moveFrame >= moveFrameMax) {
				moveFrame = 0;
				isExchange = false;
				Log.v("GameView", "logic(): new tempMove()");
				// The swap is complete, so direction codes are reset to draw every cell at rest.
				tempMove = new int[BODY_W][BODY_H];

				isClear = checkClear(); // 设定是否可消除
				if (!isClear) {
					// No match: swap the two blocks back with the opposite animation.
					isReExchange = true;

					doExchange();
				}

			}
		}

		// 如果交换后的逆交换动作结束，则此次交换的坐标设置
		if (isReExchange) {
			// The swap-back only resets the animation state; no match check follows.
			if (moveFrame >= moveFrameMax) {
				tempMove = new int[BODY_W][BODY_H];
				moveFrame = 0;
				isReExchange = false;
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the playing state has a painter; other values draw nothing.
		switch (gameState) {
		case ST_PLAYING:
			paintPlaying(canvas);
			break;
		}
	}

	private void doDraw() {
		switch (gameState) {
		case ST_PLAYING:
			paintPlaying(mCanvas);
			drawProgressBar(mCanvas);
			
			break;
		}
	}

	private int focus_show_cnt = 0;
	private boolean focus_isShow = true;

	/**
	 * Blinks the cursor over the selected cell: drawn for three calls while the counter counts up,
	 * then hidden until it counts back to zero.
	 */
	private void paintSelectFocus(Canvas canvas) {
		if (isSelected) {
			if (focus_isShow) {
				if (focus_show_cnt++ <= 2) {
					canvas.drawBitmap(isSelected ? cursor1 : cursor2,
							beginDrawX + currentX * caseWidth, beginDrawY
									+ currentY * caseWidth, paint);
				} else {
					focus_isShow = false;
				}
			} else {
				if (focus_show_cnt-- <= 0) {
					focus_show_cnt = 0;
					focus_isShow = true;
				}
			}
		}
	}

	/**
	 * Alpha by digit position: position 0 is most opaque (225), higher positions fade down to 120
	 * at position 7.
	 */
	private int getAlphaByIndex(int idx) {
		int alpha;
		switch (idx) {
		case 1:
			alpha = 200;
			break;
		case 2:
			alpha = 190;
			break;
		case 3:
			alpha = 180;
			break;
		case 4:
			alpha = 170;
			break;
		case 5:
			alpha = 150;
			break;
		case 6:
			alpha = 140;
			break;
		case 7:
			alpha = 120;
			break;
		case 8:
			alpha = 100;
			break;
		default:
			alpha = 225;
			break;
		}
		return alpha;
	}

	/**
	 * Splits num into eight decimal digits, least significant first, and draws from the most
	 * significant.
	 */
	private void drawNumber(Canvas canvas, int num) {
		int[] numList = new int[8];
		numList[0] = num % 10;
		numList[1] = num / 10 % 10;
		numList[2] = num / 100 % 10;
		numList[3] = num / 1000 % 10;
		numList[4] = num / 10000 % 10;
		numList[5] = num / 100000 % 10;
		numList[6] = num / 1000000 % 10;
		numList[7] = num / 10000000 % 10;
		int x = 10;
		int y = 5;
		Rect sRect = new Rect();
		Rect dRect = new Rect();

		int w = NUMBER_WIDTH - 4;
		int h = NUMBER_HEIGHT + 7;
		// Starts true and is never cleared, so leading zeros are drawn too, e.g. 120 shows as
		// 00000120.
		boolean isDrawZero = true;
		for (int i = numList.length - 1; i >= 0; i--) {
			int n = numList[i];

			if (n != 0 || isDrawZero) {
				isDrawZero = true;

				// Source rectangle for digit n in the strip image.
				int x1 = n * NUMBER_WIDTH;
				sRect.set(x1, 0, x1 + NUMBER_WIDTH, NUMBER_HEIGHT);

				// Higher positions sit further left: position 7 at x = 31, position 0 at x = 143.
				int left = x + 5 + (8 - i) * 16;
				dRect.set(left, y + 5, left + w, y + h);

				// Alpha is changed per digit and restored below because paint is shared with all
				// other drawing.
				paint.setAlpha(getAlphaByIndex(i));
				canvas.drawBitmap(imgNum, sRect, dRect, paint);
			}
		}
		paint.setAlpha(225);
	}

	int scoreSpace;

	private void paintScoreAndBonus(Canvas canvas) {
		canvas.drawBitmap(imgPane, 0, 0, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(16f);
		drawNumber(canvas, gameScore);
		canvas.drawBitmap(imgBonus, 228, 41, paint);

		// Level multiplier shown as text, e.g. "2x".
		canvas.drawText(mBonus + "x", 275, 60, paint);
	}

	// 将矩阵数据最终转为图示到画面
	private void paintPlaying(Canvas canvas) {
		// Draw order is background, panel, cursor, progress bar, blocks, then explosion and score
		// effects on top.
		canvas.clipRect(0, 0, SCREEN_W, SCREEN_H);
		canvas.drawBitmap(bmTop, 0, 0, paint);
		canvas.drawBitmap(bg, beginDrawX, beginDrawY - 10, paint);
		
		paintScoreAndBonus(canvas);
		paintSelectFocus(canvas);
		drawProgressBar(canvas);

		// tempMove codes follow keypad layout (1 = from up-left, 2 = from above, 9 = from
		// down-right); a block starts one cell away and moves moveSpeed px per frame, e.g. code 4
		// at moveFrame 3 draws 40 - 15 = 25 px left of its cell.
		for (int i = 0; i < tempMove.length; i++) {
			for (int j = 0; j < tempMove[i].length; j++) {
				switch (tempMove[i][j]) {
				case 1: // 左上角至右下角
					paintBlock(canvas, i, j, ((i - 1) * caseWidth)
							+ (moveFrame * moveSpeed), ((j - 1) * caseWidth)
							+ (moveFrame * moveSpeed));

					break;
				case 2: // 中间至下
					paintBlock(canvas, i, j, (i * caseWidth),
							((j - 1) * caseWidth) + (moveFrame * moveSpeed));

					break;
				case 3: // 右上角至左下角
					paintBlock(canvas, i, j, ((i + 1) * caseWidth)
							- (moveFrame * moveSpeed), ((j - 1) * caseWidth)
							+ (moveFrame * moveSpeed));

					break;

				case 4: // 左中至右中
					paintBlock(canvas, i, j, ((i - 1) * caseWidth)
							+ (moveFrame * moveSpeed), (j * caseWidth));

					break;

				case 6:// 右中至左中
					paintBlock(canvas, i, j, ((i + 1) * caseWidth)
							- (moveFrame * moveSpeed), (j * caseWidth));

					break;

				case 7: // 左下角至右上角
					paintBlock(canvas, i, j, ((i - 1) * caseWidth)
							+ (moveFrame * moveSpeed), ((j + 1) * caseWidth)
							- (moveFrame * moveSpeed));

					break;

				case 8: // 下至中间
					paintBlock(canvas, i, j, (i * caseWidth),
							((j + 1) * caseWidth) - (moveFrame * moveSpeed));

					break;

				case 9: // 右下角至左上角
					paintBlock(canvas, i, j, ((i + 1) * caseWidth)
							- (moveFrame * moveSpeed), ((j + 1) * caseWidth)
							- (moveFrame * moveSpeed));

					break;

				default:
					// Cells marked in clear are skipped, producing the vanish effect.
					if (clear[i][j] == 0) {

						paintBlock(canvas, i, j, i * caseWidth, j * caseWidth);

					}
					break;
				}

			}
		}
		bomb.paint(canvas, paint);
		scoreBubble.show(canvas, paint);
	}

	public int getRandomBlockId() {
		// nextInt() % 8 lies in -7..7, so abs() + 1 yields ids 1..8.
		return Math.abs(random.nextInt() % blockCount) + 1;
	}

	// 下落：空格上方的块下移一格，顶部补充新块，返回是否还有空格
	private boolean doDown() {
		// Per column, finds the lowest empty cell scanning upward, shifts every cell above it down
		// one, refills the top, and marks those cells for a from-above animation; one pass moves
		// each column by at most one cell.
		boolean flag = false;
		for (int i = 0; i < body.length; i++) {
			for (int j = body[i].length - 1; j >= 0; j--) {
				tempMove[i][j] = 0;

				// 如果是空数据,则上方的块下移
				if (body[i][j] == 0) {
					flag = true;

					// Row 0 is the top; each cell takes the id of the cell above it.
					for (int k = j; k >= 0; k--) {
						tempMove[i][k] = 2;
						if (k == 0) {
							if (isResumeLoad) {
								body[i][k] = getRandomBlockId();
							}
						} else {
							body[i][k] = body[i][k - 1];
						}

					}

					// Only one gap per column per pass; further gaps are handled on later ticks
					// while isDown stays true.
					break;
				}
			}
		}

		// A resumed board stops suppressing random refills once a pass finds it full.
		if (!isResumeLoad && !flag)
			isResumeLoad = true;

		return flag;
	}

	private void doExchange() {

		// Codes are chosen so each cell animates from where its new block came from, e.g. current
		// left of selected gives current 6 (from the right) and selected 4 (from the left).
		if (currentX - selectedX == -1) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 9;
				tempMove[selectedX][selectedY] = 1;
			} else if (currentY - selectedY == 0) {
				tempMove[currentX][currentY] = 6;
				tempMove[selectedX][selectedY] = 4;
			} else if (currentY - selectedY == 1) {

				tempMove[currentX][currentY] = 3;
				tempMove[selectedX][selectedY] = 7;
			}

		} else if (currentX - selectedX == 0) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 8;
				tempMove[selectedX][selectedY] = 2;
			} else if (currentY - selectedY == 1) {
				tempMove[currentX][currentY] = 2;
				tempMove[selectedX][selectedY] = 8;
			}
		} else if (currentX - selectedX == 1) {
			if (currentY - selectedY == -1) {
				tempMove[currentX][currentY] = 7;
				tempMove[selectedX][selectedY] = 3;
			} else if (currentY - selectedY == 0) {
				tempMove[currentX][currentY] = 4;
				tempMove[selectedX][selectedY] = 6;
			} else if (currentY - selectedY == 1) {

				tempMove[currentX][currentY] = 1;
				tempMove[selectedX][selectedY] = 9;
			}
		}
		// The swap in body happens immediately; only the drawing is animated.
		int temp = body[selectedX][selectedY];
		body[selectedX][selectedY] = body[currentX][currentY];
		body[currentX][currentY] = temp;

	}

	// 检测是否有3个以上相连的相同图形
	private boolean checkClear() {
		// Marks every cell that is the middle of three equal cells vertically or horizontally,
		// plus its two neighbours; longer runs are covered by overlapping triples.
		for (int i = 0; i < body.length; i++) {
			for (int j = 0; j < body[i].length; j++) {
				if (j > 0 && j < body[i].length - 1// vertical line?
						&& body[i][j] == body[i][j - 1]
						&& body[i][j] == body[i][j + 1]) {
					clear[i][j] = clear[i][j - 1] = clear[i][j + 1] = 1;
				}
				if (i > 0 && i < body.length - 1// horizontal line?
						&& body[i][j] == body[i - 1][j]
						&& body[i][j] == body[i + 1][j]) {
					clear[i][j] = clear[i - 1][j] = clear[i + 1][j] = 1;
				}

			}
		}

		boolean result = false;
		int x = 0, y = 0;
		int count = 0;
		// Removes marked cells, starting an explosion for each and counting them; x, y end as the
		// pixel position of the last one, where the score bubble appears.
		for (int i = 0; i < BODY_W; i++) {
			for (int j = 0; j < BODY_H; j++) {
				if (clear[i][j] == 1) {
					x = beginDrawX + (i * caseWidth);
					y = beginDrawY + (j * caseWidth);
					result = true;
					bomb.add(x, y, body[i][j] - 1);
					// Zeroing both arrays leaves gaps for doDown() and a clean mark grid for the
					// next check.
					body[i][j] = clear[i][j] = 0;
					count++;
				}
			}
		}

		// Scoring and vibration happen once per check, not per run.
		if (result) {
			addScore(count, x, y);
			mParent.playVibrate();
		}

		return result;
	}

	int mMatchCnt;

	private void addScore(int count, int x, int y) {
		if (count >= 3) {
			mParent.playSP(mParent.mGameSound.ST_MOVE_OK);

			mIsShowScoreAdd = true;
			mShowScoreBeginTime = System.currentTimeMillis();

			// Each cell beyond two is worth ten times the level, e.g. 4 cells at level 2 give
			// (4-2)*2*10 = 40.
			nowAddScore = (count - 2) * mBonus * 10;

			gameScore += nowAddScore;

			curScore += nowAddScore;

			++mMatchCnt;
			scoreBubble.Add(x, y, nowAddScore);

			// curScore is progress within the level; overflow carries into the next level.
			if (curScore >= getCurLevelScore()) {
				curScore -= getCurLevelScore();

				mMatchCnt = 0;

				updateLevel();
				mParent.playSP(mParent.mGameSound.ST_LEVEL);
			}
			mParent.updateBar();

		}
	}

	private void updateLevel() {
		// Raising the level also changes the background and restarts music through the parent.
		++mBonus;
		changeBkg();
		mParent.playMusic();
	}

	public int getCurLevelScore() {
		// Target is 500 points per level, e.g. 1000 at level 2.
		return mBonus * 10 * 50;
	}

	private boolean mIsShowScoreAdd = false;
	private long mShowScoreBeginTime = 0;

	// 选中方块的旋转控制
	private int mFrameCounter = 0;
	private int mRotateDegree = 0;

	private void resetRotate() {
		mFrameCounter = 0;
		mRotateDegree = 0;
	}

	private int getCurRotateDegree() {
		++mFrameCounter;
		// After the increment this test always passes, so each call adds 36 degrees: a full turn
		// every ten frames.
		if (mFrameCounter >= 1) {
			mFrameCounter = 0;
			mRotateDegree += 36;
			if (mRotateDegree >= 360)
				mRotateDegree = 0;
		}
		return mRotateDegree;
	}

	// 绘制一格方块
	private void paintBlock(Canvas canvas, int cellX, int cellY, int x, int y) {
		// if content is null or empty we don't show
		int index = body[cellX][cellY] - 1;

		// Empty cells (id 0) and out-of-range ids draw nothing.
		if (index < 0 || index >= block.length)
			return;

		// save/restore keeps the cell clip and rotation from affecting later drawing.
		canvas.save();

		canvas.clipRect(beginDrawX + x, beginDrawY + y, beginDrawX + x
				+ caseWidth, beginDrawY + y + caseWidth);

		// Spins the block under the cursor while a selection is active.
		if (isSelected && cellX == currentX && cellY == currentY) {
			canvas.rotate(getCurRotateDegree(), beginDrawX + x + caseWidth
					/ 2, beginDrawY + y + caseWidth / 2);
		}

		canvas.drawBitmap(block[index], beginDrawX + x, beginDrawY + y, paint);

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Input is ignored while any animation, fall or clear is in progress.
			if (isDown || isExchange || isReExchange || moveFrame != 0
					|| isClear)
				break;

			// The board spans 8 * 40 = 320 px in each direction from the origin.
			if (event.getX() > beginDrawX
					&& event.getX() < beginDrawX + BODY_W * caseWidth
					&& event.getY() > beginDrawY
					&& event.getY() < beginDrawY + BODY_H * caseWidth) {
				if (isSelected) {
					int tempX = (int) ((event.getX() - beginDrawX) / caseWidth);
					int tempY = (int) ((event.getY() - beginDrawY) / caseWidth);
					boolean isSound = true;

					// Only the direction from the selected cell matters, so tapping anywhere to
					// the right swaps with the adjacent right neighbour, not the tapped cell.
					if (tempX > selectedX) {
						if (tempY > selectedY) // R D
							moveRightDown();
						else if (tempY == selectedY)// R
							moveRight();
						else if (tempY < selectedY)// R U
							moveRightUp();
					} else if (tempX == selectedX) {
						if (tempY > selectedY)// D
							moveDown();
						else if (tempY == selectedY) {// 取消选中
							isSelected = false;
							isSound = false;
						} else if (tempY < selectedY)// U
							moveUp();
					} else if (tempX < selectedX) {
						if (tempY > selectedY) // L D
							moveLeftDown();
						else if (tempY == selectedY)// L
							moveLeft();
						else if (tempY < selectedY)// L U
							moveLeftUp();
					}

					if (isSound) {
						mParent.playSP(mParent.mGameSound.ST_MOVE);
					}
					break;
				}
				// First tap selects the cell, restarts the blink and the rotation.
				isSelected = true;

				focus_isShow = true;
				focus_show_cnt = 0;

				currentX = (int) ((event.getX() - beginDrawX) / caseWidth);
				currentY = (int) ((event.getY() - beginDrawY) / caseWidth);
				selectedX = currentX;
				selectedY = currentY;
				SoundManager.play(2);

				resetRotate();
			}
			return super.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (!isDown && !isExchange && !isReExchange && moveFrame == 0
				&& !isClear) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if (isDown || isExchange || isReExchange)
					return super.onKeyDown(keyCode, msg);
				// Centre toggles selection and anchors it at the cursor.
				isSelected = !isSelected;
				selectedX = currentX;
				selectedY = currentY;
			} else {
				// Arrows move the cursor with wraparound; if a block is selected they swap it with
				// the neighbour.
				if (isExchange || isReExchange)
					return super.onKeyDown(keyCode, msg);
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					moveUp();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					moveDown();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					moveLeft();
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					moveRight();
				}
			}
		}
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Does nothing unless a block is selected; starts the swap animation that logic() later
	 * checks.
	 */
	public synchronized void setExchange() {
		if (isSelected) {
			isExchange = true;
			isSelected = false;
			doExchange();
		}
	}

	// 右下
	private void moveRightDown() {
		// Each move drops the selection at the board edge, so wrapping moves only the cursor and
		// never swaps across the board.
		if (currentX == BODY_W - 1 || currentY == BODY_H - 1)
			isSelected = false;
		currentX = (currentX + 1) % BODY_W;
		currentY = (currentY + 1) % BODY_H;
		setExchange();
	}

	// 左下
	private void moveLeftDown() {
		if (currentX == 0 || currentY == BODY_H - 1)
			isSelected = false;

		currentX = (currentX - 1 + BODY_W) % BODY_W;
		currentY = (currentY + 1) % BODY_H;
		setExchange();
	}

	// 右上
	private void moveRightUp() {
		if (currentY == 0 || currentX == BODY_W - 1)
			isSelected = false;
		currentX = (currentX + 1) % BODY_W;
		currentY = (currentY - 1 + BODY_H) % BODY_H;
		setExchange();
	}

	// 左上
	private void moveLeftUp() {
		if (currentX == 0 || currentY == 0)
			isSelected = false;
		currentX = (currentX - 1 + BODY_W) % BODY_W;
		currentY = (currentY - 1 + BODY_H) % BODY_H;
		setExchange();
	}

	// 上
	private void moveUp() {
		if (currentY == 0)
			isSelected = false;
		currentY = (currentY - 1 + BODY_H) % BODY_H;
		setExchange();
	}

	// 下
	private void moveDown() {
		if (currentY == BODY_H - 1)
			isSelected = false;
		currentY = (currentY + 1) % BODY_H;
		setExchange();
	}

	// 左
	private void moveLeft() {
		if (currentX == 0)
			isSelected = false;
		currentX = (currentX - 1 + BODY_W) % BODY_W;
		setExchange();
	}

	// 右
	private void moveRight() {
		if (currentX == BODY_W - 1)
			isSelected = false;
		currentX = (currentX + 1) % BODY_W;
		setExchange();
	}

	@Override
	public void run() {
		// The loop keeps going only while isRunning is true; clearing it stops reposting after
		// this tick.
		logic();
		if (System.currentTimeMillis() - mLastDrawTime >= drawDelay) {
			invalidate();
			mLastDrawTime = System.currentTimeMillis();
		}

		if (isRunning) {

			postDelayed(this, delay);

		}
	}

	private void drawProgressBar(Canvas c) {
		// 画经验框：图片移动到指定位置，然后拉伸，处理显示效果
		int left = 6;
		int top = 65;

		// Frame of the level progress bar, stretched from x 6 to 308.
		BitmapDrawable pic = new BitmapDrawable(imgBonusbar);
		pic.setBounds(left, top, 308, top + 12);
		pic.draw(c);

		// 画经验
		BitmapDrawable pic2 = new BitmapDrawable(imgBonusbar_fill);

		// Fill width scales with level progress, e.g. curScore 250 of 500 gives a right edge of
		// 153.
		float fillRight = 306.0F * curScore / getCurLevelScore();
		pic2.setBounds(left + 1, top + 2, (int) fillRight, top + 10);
		pic2.draw(c);
	}

	public void restoreData(int level, int score, int curScore) {
		// Restores level, total score and level progress.
		mBonus = level;
		gameScore = score;
		this.curScore = curScore;

	}

	public void freeObject() {
		recycleBmp(imgBonusbar_fill);
		recycleBmp(imgBonusbar);
		recycleBmp(bg);
		recycleBmp(bmTop);
		recycleBmp(imgScore);
		recycleBmp(imgBonus);
		for (int i = 0; i < block.length; i++)
			recycleBmp(block[i]);
	}

	private void recycleBmp(Bitmap bmp) {
		// Skips null and already recycled bitmaps, so repeated calls do not fail.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
}
