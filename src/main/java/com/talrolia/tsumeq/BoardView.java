/*
 * Draws a shogi mate-problem board and a scripted talk screen on one offscreen bitmap, and turns
 * taps into either scenario advances or piece moves. Depending on nStage, doDraw calls drawKaiwa
 * or drawBoard. When a tap completes a move, moveKingNige applies it to the Board tentatively and
 * stores it in waitTe. A few frames later doDraw runs doWaitMove, which checks the move, searches
 * for the reply and applies it, or undoes the move. moveNextTalk steps through Scenario actions:
 * it switches music and backgrounds, and it loads a problem, which switches the view into board
 * mode. Character and background bitmaps pass through a small static cache, and sounds go through
 * one MediaPlayer slot per track index.
 */
package com.talrolia.tsumeq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * 将棋盤および駒画像などを表示します
 */
public class BoardView extends View implements MediaPlayer.OnCompletionListener {
	private final boolean DBG_INFO = false;
	/**
	 * Shared game state: the drawing code, the touch handlers and the scenario loader (SC.load and
	 * KifLoad) all read or change this board.
	 */
	private Board b = new Board();

	//画像ファイル
	public static Bitmap koma_png[] = new Bitmap[32];
	/**
	 * Image fields are static, so every BoardView shares them, and each constructor call decodes
	 * them again.
	 */
	public static Bitmap bmpBoard = null;
	public static Bitmap bmpMasu = null;
	/**
	 * The drawing code uses only index 1 (marks the last-moved square) and index 3 (marks the
	 * selected piece).
	 */
	public static Bitmap koma_focus[] = new Bitmap[5];

	// キャッシュ
	static final int BMP_HOLD_MAX = 10;
	/**
	 * A ten-slot bitmap cache for getCharaPNG, keyed in bmpHoldId by m*100+n; -1 marks an empty
	 * slot.
	 */
	public static Bitmap bmpHold[] = new Bitmap[BMP_HOLD_MAX];
	public static int bmpHoldId[] = new int[BMP_HOLD_MAX];

	//拡大率・表示位置
	private double mul = 1.0;
	/**
	 * These offsets are recomputed on every drawBoard, and getTouchZ uses them too, so taps map
	 * onto the squares as they were last drawn.
	 */
	private int add_x;
	private int add_y;

	/**
	 * 0 means nothing is selected. Otherwise it holds a board square code (row*16+column,
	 * 0x11..0x99) or 0xF0 plus a hand piece kind (0xF1..0xF7).
	 */
	private int select_z = 0;	// 選択した駒の位置
	private int moved_z  = 0;	// 直前に動いた駒の位置
	/**
	 * Holds a packed move while the promotion dialog is open; doNari completes it.
	 */
	private int nariTe = 0;		// 成り待ち手を保存
	/**
	 * Nonzero from the tentative move until doWaitMove finishes. While it is set, onTouchEvent
	 * ignores all input.
	 */
	private int waitTe = 0;		// 着手画像アニメ用
	private int fps_counter = 0;
	/**
	 * The fps_counter value at which doDraw should run doWaitMove.
	 */
	private int next_fps_do = 0;

	// ステージ種別
	final private int STAGE_TSUME = 1;	// 詰問
	final private int STAGE_TALK = 2;	// 会話中
	private int nStage = STAGE_TALK;

	private TsumeActivity mActivity = null;
	private Bitmap mBitmap;
	private int mWidth;
	private int mHeight;

	private GraphTool g;

	/**
	 * Code returned by getTouchZ for the hint button. It sits just above 0xF1..0xF9, which are the
	 * hand and まった cells.
	 */
	final private int PUSH_HINT = 0xFA;		// ヒントボタンの位置

	// キャラクタの表示位置
	final private int P_CENTER = 0;
	final private int P_LEFT = 1;
	final private int P_RIGHT = 2;

	// 再生するＭＰ３
	final private int MP3_MAX = 7;
	/**
	 * One player per track constant below. The index is also the number a scenario passes through
	 * playSound.
	 */
	private MediaPlayer[] mp3player = new MediaPlayer[MP3_MAX];
	private int media_length = 0;
	private int playing_mp_n = 0;

	final private int MP3_KOMAOTO = 0;
	final private int MP3_SEIKAI = 1;
	final private int MP3_BGM = 2;
	final private int MP3_THINK = 3;
	final private int MP3_NAMIDA = 4;
	final private int MP3_MAOU = 5;
	final private int MP3_ENDING = 6;

	// 配色
	public final int rgb_back = Color.rgb(148, 123, 39);
	public final int rgb_purple = Color.rgb(0x80, 0, 0);
	public final int rgb_black = Color.rgb(0, 0, 0);
	public final int rgb_white = Color.rgb(255, 255, 255);

	// シナリオ
	private Scenario SC = Scenario.getInstance();
	// キャラクタの立ち絵
	private Action[] LR = new Action[2];
	// 背景フォト
	private int backPhoto = 0;

