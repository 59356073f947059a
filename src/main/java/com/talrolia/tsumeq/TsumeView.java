/*
 * A SurfaceView that draws a tsume-shogi screen on its own render thread and turns taps into moves
 * on a Board. surfaceCreated starts a thread whose run loop locks the Graphics wrapper, calls
 * doDraw, unlocks and sleeps; surfaceDestroyed stops and joins it. drawBoard stores the board
 * scale and offsets, and getTouchZ reuses them so a tap maps to the square drawn there.
 * onTouchEvent keeps the selection in select_z, can pause a move for a promote-or-not choice via
 * fNariDialog and select_az, then asks Board to check, play and test the move, undoing it when
 * refused. The touch handler writes these fields and the render thread reads them.
 */
package com.talrolia.tsumeq;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class TsumeView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	/**
	 * Indexed by piece code: 1–15 for codes below 128 and 17–31 for codes above 128 after
	 * drawBoard subtracts 112. Slots 0, 13, 16 and 29 stay null.
	 */
	public static Bitmap [] koma_png = new Bitmap[32];
	public static Bitmap bmpBoard = null;
	public static Bitmap bmpMasu = null;
	/**
	 * drawBoard draws index 3 behind the selected square or hand piece.
	 */
	public static Bitmap [] koma_focus = new Bitmap[5];

	/**
	 * doDraw does per-scene setup for S_WALK_TORIAEZU, S_BLINK and S_WALK when a scene starts.
	 */
	private static final int S_WALK_TORIAEZU	= 0;
	private static final int S_SHORT_STOP		= 1;
	private static final int S_WALK_AWAY		= 2;
	private static final int S_WALK				= 3;
	private static final int S_TALK				= 4;
	private static final int S_BLINK			= 5;
	private static final int S_TOUCH			= 6;
	private static final int S_SLEEP			= 7;
	private static final int S_POSE				= 8;

	/**
	 * randPose replaces AKARI_POSE_AKKARIN with 9 for woman 0.
	 */
	private static final int AKARI_POSE_AKKARIN	= 12;
	private static final int AKARI_POSE_QUESTION= 15;

	/**
	 * Scene waiting to start. doDraw copies any value of zero or more into scene and then sets -1;
	 * onTouchEvent sets 0 after each finished move attempt.
	 */
	private int init = 0;
	private int scene;
	private long startTime;
	/**
	 * Selected square: 0 for none, a board code (y+1)*16+(x+1), or 240+kind for a hand piece, so
	 * 241–247.
	 */
	private int select_z = 0;
	/**
	 * Destination kept while the promotion choice is on screen, so the answering tap can finish
	 * the move.
	 */
	private int select_az = 0;

	/**
	 * Scale from board bitmap to view width. drawBoard sets it together with add_x and add_y, and
	 * getTouchZ reads all three.
	 */
	private double mul = 1.0;
	private int add_x;
	private int add_y;
	/**
	 * Last rectangle drawn by drawChara, the hit box isTouchAkari tests.
	 */
	private Rect latestAkariDst = new Rect();

	int FINE = 0;
	private final boolean DBG_INFO = false;
	
	private String strTalk		= "";
	private int showWoman		= 0;
	private int stop_per_x		= 0;
	private long endTime		= 0;
	private int backphoto_n		= 0;
	private int touch_select_n	= 0;
	private int fDateUnknown	= 0;
	private long nextUpdateTime	= 0;

	private int fps_counter		= 0;

	private boolean fNariDialog = false;

	private static Random rand = new Random();

	private SurfaceHolder holder;
	private Graphics g;
	private Board b;
	/**
	 * The run loop polls this field, and surfaceDestroyed sets it to null. Volatile makes that
	 * write visible to the render thread.
	 */
	private volatile Thread thread;
	/**
	 * Cell size in bitmap pixels, first taken from koma_png[1]. The hand-piece loop in drawBoard
	 * overwrites it with each drawn piece's size.
	 */
	private int bw, bh;
	private long start_ct;
	private int fst, fsize;
	private int w, h, h0,h2;
	
	private TsumeActivity mActivity = null;

	public TsumeView(Context context)
	{
		super(context);
		// The view must be built with a TsumeActivity context, or this cast throws
		// ClassCastException.
		mActivity = (TsumeActivity)context;
		
		Resources r = getResources();
		koma_png[ 1] = BitmapFactory.decodeResource(r, R.drawable.sfu);
		koma_png[ 2] = BitmapFactory.decodeResource(r, R.drawable.skyo);
		koma_png[ 3] = BitmapFactory.decodeResource(r, R.drawable.skei);
		koma_png[ 4] = BitmapFactory.decodeResource(r, R.drawable.sgin);
		koma_png[ 5] = BitmapFactory.decodeResource(r, R.drawable.skin);
		koma_png[ 6] = BitmapFactory.decodeResource(r, R.drawable.skaku);
		koma_png[ 7] = BitmapFactory.decodeResource(r, R.drawable.shi);
		koma_png[ 8] = BitmapFactory.decodeResource(r, R.drawable.sou);
		koma_png[ 9] = BitmapFactory.decodeResource(r, R.drawable.sto);
		koma_png[10] = BitmapFactory.decodeResource(r, R.drawable.snkyo);
		koma_png[11] = BitmapFactory.decodeResource(r, R.drawable.snkei);
		koma_png[12] = BitmapFactory.decodeResource(r, R.drawable.sngin);
		koma_png[14] = BitmapFactory.decodeResource(r, R.drawable.suma);
		koma_png[15] = BitmapFactory.decodeResource(r, R.drawable.sryu);
		koma_png[17] = BitmapFactory.decodeResource(r, R.drawable.gfu);
		koma_png[18] = BitmapFactory.decodeResource(r, R.drawable.gkyo);
		koma_png[19] = BitmapFactory.decodeResource(r, R.drawable.gkei);
		koma_png[20] = BitmapFactory.decodeResource(r, R.drawable.ggin);
		koma_png[21] = BitmapFactory.decodeResource(r, R.drawable.gkin);
		koma_png[22] = BitmapFactory.decodeResource(r, R.drawable.gkaku);
		koma_png[23] = BitmapFactory.decodeResource(r, R.drawable.ghi);
		koma_png[24] = BitmapFactory.decodeResource(r, R.drawable.gou);
		koma_png[25] = BitmapFactory.decodeResource(r, R.drawable.gto);
		koma_png[26] = BitmapFactory.decodeResource(r, R.drawable.gnkyo);
		koma_png[27] = BitmapFactory.decodeResource(r, R.drawable.gnkei);
		koma_png[28] = BitmapFactory.decodeResource(r, R.drawable.gngin);
		koma_png[30] = BitmapFactory.decodeResource(r, R.drawable.guma);
		koma_png[31] = BitmapFactory.decodeResource(r, R.drawable.gryu);

		bmpBoard = BitmapFactory.decodeResource(r, R.drawable.ban_kaya_a);
		bmpMasu = BitmapFactory.decodeResource(r, R.drawable.masu_dot_xy);
		koma_focus[0] = BitmapFactory.decodeResource(r, R.drawable.focus_bold_b);
		koma_focus[1] = BitmapFactory.decodeResource(r, R.drawable.focus_bold_o);
		koma_focus[2] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_b);
		koma_focus[3] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_g);
		koma_focus[4] = BitmapFactory.decodeResource(r, R.drawable.focus_trpt_r);
		
		holder = this.getHolder();
		// Registering the callback lets surface creation and destruction start and stop the render
		// thread.
		holder.addCallback(this);
		g = new Graphics(holder);
		b = new Board();

		Bitmap bmp = koma_png[1];
		bw = bmp.getWidth();
		bh = bmp.getHeight();

		long start, end;
		start = System.currentTimeMillis();
		end = System.currentTimeMillis();
		System.out.println("time= " + (end - start) + " ms");
		// Base time for the frames-per-second figure in doDraw.
		start_ct = System.currentTimeMillis();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		thread = new Thread(this);
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// 描いている途中のフレームを終えるまで待つ（戻った後はサーフェスに触れない）
		Thread t = thread;
		thread = null;
		try { t.join(); } catch (Exception e) {}
	}

	public void surfaceChanged(SurfaceHolder holder,int format, int w, int h)
	{
	}
	
	/**
	 * Scales the board to the view width. For w=1080 and a 540-pixel board bitmap, mul=2.0,
	 * add_x=23 and add_y=(int)(25*2.0/2)-2=23.
	 */
	private void drawBoard() {
		int wBoard = bmpBoard.getWidth();
		int hBoard = bmpBoard.getHeight();
		
		mul       = w/(double)wBoard;
		add_x     = (int)(23*mul/2) + 0;
		add_y     = (int)(25*mul/2) - 2;
		Rect src = new Rect(0,0, wBoard, hBoard);
		Rect dst = new Rect(0,0, w, (int)(hBoard*mul));

		g.drawBitmap(bmpBoard,src, dst);
		g.drawBitmap(bmpMasu,src, dst);
		
		int x,y,z;
		for (y=0; y<9; y++) {
			for (x=0; x<9; x++) {
				// Row goes in the high nibble and column in the low nibble, so the top-left square
				// is 17 and the bottom-right is 153.
				z = (y+1)*16 + (x + 1);
				int k = b.init_ban[z];
				if (k==0) continue;
				// Codes above 128 shift down by 112, so 129 draws koma_png[17].
				if (k > 128) k -= 112;
				Bitmap bmp = koma_png[k];
				Rect src1 = new Rect(0,0, bw, bh);
				int x0 = (int)(bw*mul*x) + add_x; 
				int y0 = (int)(bh*mul*y) + add_y; 
				int x1 = (int)(bw*mul*(x+1)) + add_x;
				int y1 = (int)(bh*mul*(y+1)) + add_y;
				Rect dst1 = new Rect(x0,y0, x1, y1);
				// The focus frame is drawn first, then the piece is moved up and left by a tenth
				// of the cell width to look lifted. With bw=60 and mul=2 that is 12 px.
				if (select_z == z) g.drawBitmap(koma_focus[3],src1, dst1);
				// 枠画像の見本（デバッグ用）
				if (DBG_INFO && x<=4 && y==4) g.drawBitmap(koma_focus[x],src1, dst1);
				if (DBG_INFO && x==0 && y==0) g.drawBitmap(koma_focus[0],src1, dst1);
				if (DBG_INFO && x==1 && y==0) g.drawBitmap(koma_focus[1],src1, dst1);
				if (select_z == z || (DBG_INFO && x==3&&y==4)) {
					int d = (int)(bw*mul*0.1);
					dst1 = new Rect(x0-d,y0-d, x1-d, y1-d);
				}
				g.drawBitmapMatrix(bmp, dst1);
			}
		}
		// Hand pieces of kind 1–7 go in a row under the board, pushed down by 30% of the cell
		// height. Kinds with a zero count are skipped.
		for (x=1; x<=7; x++) {
			int k = b.mo[0][x]; if (k==0) continue;
			Bitmap bmp = koma_png[x];
			bw = bmp.getWidth();
			bh = bmp.getHeight();
			Rect src1 = new Rect(0,0, bw, bh);
			int d = (int)(bh*mul*0.3);
			int x0 = (int)(bw*mul*(x-1)) + add_x; 
			int y0 = (int)(bh*mul*9) + add_y + d; 
			int x1 = (int)(bw*mul*(x)) + add_x;
			int y1 = (int)(bh*mul*10) + add_y + d;
			Rect dst1 = new Rect(x0,y0, x1, y1);
			if (select_z == 240+x) {
				g.drawBitmap(koma_focus[3],src1, dst1);
				d = (int)(bw*mul*0.1);
				x0 -= d; y0 -= d; x1 -= d; y1 -= d;
				dst1 = new Rect(x0,y0, x1, y1);
			}
			g.drawBitmapMatrix(bmp, dst1);
			// Counts above 1 are drawn 49 times in white at offsets from -3 to 3 on each axis,
			// making an outline, then once in red on top.
			if (b.mo[0][x] > 1) {
				String str = ""+b.mo[0][x];
				d = (int)(bw*mul*0.5);
				g.setFontSize(d);
				g.setColor( Color.rgb( 255, 255, 255 ) );
				int i,j;
				for (i=-3; i<=3; i++) {
					for (j=-3; j<=3; j++) {
						g.drawString(str,x1-d*4/5+i, y0+d + j );
					}
				}
				g.setColor( Color.rgb( 255, 0, 0 ) );
				g.drawString(str,x1-d*4/5, y0+d);
			}
		}
		// The promotion box is w/2 wide and w/4 high, centred on the board image. The left half
		// reads 成り and the right half 不成り, matching getTouchNari's split at w/2.
		if (fNariDialog) {
			int cx = w/2;
			int cy = (int)(hBoard*mul/2);
			int dx = w/4;
			int dy = w/8;
			drawButtonWaku(cx-dx,cy-dy,dx*2,dy*2);
			int fx = dy/2;
			g.setFontSize(fx);
			String str = "成り";
			int sw = g.stringWidth(str);
			g.setColor(Color.rgb( 0, 0, 0) );
			g.drawString(str, cx-dx+(dx-sw)/2, cy+fx/2);
			str = "不成り";
			sw = g.stringWidth(str);
			g.drawString(str, (dx-sw)/2+cx, cy+fx/2);
		}
	}
	/**
	 * A black fill with a white fill inset by d=3 on each side, leaving a 3-pixel black border.
	 */
	void drawButtonWaku(int x, int y, int w, int h) {
		g.setColor( Color.rgb( 0, 0, 0) );
		g.fillRect(x,y,w,h);
		g.setColor( Color.rgb( 255, 255, 255) );
		int d = 3;
		g.fillRect(x+d,y+d,w-6,h-6);
	}
	/**
	 * Layers one character image enlarged 2.4 times and shifted up 240 px, then two more at 1.8
	 * times, then a white text box with two lines. All positions are fixed pixels, not scaled to
	 * the view.
	 */
	private void drawKaiwa() {
		double r = 1.8;
		Bitmap bmp = getCharaPNG(4,0,false);
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		
		Rect src = new Rect(0,0, bw, bh);
		Rect dst = new Rect(0,-240,(int)(bw*2.4), (int)(bh*2.4)-240);
		g.drawBitmap(bmp,src, dst);
		
		bmp = getCharaPNG(0,0,false);
		bw = bmp.getWidth();
		bh = bmp.getHeight();
		
		double ws = w / (double)bw;
		double hs = (double)h2 / bh;
		int bw2; int bh2;
		if (ws > hs ) {
			bw2 = w; bh2 = (int)(bh*ws);
		}else {
			bh2 = h2; bw2 = (int)(bw*hs);
		}
		if (bw>=w && bh>=h2) {
		}
		Rect dst1 = new Rect(-30, 0,(int)(bw*r)-30, (int)(bh*r) );
		g.drawBitmapMatrix(bmp,dst1);
		
		bmp = getCharaPNG(1,0,false);
		bw = bmp.getWidth();
		bh = bmp.getHeight();
		Rect dst2 = new Rect(460, 100,(int)(bw*r)+360, (int)(bh*r)+100);
		g.drawBitmapMatrix(bmp,dst2);
		
		g.setColor( Color.rgb( 255, 255, 255 ) );
		g.fillRect(40,800,w-80,200);
		String str = "どうやったら元に戻れるの";
		g.setColor( Color.rgb(  40,  40, 125 ) );
		g.setFontSize(48);
		g.drawString(str,60,870);
		str = "かしらね・・・？";
		g.drawString(str,60,918);
	}

	private void doDraw() {

		// Scene setup runs once per init value. S_WALK_TORIAEZU picks backphoto_n from 0–9 and
		// sets nextUpdateTime one hour ahead; S_BLINK ends 30 000 ms later.
		if(init >= 0) {
			scene = init;
			init = -1;

			long ct = System.currentTimeMillis();
			startTime = ct;
			if(scene == S_WALK_TORIAEZU) {
				strTalk = "";
				showWoman = SelectTenki();
				backphoto_n = rand(10);
				nextUpdateTime = 60*60*1000+ct;
			}
			if(scene == S_BLINK) {
				endTime = ct + 30*1000;
			}
			if(scene == S_WALK) {
				showWoman = SelectTenki();
			}
		}

		w = getWidth();
		h = getHeight();
		// For 1080×1920: fsize=67 and fst=36, so h0=36*2+36*4+42=258 and h2=1662.
		fsize = w/16; if (w>h) fsize = h/16; if (fsize<8) fsize = 8;
		fst   = w/30; if (fst<12) fst = 12;
		h0 = fst*2+fst*4 + 30+12;
		h2 = h - h0;
		g.setColor( Color.rgb( 255, 255, 255 ) );
		g.fillRect(0, 0, w, h0);
		
		g.setColor( Color.rgb( 148, 123, 39) );
		g.fillRect(0, h0, w, h);
		
		drawKaiwa();

		g.setFontSize(64);
		g.setColor( Color.rgb( 255, 255, 255 ) );
		String str = "★詰将棋の国の王女様★";
		g.drawString(str,60,h-64);

		fps_counter++;
		long ct = System.currentTimeMillis();
		// The +1 keeps the divisor non-zero when no time has passed since start_ct.
		str = "fps=" + (fps_counter * 1000 / (ct-start_ct+1));
		g.setFontSize(32);
		g.drawString(str,w-120,h-16);

		int time = 0;
		str = "";
		if(scene == S_TOUCH) {
			str = "触ったね" + time;
		}
	}

	public void run()
	{
		while (thread != null)
		{
			// A frame is drawn only when the lock succeeds. The 50 ms sleep caps the loop at about
			// 20 frames a second.
			if (g.lock()) 
			{
				doDraw();
				g.unlock();
			}
			// インターバル
			try { Thread.sleep(50); } catch (Exception e) {}
		}
	}

	/**
	 * Draws a pose from 5 up to max inclusive. For woman 0 that range is 5–16, with 12 mapped to
	 * 9, so 9 comes up twice as often; any other woman always gets 5.
	 */
	public int randPose(int woman) {
		int max = 5;
		if(woman==0) max = 16;
		int base_add = 5;

		int n = rand(max - base_add + 1) + base_add;
		if(woman==0 && n==AKARI_POSE_AKKARIN) n = 9;
		return n;
	}

	/**
	 * Splits strTalk into 14-character lines, drops a leading 。 or ー from each line and returns
	 * the line count. A 30-character text gives 14, 14 and 2, so 3. With fDraw false it only
	 * measures, and an empty text still counts 1.
	 */
	public int drawTalk(boolean fDraw) {
		String str = strTalk;
		g.setColor( Color.rgb( 0, 0, 0 ) );
		g.setFontSize(fsize);
		int n = 0;
		int fEnd = 0;
		String s;
		do {
			s = str;
			if(str.length() > 14) {
				s = str.substring(0,14);
				str = str.substring(14);
			} else {
				fEnd = 1;
			}
			if(s.indexOf("。") == 0) s = s.substring(1);
			if(s.indexOf("ー") == 0) s = s.substring(1);

			n++;

			if(fDraw) {
				g.drawString(s, (w-g.stringWidth(s))/2, h0+fsize*n+fsize/2);
			}
		} while(fEnd==0);

		return n;
	}

	/**
	 * The image is scaled so 400 px of source fill the free height h3 (minimum 100). With h3=800,
	 * per=200 and the image doubles. It sits at the bottom and hangs per/10 px below h, centred or
	 * at per_x percent of the width when fMovie is set.
	 */
	public void drawChara(int m, int n, boolean fMovie, int per_x, int w, int h, int h0, int fsize) {
		Bitmap bmp = getCharaPNG(m,n,fMovie);
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();

		int h3 = h - h0 - fsize*2;
		if(h3 < 100) h3 = 100;

		int per = h3 * 100 / 400;
		int bw0 = (bw * per) / 100;
		int bh0 = (bh * per) / 100;

		int x = w/2 - bw0/2;
		int y = h - bh0 + (per * 10) / 100;
		if(fMovie) x = (per_x * w / 100) - bw0/2;

		Rect dst = new Rect(x,y,x+bw0,y+bh0);
		latestAkariDst.set(dst);
		g.drawBitmapMatrix(bmp,dst);
	}

	public static Bitmap bmpChara = null;
	public Bitmap getCharaPNG(int m, int n, boolean fMovie) {

		if(bmpChara != null) bmpChara.recycle();

		getResources();

		return bmpChara;
	}
	
	/**
	 * Only the middle 50% of the width and 60% of the height count. A 200×400 rectangle loses 50
	 * px per side and 80 px top and bottom. Edges themselves miss.
	 */
	public boolean isTouchAkari(int tx, int ty) {
		Rect rc = new Rect(latestAkariDst);
		int dx = rc.right - rc.left;
		int dy = rc.bottom - rc.top;

		int sx = dx * 25 / 100;
		int sy = dy * 20 / 100;

		rc.top += sy;
		rc.bottom -= sy;
		rc.left += sx;
		rc.right -= sx;

		if(rc.top < ty && ty < rc.bottom && rc.left < tx && tx < rc.right) {
			return true;
		}
		return false;
	}

	/**
	 * Uses drawBoard's geometry, so it needs a drawBoard pass first. Returns a board code,
	 * 240+kind for a hand piece whose count is non-zero, or 0. A tap exactly on a grid line
	 * matches no square.
	 */
	public int getTouchZ(int tx, int ty) {
		int x,y, z;
		for (y=0; y<9; y++) {
			for (x=0; x<9; x++) {
				z = (y+1)*16 + (x + 1);
				int x0 = (int)(bw*mul*x) + add_x;
				int y0 = (int)(bh*mul*y) + add_y;
				int x1 = (int)(bw*mul*(x+1)) + add_x;
				int y1 = (int)(bh*mul*(y+1)) + add_y;
				if (x0<tx && tx<x1 && y0<ty && ty<y1) return z;
			}
		}
		
		for (x=1; x<=7; x++) {
			int k = b.mo[0][x]; if (k==0) continue;
			int d = (int)(bh*mul*0.3);
			int x0 = (int)(bw*mul*(x-1)) + add_x; 
			int y0 = (int)(bh*mul*9) + add_y+d; 
			int x1 = (int)(bw*mul*(x)) + add_x;
			int y1 = (int)(bh*mul*10) + add_y+d;
			if (x0<tx && tx<x1 && y0<ty && ty<y1) {
				return 240+x;
			}
		}
		return 0;
	}
	
	/**
	 * Only x matters: the left half of the view means promote.
	 */
	public boolean getTouchNari(int tx, int ty) {
		if (tx < w/2) return true;
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int touchX = (int)event.getX();
		int touchY = (int)event.getY();
		int touchAction = event.getAction();
		
		switch( touchAction ) {
        case MotionEvent.ACTION_DOWN:	// 指が押された。
        	// 成り・不成りの答え（8 か 0）。選んでおいた升への手として、下の通常の手順で確かめて指す
        	int nari = -1;
        	if (fNariDialog) {
        		nari = 0;
        		if (getTouchNari(touchX, touchY)) nari = 8;
        		fNariDialog=false;
        	}
            
        	int az = (nari < 0) ? getTouchZ(touchX, touchY) : select_az;
        	if (az==0 || select_z==az) { 
        		select_z = 0;
        		break;
        	}
        	if (az>240) {
        		if (select_z==0) select_z = az;
        		else             select_z = 0;
        		break;
        	}
            
        	int tk = b.init_ban[az];
        	if (select_z==0) {
        		if (tk != 0) select_z = az;
        		break;
        	}
        	if (select_z>240 && tk != 0) {
        		select_z = 0;
        		break;
        	}
            int nf = 0;
            int bz;
            if (select_z > 240) {
                // For drops, the kind is the low nibble of the selection (243 gives 3) and 255
                // marks the from-square.
                tk    = select_z&15;
                bz    = 255;
            }else {
                bz = select_z;
                int k = b.init_ban[select_z];
                if (b.n_kati[k&15]!=0) {
                	// Promotion is offered when the from or to square lies in rows 7–9 for codes
                	// above 128, or rows 1–3 for codes below 128.
                	if (k > 128 && (select_z>112 || az>112)) nf = 8;
                	if (k < 128 && (select_z<64  || az<64))  nf = 8;
                	if (nf == 8) {
                		int fForce = 0;
                		// Promotion is forced without asking: codes 129 and 130 into row 9, 131
                		// into rows 8–9, 1 and 2 into row 1, and 3 into rows 1–2.
                		if (k==129 && az>128+16) fForce = 1;
                		if (k==130 && az>128+16) fForce = 1;
                		if (k==131 && az>128) fForce = 1;
                		if (k==001 && az<32) fForce = 1;
                		if (k==002 && az<32) fForce = 1;
                		if (k==003 && az<48) fForce = 1;
                		// The move stops here and select_z stays set, so the next tap finishes it
                		// with nari.
                		if (fForce==0 && nari < 0) {
                			select_az = az;
                			fNariDialog = true;
                			break;
                		}
                		if (nari >= 0) nf = nari;
                	}
                }
            }
    		// The move is played, then taken back with remove_hit when is_king_oute is false or
    		// is_my_king_oute is true; otherwise tume_tejun_oute(5) runs. The selection is then
    		// cleared and scene 0 restarts.
    		if(b.check_move(bz,az,tk,nf) != 0) {
    			b.move_hit(bz,az,tk,nf);
    			int te = b.pack_te(bz,az,tk,nf);
    			int undo = 0;
                
    			if(b.is_king_oute() == false) {
                    b.PRT("王手になってません");
                    undo = 1;
				}
				if (b.is_my_king_oute()) {
                    b.PRT("自玉が取られてしまいます");
					undo = 1;
				}
				b.PRT("着手 undo=" + undo + ":" + b.change_str(te) );
				if(undo != 0) {
					b.remove_hit(bz,az,tk,nf);
				}else {
                    b.PRT("探索開始\n");
                	b.tume_tejun_oute(5);
    			}
        	}
    		select_z = 0;
    		init = 0;
    		break;
        }
		return true;
	}

	void showAlert() {
        // The dialog call is wrapped in a Runnable handed to the activity's PostRunnable, not
        // called directly from this view.
        mActivity.PostRunnable( new Runnable() {
            public void run() {
            	mActivity.showDialog();
            }
        });
	}

	/**
	 * Returns 0 to num-1. Random.nextInt throws IllegalArgumentException when num is not positive.
	 */
	public static int rand(int num) {
		return rand.nextInt(num);
	}

	/**
	 * Always returns FINE, which starts at 0.
	 */
	int SelectTenki() {
		return FINE;
	}
	String selectSay() {
		return "明日は晴れるかな・・・？";
	}
}