	/**
	 * Cell size in image pixels, taken from the first piece bitmap. Every square and hand slot is
	 * this size times mul.
	 */
	private int bw,bh;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public BoardView(Context context) {
		// Loads the piece, board and focus images and clears the bitmap cache. It then lets the
		// Scenario fill itself from context and the board, and casts the context to TsumeActivity,
		// so the host must be that activity.
		super(context);
		Resources r = getResources();

		this.koma_png[1]  = BitmapFactory.decodeResource(r, R.drawable.sfu);
		this.koma_png[2]  = BitmapFactory.decodeResource(r, R.drawable.skyo);
		this.koma_png[3]  = BitmapFactory.decodeResource(r, R.drawable.skei);
		this.koma_png[4]  = BitmapFactory.decodeResource(r, R.drawable.sgin);
		this.koma_png[5]  = BitmapFactory.decodeResource(r, R.drawable.skin);
		this.koma_png[6]  = BitmapFactory.decodeResource(r, R.drawable.skaku);
		this.koma_png[7]  = BitmapFactory.decodeResource(r, R.drawable.shi);
		this.koma_png[8]  = BitmapFactory.decodeResource(r, R.drawable.sou);
		this.koma_png[9]  = BitmapFactory.decodeResource(r, R.drawable.sto);
		this.koma_png[10] = BitmapFactory.decodeResource(r, R.drawable.snkyo);
		this.koma_png[11] = BitmapFactory.decodeResource(r, R.drawable.snkei);
		this.koma_png[12] = BitmapFactory.decodeResource(r, R.drawable.sngin);
		this.koma_png[14] = BitmapFactory.decodeResource(r, R.drawable.suma);
		this.koma_png[15] = BitmapFactory.decodeResource(r, R.drawable.sryu);

		this.koma_png[17] = BitmapFactory.decodeResource(r, R.drawable.gfu);
		this.koma_png[18] = BitmapFactory.decodeResource(r, R.drawable.gkyo);
		this.koma_png[19] = BitmapFactory.decodeResource(r, R.drawable.gkei);
		this.koma_png[20] = BitmapFactory.decodeResource(r, R.drawable.ggin);
		this.koma_png[21] = BitmapFactory.decodeResource(r, R.drawable.gkin);
		this.koma_png[22] = BitmapFactory.decodeResource(r, R.drawable.gkaku);
		this.koma_png[23] = BitmapFactory.decodeResource(r, R.drawable.ghi);
		this.koma_png[24] = BitmapFactory.decodeResource(r, R.drawable.gou);
		this.koma_png[25] = BitmapFactory.decodeResource(r, R.drawable.gto);
		this.koma_png[26] = BitmapFactory.decodeResource(r, R.drawable.gnkyo);
		this.koma_png[27] = BitmapFactory.decodeResource(r, R.drawable.gnkei);
		this.koma_png[28] = BitmapFactory.decodeResource(r, R.drawable.gngin);
		this.koma_png[30] = BitmapFactory.decodeResource(r, R.drawable.guma);
		this.koma_png[31] = BitmapFactory.decodeResource(r, R.drawable.gryu);

		this.bmpBoard = BitmapFactory.decodeResource(r, R.drawable.ban_kaya_a);
		this.bmpMasu = BitmapFactory.decodeResource(r, R.drawable.masu_dot_xy);

		this.koma_focus[0] = BitmapFactory.decodeResource(r, R.drawable.focus_bold_b);
		this.koma_focus[1] = BitmapFactory.decodeResource(r, R.drawable.focus_bold_o);
		this.koma_focus[2] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_b);
		this.koma_focus[3] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_g);
		this.koma_focus[4] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_r);

		// Every piece image is assumed to be the size of this one when squares are laid out.
		Bitmap bmp = koma_png[1];
		this.bw = bmp.getWidth();
		this.bh = bmp.getHeight();
		for (int i=0;i<BMP_HOLD_MAX;i++) {
			this.bmpHold[i] = null;
			this.bmpHoldId[i] = -1;
		}
		for (int i = 0; i < MP3_MAX; i++) {
			this.mp3player[i] = null;
		}

		b.PRT("BoardView()が呼ばれた\n");
		SC.load(context,b);

		// A pic of -1 makes drawChara draw nothing, so neither side shows a character until an
		// action names one.
		LR[0] = new Action(-1,0,0,"");
		LR[1] = new Action(-1,0,0,"");

		this.mActivity = (TsumeActivity)context;
		g = new GraphTool();

		setFocusable(true);	// フォーカス要求

		this.start_ct = System.currentTimeMillis();
	}

	/**
	 * bitmap生成
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// All drawing goes into this bitmap through g, and doDraw copies it to the screen. It is
		// rebuilt at the new size whenever the view is resized.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		g.setBitmap(mBitmap);
		mWidth = w;
		mHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * onDraw
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until onSizeChanged has created the offscreen bitmap.
		synchronized (this) {
			if (mBitmap != null)
				doDraw(canvas);
		}
	}

	/**
	 * ゲーム画面を描画する
	 *
	 * @param canvas Canvas
	 */
	public void doDraw(Canvas canvas) {
		// The screen is cleared to the background color before the stage-specific drawing.
		g.drawColor(this.rgb_back);
		if (nStage == STAGE_TALK) {
			drawKaiwa();
		} else {
			drawBoard();
		}

		int fs = mWidth / 16;
		g.setFontSize(fs);
		g.setColor(Color.rgb(128, 255, 255));

		// フレーム数を数える
		this.fps_counter += 1;
		// The +1 keeps the divisor above zero on the very first frame.
		long ct = System.currentTimeMillis();
		String s = "(" + mWidth + "," + mHeight + ")  " + this.fps_counter +
				",fps=" + (this.fps_counter * 1000 / (ct - this.start_ct + 1));
		g.setFontSize(fs / 2);

		// 書かれたものを直接Canvasに書く
		canvas.drawBitmap(mBitmap, 0, 0, null);

		// fps_counter only advances here, so the delayed verification depends on further redraws.
		// For example, with fps_counter at 40 when a move is made, waitFpsTurn(5) makes it run on
		// frame 45.
		if (this.next_fps_do == this.fps_counter && waitTe != 0) {
			doWaitMove();
		}
	}

	/**
	 * 盤面を描画する
	 */
	private void drawBoard() {
		// The board image is scaled to the full view width. For example, a 480-pixel board image
		// in a 1080-pixel view gives mul 2.25, add_x (int)(25.875-1+1)=25 and add_y
		// (int)(28.125-2)=26.
		int wBoard = bmpBoard.getWidth();
		int hBoard = bmpBoard.getHeight();

		this.mul = (double)mWidth / wBoard;
		this.add_x = (int)(23 * this.mul / 2 - mWidth / 800 + 1);
		this.add_y = (int)(25 * this.mul / 2 - mWidth / 400);
		Rect src = new Rect(0, 0, wBoard, hBoard);
		Rect dst = new Rect(0, 0, mWidth, (int)(hBoard * this.mul));
		g.drawBitmapMatrix(this.bmpBoard, dst);
		g.drawBitmapMatrix(this.bmpMasu, dst);

		Bitmap bmp;

		// 盤面
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// The square code keeps the row in the high nibble and the column in the low
				// nibble. For example, x=2 and y=4 give 5*16+3 = 0x53.
				int z = (y + 1) * 16 + (x + 1);
				int k = this.b.init_ban[z];
				src = new Rect(0, 0, this.bw, this.bh);
				int x0 = (int)(this.bw * this.mul * x) + this.add_x;
				int y0 = (int)(this.bh * this.mul * y) + this.add_y;
				int x1 = (int)(this.bw * this.mul * (x + 1)) + this.add_x;
				int y1 = (int)(this.bh * this.mul * (y + 1)) + this.add_y;
				dst = new Rect(x0, y0, x1, y1);
				// The last-move mark is drawn before the empty-square skip, so it also appears on
				// a square that is now empty.
				if (moved_z == z) {
					g.drawBitmap(this.koma_focus[1], src, dst);
				}
				if (k == 0) {
					continue;
				}

				if (this.select_z == z) {
					g.drawBitmap(this.koma_focus[3], src, dst);
				}

				// The selected piece is drawn shifted up and left by 10% of a cell so it looks
				// lifted. The focus image stays at the original cell.
				if (this.select_z == z) {
					int d = (int)(this.bw * this.mul * 0.1);
					x0 -= d;
					y0 -= d;
					x1 -= d;
					y1 -= d;
					dst = new Rect(x0, y0, x1, y1);
				}

				// Codes above 128 map onto the second image set at 17..31. For example, 0x81 (129)
				// becomes 17.
				if (k > 128) {
					k = k - 112;
				}
				bmp = this.koma_png[k];
				g.drawBitmapMatrix(bmp, dst);
			}
		}

		// 持ち駒を表示
		for (int k = 1; k <= 7; k++) {
			// b.mo[0][k] is the count of kind k in hand; kinds with none are not drawn, and
			// getTouchZ also skips them.
			if (this.b.mo[0][k] == 0) {
				continue;
			}
			bmp = this.koma_png[k];
			int bw = bmp.getWidth();
			int bh = bmp.getHeight();
			src = new Rect(0, 0, bw, bh);
			// The hand row sits one cell below the ninth rank, pushed down by a further 30% of a
			// cell. getTouchZ uses the same d.
			int d = (int)(bh * this.mul * 0.3);
			int x0 = (int)(bw * this.mul * (k - 1)) + this.add_x;
			int y0 = (int)(bh * this.mul * 9) + this.add_y + d;
			int x1 = (int)(bw * this.mul * k) + this.add_x;
			int y1 = (int)(bh * this.mul * 10) + this.add_y + d;
			dst = new Rect(x0, y0, x1, y1);

			if (this.select_z == k + 240) {
				g.drawBitmap(this.koma_focus[3], src, dst);
				d = (int)(bw * this.mul * 0.1);
				x0 -= d;
				y0 -= d;
				x1 -= d;
				y1 -= d;
				dst = new Rect(x0, y0, x1, y1);
			}
			g.drawBitmapMatrix(bmp, dst);

			// A count appears only when two or more of a kind are held, drawn near the piece's
			// right edge.
			if (this.b.mo[0][k] > 1) {
				String str = "" + this.b.mo[0][k];
				d = (int)(bw * this.mul * 0.5);
				g.setFontSize(d);
				g.drawWakuString(str, x1 - d * 4 / 5, y0 + d, this.rgb_purple, this.rgb_white);
			}
		}

		// 手数・ヒントなど
		int x = mWidth / 16;
		int fs = x * 10 / 12;
		g.setFontSize(fs);

		String str = "まった";
		int xx = x * 13;
		int yy = (int)(this.bh * this.mul * 10) + this.add_y;
		// まった is only shown once at least one move has been made; touchKoma applies the same
		// tesuu>0 test before opening the give-up dialog.
		if (this.b.tesuu > 0) {
			g.drawWakuString(str, xx, yy, this.rgb_purple, this.rgb_white);
		}

		str = "ヒント";
		xx = x * 13;
		yy = (int)(this.bh * this.mul * 11) + this.add_y;
		int sw = g.stringWidth(str);
		g.setColor(this.rgb_white);
		// A white frame with a background-colored box inside it forms the hint button behind the
		// text.
		g.fillRect(xx-5, yy-fs-5, sw*10/10+12, fs*10/10+18);
		g.setColor(this.rgb_back);
		g.fillRect(xx,yy-fs, sw*10/10+2, fs*10/10+8);
		g.drawWakuString(str, xx,yy, this.rgb_purple,this.rgb_white);

		xx = x * 3;
		yy = (int)(this.bh * this.mul * 11) + this.add_y;
		str = b.tsume_tesuu + " 手詰          現在 " + b.tesuu + " 手目";
		g.drawWakuString(str, xx,yy, rgb_black,rgb_white);
	}

	private long start_ct;

	/**
	 * トーク画面を描く
	 */
	private void drawKaiwa() {
		int w = mWidth;
		// The top two thirds hold the picture, and the bottom third (h2) holds the speech bubble
		// and the prompt arrow.
		int h = mHeight*2/3;
		int h2 = mHeight-h;	// 制御部分
		int fs = mWidth/16;
		if(mWidth>mHeight) fs = mHeight/16;
		// Character scale: 400 pixels of picture height equals scale 1.0.
		double r = h/400.0;
		Rect src;
		Rect dst;

		Bitmap bmp = getCharaPNG(20,backPhoto);
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		src = new Rect(0,0,bw,bh);
		// Title and ending backgrounds fill the whole height. Scene backgrounds fill only the top
		// two thirds.
		if (backPhoto==0 || backPhoto==1) h = mHeight;
		double hr = (double) h / bh;
		int xx = (int) (bw * hr);
		// The background is centered horizontally after height scaling. For example, w=1080 and a
		// scaled width of 1600 give rx=-260, so 260 pixels are cut off each side.
		int rx = -(xx / 2 - w / 2);
		dst = new Rect(rx, 0, rx+xx, h);
		g.drawBitmap(bmp, src, dst);

		if (backPhoto==0 || backPhoto==1){
			// OPかEDなので省略
			int fd = fps_counter%20;
			// The text is visible on frames 7..19 of every 20 and hidden on the other 7, which
			// makes it flash.
			if (fd>=7) {
				int y = h/2+fs*3/2;
				String str = "START";
				// Once a problem has been solved, the title shows two smaller choices instead of
				// START. onTouchEvent splits them by upper and lower half of the view.
				if (isTitleSelect()) {
					y = h/2-fs*1*1;
					str = "前回の続きから";
				}
				if (backPhoto==1){
					str = "おしまい";
					y = h/4+fs*3/2;
				}
				g.setFontSize(fs*3);
				if (isTitleSelect()) {
					g.setFontSize(fs*1);
				}
				int sw = g.stringWidth(str);
				g.drawWakuString(str, w/2-sw/2, y, Color.rgb(0,0,128), rgb_white);
				if (isTitleSelect()) {
					str = "以前の問題に挑戦";
					y = h/2+fs*1*2;
					sw = g.stringWidth(str);
					g.drawWakuString(str, w/2-sw/2, y, Color.rgb(0,0,128), rgb_white);
				}
			}
		}else{
			// シナリオ
			Action ac = SC.getScenario();
			// The current action is re-read on every frame, and a left or right action is copied
			// into its LR slot. The copy also happens in moveNextTalk.
			int pos = ac.pos;
			int pic = ac.pic;
			int face = ac.face;

			if (pos==P_LEFT || pos==P_RIGHT) {
				LR[pos-1].pos = pos;
				LR[pos-1].pic = pic;
				LR[pos-1].face = face;
				LR[pos-1].sTalk = ac.sTalk;
			}

			// キャラクタの立ち絵を重ねる
			if (LR[0].pos==P_LEFT) {
				drawChara(LR[0].pic, LR[0].face, r, P_LEFT,  w, h);
			}
			if (LR[1].pos==P_RIGHT) {
				// For picture 1 with face 1 on the right, face 0 is drawn on frames 0 and 3 of
				// every 30.
				if (LR[1].pic==1 && LR[1].face==1){
					int fd = fps_counter%30;
					if ((0<=fd && fd<=0) || (3<=fd && fd<=3)) {
						// いくつかのフレームだけ表情を変えてみる
						drawChara(LR[1].pic, 0, r, P_RIGHT,  w, h);
					}else{
						drawChara(LR[1].pic, 1, r, P_RIGHT,  w, h);
					}
				} else {
					drawChara(LR[1].pic, LR[1].face, r, P_RIGHT,  w, h);
				}
			}

			bmp = getCharaPNG(22,0);
			bw = bmp.getWidth();
			bh = bmp.getHeight();
			src = new Rect(0, 0, bw, bh);
			// The bubble image spans the width, less a small margin, and starts just below the
			// picture area; it takes 4/5 of the control strip.
			int ax = w/256,ay = h+h2/32;
			dst = new Rect(ax, ay, w - ax, ay+h2*4/5);
			g.drawBitmap(bmp, src, dst);

			// The name follows the picture of the current action, not the LR slots.
			String str = getCharaName(pic);
			g.setFontSize(fs*2/3);
			g.drawWakuString(str, ax+fs, ay+fs*2/6, rgb_purple, rgb_white);

			g.setColor(Color.rgb(40,40,125));
			g.setFontSize(fs);
			str = ac.sTalk;
			drawTalk(true,str,fs);

			// ユーザ操作促進
			int d = fs / 4;
			// The arrow half-width is d*√3 and its half-height is d, which makes an equilateral
			// triangle of side 2d√3 pointing down.
			int dr = (int)(d * Math.sqrt(3));
			int x = w / 2;
			int f = this.fps_counter%5;
			// f cycles 0..4, so the arrow moves down 2 pixels per frame and then jumps back.
			int y = h2*2/3+h+f*2;
			g.setColor(Color.rgb(192, 192, 192));
			g.drawTriangle(x,y+d,x-dr,y-d,x+dr,y-d);

			// The red arrow is drawn slightly above the gray one, which leaves the gray as a
			// shadow.
			y -= w/128;
			g.setColor(Color.rgb(255, 0, 0));
			g.drawTriangle(x,y+d,x-dr,y-d,x+dr,y-d);
		}
	}

	// 場所を指定してビットマップ描画
	public Rect rectBMP(int x,int y,int bw,int bh,double r) {
		// The rectangle starts at (x,y) and spans the bitmap size times r. For example,
		// (10,20,200,300,0.5) gives (10,20,110,170).
		return new Rect(x,y,(int)(bw*r)+x,(int)(bh*r)+y);
	}

	public void drawChara(int m,int n,double r,int pos, int w, int h) {
		// m of zero or less draws nothing; this covers the -1 placeholders in LR.
		if (m>0) {
			Bitmap bmp = getCharaPNG(m, n);
			int bw = bmp.getWidth();
			int bh = bmp.getHeight();
			int ay = h/8;

			// The default scale is 78% of r with the top at h/8. The checks below override it per
			// picture and face, and a later check wins over an earlier one.
			double rr = r*0.78;
			if (m==13) {
				rr = r;
				ay = 0;
			}
			if (m==1) {
				rr = r * 0.9;
				ay = h/4;
			}
			if (m==2) {
				rr = r * 0.9;
			}
			if (m==3) {
				rr = r * 0.72;
			}
			if (m==14 && n==1) {
				rr = r * 0.30;
			}
			if (m==14 && n==7) {
				rr = r * 0.30;
			}
			if (m==14 && n==5) {
				ay = h/4;
			}
			if (m==14 && n==2) {
				ay = h/4;
			}
			if (m==14 && n==3) {
				ay = h/4;
			}
			if (m==14 && n==4){
				ay = h/4;
			}

			// Characters are centered at w/4 on the left, 3w/4 on the right, or w/2 otherwise.
			int wx = w/2;
			if (pos==P_LEFT) wx = w/4;
			if (pos==P_RIGHT) wx = w/2+w/4;

			if (m==12) wx -= w/8;	// 魔王は少しうしろに移動
			int ax = (int)(wx-(bw*rr/2));
			Rect dst = rectBMP(ax, ay, bw, bh, rr);
			g.drawBitmapMatrix(bmp, dst);
		}
	}

	/**
	 * Splits str into chunks of 14 characters and draws each chunk on its own line; it returns the
	 * line count. With fDraw false it only counts. For example, 30 characters give chunks of 14,
	 * 14 and 2, so it returns 3. An empty string still counts as one line.
	 */
	public int drawTalk(boolean fDraw,String str,int fsize){
		g.setColor(this.rgb_black);
		g.setFontSize(fsize);

		int n = 0;
		int fEnd = 0;
		int h = mHeight*2/3;
		int w = mWidth;
		int w0 = 0;
		for(;;) {
			String s = str;
			if (str.length()>14) {
				s = str.substring(0, 14);
				str = str.substring(14);
			} else {
				fEnd = 1;
			}
			// A chunk that begins with 。 or 、 loses that one leading mark, with 。 checked first,
			// so punctuation does not start a line.
			if (s.indexOf("。")==0) {
				s = s.substring(1);
			}
			if (s.indexOf("、")==0) {
				s = s.substring(1);
			}

			// Only the first line's width sets the left edge, and every later line starts at that
			// same x.
			if (n==0) {
				w0 = (w - g.stringWidth(s)) / 2; // 左寄せの位置
			}
			n++;
			if (fDraw){
				// Line n is drawn at baseline h + fsize*(n+1), so the first line sits two font
				// heights below the picture area.
				g.drawString(s,w0,h+fsize*n+fsize);
			}

			if (fEnd==1) break;
		}
		return n;
	}

	/**
	 * Decodes a drawable fresh on every call; getCharaPNG caches the results.
	 */
	public Bitmap BF(int n){
		Resources r = getResources();
		return BitmapFactory.decodeResource(r,n);
	}

	public Bitmap getCharaPNG(int m,int n){
		// The key packs both numbers. For example, (20,3) gives 2003. It stays unique while n
		// stays below 100, and n reaches at most 15 here.
		int id = m*100+n;

		// A hit returns the cached bitmap without moving it, so slots are evicted in insertion
		// order.
		for(int i=0;i<BMP_HOLD_MAX;i++){
			if (bmpHoldId[i]==id){
				return bmpHold[i];
			}
		}

		Bitmap bmp = null;

		if (m==13 && n==1)  bmp = BF(R.drawable.hime1);
		if (m==13 && n==2)  bmp = BF(R.drawable.hime2);
		if (m==13 && n==3)	bmp = BF(R.drawable.hime3);
		if (m==13 && n==4)	bmp = BF(R.drawable.hime4);
		if (m==13 && n==5)  bmp = BF(R.drawable.hime5);
		if (m==13 && n==6)  bmp = BF(R.drawable.hime6);
		if (m==13 && n==7)  bmp = BF(R.drawable.hime_namida1);
		if (m==13 && n==8)  bmp = BF(R.drawable.hime_namida2);
		if (m==13 && n==9)  bmp = BF(R.drawable.hime_namida3);
		if (m==13 && n==10) bmp = BF(R.drawable.hime7);
		if (m==13 && n==11) bmp = BF(R.drawable.hime8);
		if (m==13 && n==12) bmp = BF(R.drawable.hime9);
		if (m==13 && n==13) bmp = BF(R.drawable.hime10);
		if (m==13 && n==14) bmp = BF(R.drawable.hime11);
		if (m==13 && n==15) bmp = BF(R.drawable.hime12);

		if (m==1 && n==0)  bmp = BF(R.drawable.yosei0);
		if (m==1 && n==1)  bmp = BF(R.drawable.yosei1);
		if (m==1 && n==2)  bmp = BF(R.drawable.yosei2);
		if (m==1 && n==3)  bmp = BF(R.drawable.yosei3);
		if (m==1 && n==4)  bmp = BF(R.drawable.yosei4);
		if (m==1 && n==5)  bmp = BF(R.drawable.yosei5);
		if (m==1 && n==6)  bmp = BF(R.drawable.yosei6);
		if (m==1 && n==7)  bmp = BF(R.drawable.yosei7);
		if (m==1 && n==8)  bmp = BF(R.drawable.yosei8);

		if (m==2 && n==1)  bmp = BF(R.drawable.neko1);
		if (m==2 && n==2)  bmp = BF(R.drawable.neko2);
		if (m==2 && n==3)  bmp = BF(R.drawable.neko3);
		if (m==2 && n==4)  bmp = BF(R.drawable.neko4);
		if (m==2 && n==5)  bmp = BF(R.drawable.neko5);
		if (m==2 && n==6)  bmp = BF(R.drawable.neko6);

		if (m==3 && n==1)  bmp = BF(R.drawable.miko1);
		if (m==3 && n==2)  bmp = BF(R.drawable.miko2);
		if (m==3 && n==3)  bmp = BF(R.drawable.miko3);
		if (m==3 && n==4)  bmp = BF(R.drawable.miko4);
		if (m==3 && n==5)  bmp = BF(R.drawable.miko5);
		if (m==3 && n==6)  bmp = BF(R.drawable.miko6);
		if (m==3 && n==7)  bmp = BF(R.drawable.miko7);

		if (m==4 && n==1)  bmp = BF(R.drawable.usagi1);
		if (m==4 && n==2)  bmp = BF(R.drawable.usagi2);
		if (m==4 && n==3)  bmp = BF(R.drawable.usagi3);
		if (m==4 && n==4)  bmp = BF(R.drawable.usagi4);
		if (m==4 && n==5)  bmp = BF(R.drawable.usagi5);

		if (m==5 && n==1)  bmp = BF(R.drawable.tanpo1);
		if (m==5 && n==2)  bmp = BF(R.drawable.tanpo2);
		if (m==5 && n==3)  bmp = BF(R.drawable.tanpo3);
		if (m==5 && n==4)  bmp = BF(R.drawable.tanpo4);
		if (m==5 && n==5)  bmp = BF(R.drawable.tanpo5);

		if (m==6 && n==1)  bmp = BF(R.drawable.gurumi1);
		if (m==6 && n==2)  bmp = BF(R.drawable.gurumi2);
		if (m==6 && n==3)  bmp = BF(R.drawable.gurumi3);
		if (m==6 && n==4)  bmp = BF(R.drawable.gurumi4);
		if (m==6 && n==5)  bmp = BF(R.drawable.gurumi5);

		if (m==7 && n==1)  bmp = BF(R.drawable.meido1);
		if (m==7 && n==2)  bmp = BF(R.drawable.meido2);
		if (m==7 && n==3)  bmp = BF(R.drawable.meido3);
		if (m==7 && n==4)  bmp = BF(R.drawable.meido4);
		if (m==7 && n==5)  bmp = BF(R.drawable.meido5);

		if (m==8 && n==1)  bmp = BF(R.drawable.sailor1);
		if (m==8 && n==2)  bmp = BF(R.drawable.sailor2);
		if (m==8 && n==3)  bmp = BF(R.drawable.sailor3);
		if (m==8 && n==4)  bmp = BF(R.drawable.sailor4);
		if (m==8 && n==5)  bmp = BF(R.drawable.sailor5);

		if (m==9 && n==1)  bmp = BF(R.drawable.inu1);
		if (m==9 && n==2)  bmp = BF(R.drawable.inu2);
		if (m==9 && n==3)  bmp = BF(R.drawable.inu3);
		if (m==9 && n==4)  bmp = BF(R.drawable.inu4);
		if (m==9 && n==5)  bmp = BF(R.drawable.inu5);

		if (m==10 && n==1)  bmp = BF(R.drawable.enji1);
		if (m==10 && n==2)  bmp = BF(R.drawable.enji2);
		if (m==10 && n==3)  bmp = BF(R.drawable.enji3);
		if (m==10 && n==4)  bmp = BF(R.drawable.enji4);
		if (m==10 && n==5)  bmp = BF(R.drawable.enji5);

		if (m==11 && n==1)  bmp = BF(R.drawable.santa1);
		if (m==11 && n==2)  bmp = BF(R.drawable.santa2);
		if (m==11 && n==3)  bmp = BF(R.drawable.santa3);
		if (m==11 && n==4)  bmp = BF(R.drawable.santa4);
		if (m==11 && n==5)  bmp = BF(R.drawable.santa5);

		if (m==12 && n==1)  bmp = BF(R.drawable.maou1);
		if (m==12 && n==2)  bmp = BF(R.drawable.maou2);
		if (m==12 && n==3)  bmp = BF(R.drawable.maou3);
		if (m==12 && n==4)  bmp = BF(R.drawable.maou4);
		if (m==12 && n==5)  bmp = BF(R.drawable.maou5);
		if (m==12 && n==6)  bmp = BF(R.drawable.maou6);
		if (m==12 && n==7)  bmp = BF(R.drawable.maou7);

		if (m==14 && n==1)  bmp = BF(R.drawable.tatefuda1);
		if (m==14 && n==2)  bmp = BF(R.drawable.hone);
		if (m==14 && n==3)  bmp = BF(R.drawable.kutsushita);
		if (m==14 && n==4)  bmp = BF(R.drawable.oharaibo);
		if (m==14 && n==5)  bmp = BF(R.drawable.coffee);
		if (m==14 && n==6)  bmp = BF(R.drawable.bowan);
		if (m==14 && n==7)  bmp = BF(R.drawable.tatefuda2);
		if (m==14 && n==8)  bmp = BF(R.drawable.namida);

		if (m==15 && n==1)  bmp = BF(R.drawable.yoseidown1);
		if (m==15 && n==2)  bmp = BF(R.drawable.yoseidown2);
		if (m==15 && n==3)  bmp = BF(R.drawable.yoseidown3);
		if (m==15 && n==4)  bmp = BF(R.drawable.yoseidown4);
		if (m==15 && n==5)  bmp = BF(R.drawable.yoseidown5);
		if (m==15 && n==6)  bmp = BF(R.drawable.yoseidown6);
		if (m==15 && n==7)  bmp = BF(R.drawable.yoseidown7);
		if (m==15 && n==8)  bmp = BF(R.drawable.yoseidown8);
		if (m==15 && n==9)  bmp = BF(R.drawable.yoseidown9);
		if (m==15 && n==10) bmp = BF(R.drawable.ouji1);
		if (m==15 && n==11) bmp = BF(R.drawable.ouji2);
		if (m==15 && n==12) bmp = BF(R.drawable.ouji3);
		if (m==15 && n==13) bmp = BF(R.drawable.ouji4);
		if (m==15 && n==14) bmp = BF(R.drawable.ouji5);

		if (m==20 && n==0) bmp = BF(R.drawable.title1);
		if (m==20 && n==1) bmp = BF(R.drawable.ending);
		if (m==20 && n==2) bmp = BF(R.drawable.b_taiboku);
		if (m==20 && n==3) bmp = BF(R.drawable.b_take);
		if (m==20 && n==4) bmp = BF(R.drawable.b_maou_siro);
		if (m==20 && n==5) bmp = BF(R.drawable.b_siro);
		if (m==20 && n==6) bmp = BF(R.drawable.b_hori);
		if (m==20 && n==7) bmp = BF(R.drawable.b_yabu);
		if (m==20 && n==8) bmp = BF(R.drawable.b_road);
		if (m==20 && n==9) bmp = BF(R.drawable.b_tree);
		if (m==20 && n==10) bmp = BF(R.drawable.b_lake);
		if (m==20 && n==11) bmp = BF(R.drawable.b_taki);
		if (m==20 && n==12) bmp = BF(R.drawable.b_sougen);
		if (m==20 && n==13) bmp = BF(R.drawable.b_yuuhi);
		if (m==20 && n==14) bmp = BF(R.drawable.b_fuji);
		if (m==20 && n==15) bmp = BF(R.drawable.b_kamikoti);

		if (m==21 && n==0) bmp = BF(R.drawable.dron1);

		if (m==22 && n==0) bmp = BF(R.drawable.fuki0);
		if (m==22 && n==1) bmp = BF(R.drawable.fuki1);
		if (m==22 && n==2) bmp = BF(R.drawable.fuki2);

		// An unknown pair leaves bmp null. The null is still cached under its id, so later lookups
		// return null without decoding again.
		if (bmp==null){
			b.PRT("bmp==null,m="+m+",n="+n);
			b.debug();
		}

		// The oldest entry falls off the end and is recycled. Every slot then shifts back one
		// place, and the new bitmap takes slot 0.
		if (bmpHold[BMP_HOLD_MAX-1] != null){
			bmpHold[BMP_HOLD_MAX-1].recycle();
		}
		for(int i=BMP_HOLD_MAX-1;i>=1;i--){
			bmpHold[i] = bmpHold[i-1];
			bmpHoldId[i] = bmpHoldId[i-1];
		}
		bmpHold[0] = bmp;
		bmpHoldId[0] = id;

		return bmp;
	}

	public String getCharaName(int m){
		String[] sn = {
				"","妖精","猫","巫女",
				"ウサギ","タンポポ","猫ぐるみ","メイド","セーラー服",
				"犬","園児","サンタ","魔王","王女"
		};
		// Values 14 and above have no name and give an empty string.
		return (m<14) ? sn[m]:"";
	}

	// タッチした位置の升目を返す
	public int getTouchZ(int tx,int ty){
		// 盤面
		for (int y = 0; y < 9; y++) {
			// Hit-tests the tap against the cells laid out by the last drawBoard. Bounds are
			// strict, so a tap exactly on a cell border matches nothing there. It returns a square
			// code, 0xF1..0xF9 for the hand row, PUSH_HINT, or 0 for no hit.
			for (int x = 0; x < 9; x++) {
				int z = (y + 1) * 16 + (x + 1);

				int x0 = (int)(bw*mul*x)+add_x;
				int y0 = (int)(bh*mul*y)+add_y;
				int x1 = (int)(bw*mul*(x+1))+add_x;
				int y1 = (int)(bh*mul*(y+1))+add_y;
				if ((x0<tx && tx<x1) && ((y0<ty && ty<y1))) {
					return z;
				}
			}
		}
		// Row 9 is the hand row, where only kinds 1 to 7 that are actually held can be hit, and
		// columns 8 and 9 are まった (0xF8, 0xF9). Row 10, columns 8 and 9, is the hint button.
		for (int y = 9; y <= 10; y++) {
			for (int k = 1; k <= 9; k++) {
				if (y != 10) {
					if (k <= 7 && this.b.mo[0][k] == 0) continue;
				} else {
					if (k <= 7) continue;
				}
				// The same 30% downward shift as drawBoard keeps hand hit boxes aligned with the
				// drawn pieces.
				int d = (int)(bh*this.mul*0.3);
				int x0 = (int)(bw*this.mul*(k-1))+add_x;
				int y0 = (int)(bh*this.mul*y)+add_y+d;
				int x1 = (int)(bw*this.mul*k)+add_x;
				int y1 = (int)(bh*this.mul*(y+1))+add_y+d;
				if ((x0<tx && tx<x1) && ((y0<ty && ty<y1))) {
					return (y==10) ? PUSH_HINT : k + 240;
				}
			}
		}
		return 0;
	}

	/**
	 * 駒をクリック（タッチ）する
	 *
	 * @param tx 盤面画像のx
	 * @param ty 盤面画像のy
	 */
	public void touchKoma(int tx, int ty) {
		// The order of checks matters. A miss clears the selection, tapping the selected cell
		// again deselects it, and the hint and まった cells act only when nothing is selected.
		int az = getTouchZ(tx, ty);

		if (az == 0) {			// 盤外
			select_z = 0;
			return;
		}
		if (select_z == az) {	// 同じコマ
			select_z = 0;
			return;
		}

		if (az==PUSH_HINT && this.select_z==0) {
			mActivity.showHintDialog(b.hint_str);
			return;
		}

		if (az>=0xF8 && this.select_z==0 && b.tesuu>0) {
			mActivity.showGiveupDialog();
			return;
		}

		// The hand row: with nothing selected it selects a kind, and with something selected any
		// tap here clears the selection.
		if (az > 240) { // 持ち駒エリア
			if (this.select_z == 0) {
				this.select_z = az;
			}else{
				this.select_z = 0;
			}
		}else{
			int tk = this.b.init_ban[az];
			if (this.select_z == 0) {// 最初の指定
				// Only a non-empty square with a code below 128 can be picked first; higher codes
				// are never the player's to move.
				if (tk == 0 || tk >= 128) return;
				this.select_z = az; // 駒を選択
			}else{ // 移動先を選択
				// 持ち駒を選択後、盤面を選択
				if (this.select_z > 240 && tk != 0) {
					this.select_z = 0;
					return;
				}
				this.moved_z = az;
				int nf = 0;
				int bz = this.select_z;
				if (this.select_z > 240) {
					// The hand code keeps the kind in its low nibble. For example, 0xF3 gives kind
					// 3, and source 0xFF marks the move as a drop.
					tk = (this.select_z & 0x0F);
					bz = 0xFF;
				}else{
					int k = this.b.init_ban[this.select_z];

					// Only kinds with a nonzero n_kati entry go through the promotion checks. nf=8
					// is set when the move starts or ends in rows 1..3 for codes below 128, or
					// rows 7..9 for codes above 128.
					if (b.n_kati[k &0x0f]!=0){
						if (k>128 && (select_z>0x70 || az >0x70)) {
							nf = 8;
						}
						if (k<128 && (select_z<0x40 || az <0x40)) {
							nf = 8;
						}
						if (nf==8) {
							int fForce = 0;
							// These cases set fForce and skip the dialog, so the move goes ahead
							// with nf=8 at once. For example, kind 0x01 moving into row 1 (az
							// below 0x20).
							if (k == 0x81 && az>0x90) fForce = 1;
							if (k == 0x82 && az>0x90) fForce = 1;
							if (k == 0x83 && az>0x80) fForce = 1;
							if (k == 0x01 && az<0x20) fForce = 1;
							if (k == 0x02 && az<0x20) fForce = 1;
							if (k == 0x03 && az<0x30) fForce = 1;
							// If promoting is legal, the move is packed with nf=8 and held in
							// nariTe. The dialog's answer reaches doNari.
							if (fForce == 0 && this.b.check_move(bz,az,tk,nf) != 0) {
								mActivity.showDialog();
								this.nariTe = this.b.pack_te(bz,az,tk,nf);
								return; // 成り待ち
							}
						}
					}
				}

				// 移動
				int te = this.b.pack_te(bz,az,tk,nf);
				this.moveKingNige(te);	// 指せる手か確認して登録
			}
		}
	}

	/**
	 * 指せる手か確認して登録
	 */
	public void moveKingNige(int te) {
		// 指せる手であれば駒を動かす
		if (b.check_move(te) == 0){
			// check_move returning 0 means the move is refused; both highlights are cleared and
			// nothing moves.
			this.moved_z = 0;
			this.select_z = 0;
		}else {
			// The move is applied before it is verified so that the next frames show it.
			// doWaitMove undoes it if it breaks the rules.
			this.b.kifu_do_move(te, 0);	// 仮で動かしてみる
			waitFpsTurn(5);
			waitTe = te;
			startAnimation();
			playSound(MP3_KOMAOTO);
		}
	}

	/**
	 * 成りを選択した後の移動
	 */
	public void doNari(int nf) {
		// The pending move is bitwise ANDed with nf minus 0x100 and then goes through the same
		// legality check and delayed verification as any other move.
		this.nariTe &= (nf - 0x100);
		moveKingNige(nariTe);
		invalidate();
	}

	/**
	 * 詰んだとき
	 */
	public void doSolved() {
		// Solving a problem advances the script and returns the view to talk mode.
		moveNextTalk();
		startAnimation();
		nStage = STAGE_TALK;
	}

	/**
	 * 容赦なく指し手で動かす
	 * 王手でない場合
	 * 打ち歩詰めの場合
	 * 自玉が取られてしまう場合
	 */
	public void doWaitMove() {
		// The checks run in order and only the first failure is reported: the move must give
		// check, must not leave the player's king in check, and must not be a pawn-drop mate.
		int te = waitTe;
		int undo = 0;
		String ss;

		if (b.is_king_oute()==false){
			viewToast("王手になっていません");
			undo = 1;
		}else if(b.is_my_king_oute()==true){
			viewToast("自玉が取られてしまいます");
			undo = 1;
		}else if(b.is_utifu_tsume(te)==true){
			viewToast("打歩詰です");
			undo = 1;
		}

		b.PRT("着手 undo=" + undo + ":" + b.change_str(te));

		if (undo != 0) {
			this.b.kifu_undo_move();	// 仮で動かした駒をもとに戻す
			moved_z = 0;
		}else{
			b.PRT("探索開始");
			b.tume_tejun_oute(b.tsume_tesuu);
			// After the search, saizen[0][0] holds the reply; 0 means there is no reply, which
			// counts as solved.
			int t2 = b.saizen[0][0];
			if (t2==0) {
				playSound(MP3_SEIKAI);
				mActivity.showSolvedDialog();
				// Progress is saved only when this problem number is higher than the stored one
				// and no more than 50, so the final problem 51 never changes it.
				if (b.tsume_problem>this.SC.nSolved && b.tsume_problem<=50){
					this.SC.nSolved = b.tsume_problem;
					mActivity.saveSolvedNum();
				}
			}else{
				b.kifu_do_move(t2, 0);	// ソフトの着手を動かす
				moved_z = b.get_az(t2);
				playSound(MP3_KOMAOTO);

				// tesuu now includes the reply, so exceeding tsume_tesuu means the mate was not
				// reached within the allowed number of moves.
				if (b.tesuu>b.tsume_tesuu){
					ss = "手数が多すぎます。" + b.tsume_tesuu + "手以内に詰ませてください";
					mActivity.showOverDialog(ss);
				}
			}
		}
		// Clearing waitTe lets onTouchEvent accept taps again.
		waitTe = 0;
		select_z = 0;
		endAnimation();
	}

	public void waitFpsTurn(int nTurn){
		// Counts in drawn frames, not in time.
		this.next_fps_do = this.fps_counter + nTurn;
	}

	/**
	 * 駒を戻す
	 */
	public void doUndoMove() {
		// Two undos reverse both the computer's reply and the player's move, so the player is back
		// on move.
		b.kifu_undo_move();
		b.kifu_undo_move();
		this.select_z = 0;
		this.moved_z = 0;
		invalidate();
	}

	/**
	 * すべての指し手を戻す
	 */
	public void doMovesOver() {
		// A fixed 100 undos walks the move record back to the start of the problem.
		for (int i=0;i<100;i++) {
			b.kifu_undo_move();
		}
		this.select_z = 0;
		this.moved_z = 0;
		invalidate();
	}

	/**
	 * イベント
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN does anything, but every event returns true, so the view consumes all
		// touches.
		int tx = (int)event.getX();
		int ty = (int)event.getY();
		int act = event.getAction();

		if (this.waitTe!=0) {
			return true;
		}

		if (act == MotionEvent.ACTION_DOWN) {
			if (nStage == STAGE_TALK) {
				if (isTitleSelect()){
					// On the title choice screen, the lower half opens problem selection. The
					// upper half jumps the script to the last solved problem and then advances as
					// usual.
					if (ty >= (mHeight/2)){
						mActivity.MoveToSelect();
						return true;
					}else{
						SC.jumpProblem(SC.nSolved);
					}
				}
				moveNextTalk();
			} else {
				touchKoma(tx, ty);
			}
			invalidate();
			return true;
		}
		return true;
	}

	/**
	 * トークを読み進める
	 */
	public void moveNextTalk() {
		// Reads actions until one needs the player. It returns at the end of the script (the
		// position stops changing), at a problem, at a left or right line with more than one
		// character of text, or at any other kind of action.
		for(;;) {
			int nPos = SC.getScenarioPos();
			SC.moveNextScenario();
			if (nPos == SC.getScenarioPos()){
				return;	// 最後
			}

			Action ac = SC.getScenario();
			int pos = ac.pos;
			int pic = ac.pic;
			int face = ac.face;

			// Each test uses >=, so the order matters: a value at or above BASE_MUSIC is treated
			// as music even though it also clears the later bases. Music and background actions
			// continue straight to the next action.
			if (pos>=SC.BASE_MUSIC) {
				int n = pos-SC.BASE_MUSIC;
				playSound(n);
				continue;
			}
			if (pos>=SC.BASE_PHOTO) {
				int n = pos-SC.BASE_PHOTO;
				backPhoto = n;
				continue;
			}

			if (pos>=SC.BASE_PROBLEM) {
				// 次の問題を読み込む
				int n = pos-SC.BASE_PROBLEM;
				// Loading a problem switches to board mode and clears both highlights. Problem 51
				// is announced as the final problem.
				endAnimation();
				KifLoad kif = new KifLoad();
				kif.load(mActivity, b, n);
				nStage = STAGE_TSUME;
				select_z = 0;
				moved_z = 0;

				String s0 = "第" + b.tsume_problem + "問 （全50問）";
				if (b.tsume_problem==51) s0 = "最終問題";
				viewToast(s0);

				if (n==1) {
					String str = "動かしたい駒をタッチして\n" +
							"動かしたい場所にもう一度タッチしてね";
					mActivity.showHintDialog(str);
				}
				playSound(MP3_THINK);
				return;
			}

			if (pos==P_LEFT || pos==P_RIGHT) {
				LR[pos-1].pos = pos;
				LR[pos-1].pic = pic;
				LR[pos-1].face = face;
				LR[pos-1].sTalk = ac.sTalk;

				// Lines of zero or one character only update the LR slot and do not wait for a
				// tap; this lets a scene change several pictures at once.
				if (ac.sTalk.length()>1){
					return;
				}
				continue;
			}

			return;
		}
	}

	//----------------------------------------------------------
	// アニメーション開始・終了
	//----------------------------------------------------------
	public void startAnimation(){
		// Asks the activity to turn animation on; doWaitMove and problem loading turn it off
		// again.
		mActivity.animationOn();
	}
	public void endAnimation(){
		mActivity.animationOff();
	}

	//----------------------------------------------------------
	// Toast
	//----------------------------------------------------------
	public void viewToast(String str){
		// A short toast shown in the center of the screen.
		Toast t = Toast.makeText(mActivity, str, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0); 	// 表示位置(中央)
		t.show();
	}

	//----------------------------------------------------------
	// MP3音声
	//----------------------------------------------------------
	public void playSound(int n) {
		// 音楽は繰り返し再生する
		if (n>=MP3_BGM){
			// Indices from MP3_BGM up are looping tracks. Each one stops every player first, while
			// the effects at 0 and 1 play over the current track.
			stopSoundAll();
		}

		// A new player is created on every call and replaces the slot's old one. Any exception,
		// including a null player or an index outside 0..6, ends the call silently.
		try {
			MediaPlayer mp = this.mp3player[n];
			if (n==MP3_KOMAOTO)  mp = MediaPlayer.create(getContext(), R.raw.komaoto);
			if (n==MP3_SEIKAI)   mp = MediaPlayer.create(getContext(), R.raw.seikai);
			if (n==MP3_BGM)   	 mp = MediaPlayer.create(getContext(), R.raw.tw029);
			if (n==MP3_THINK)   mp = MediaPlayer.create(getContext(), R.raw.tw012);
			if (n==MP3_NAMIDA)  mp = MediaPlayer.create(getContext(), R.raw.tw041);
			if (n==MP3_MAOU)   	 mp = MediaPlayer.create(getContext(), R.raw.nv_01);
			if (n==MP3_ENDING)	 mp = MediaPlayer.create(getContext(), R.raw.nv_tt);
			if (mp==null) {
				b.debug();
			}

			float v = 1.0f;
			// The background tracks play at 15% volume so that speech and effects stand out.
			if (n == MP3_BGM || n == MP3_THINK || n == MP3_MAOU) {
				v = 0.15f;
			}
			mp.setVolume(v, v);
			mp.seekTo(0);
			if (n>=MP3_BGM){
				mp.setLooping(true);
				// Only looping tracks are recorded, so pauseSound and resumeSound act on the last
				// background track.
				this.playing_mp_n = n;
			}
			mp.start();
			mp.setOnCompletionListener(this);
			this.mp3player[n] = mp;
		} catch (Exception e) {
		}
	}
	/**
	 * Stops and releases every player in turn, but leaves the array entries in place; each failure
	 * is ignored, so one bad player does not block the rest.
	 */
	public void stopSoundAll(){
		for (int i=0;i<MP3_MAX;i++) {
			MediaPlayer mp = this.mp3player[i];
			if (mp != null) {
				try {
					mp.stop();
					mp.setOnCompletionListener(null);
					mp.reset();
					mp.release();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Remembers the position so that resumeSound can continue from it.
	 */
	public void pauseSound(){
		MediaPlayer mp = this.mp3player[this.playing_mp_n];
		if (mp!=null && mp.isPlaying()) {
			try {
				mp.pause();
				media_length = mp.getCurrentPosition();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A zero position, which means no pause has been recorded or the track was paused at its very
	 * start, skips the resume.
	 */
	public void resumeSound(){
		MediaPlayer mp = this.mp3player[this.playing_mp_n];
		if (media_length!=0 && mp!=null) {
			try {
				mp.seekTo(media_length);
				mp.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looping players never complete, so only one-shot effects get here, and each is released as
	 * soon as it ends.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		mp.release();
	}

	// 選択モード？
	public boolean isTitleSelect(){
		// The title offers the choice screen only once a problem has been solved.
		return (this.backPhoto==0 && this.SC.nSolved>0);
	}
}
