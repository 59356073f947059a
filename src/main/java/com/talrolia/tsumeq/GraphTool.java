/*
 * Wraps a Canvas and one shared anti-aliased Paint, so a color or font size set by one call stays
 * in effect for every later draw until it is changed. setBitmap must run before drawing to give it
 * a Canvas over an offscreen bitmap. The canvas field is protected and can also be set by a
 * subclass.
 */
package com.talrolia.tsumeq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Canvas に描く道具 (BoardView はオフスクリーンのビットマップに描く)
 */
public class GraphTool {
	protected Canvas canvas;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setBitmap(Bitmap bmp) {
		canvas = new Canvas(bmp);
	}

	public void drawColor(int color) {
		canvas.drawColor(color);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setFontSize(int size) {
		paint.setTextSize(size);
	}

	public int stringWidth(String str) {
		return (int)paint.measureText(str);
	}

	// y は文字のベースライン
	public void drawString(String str, int x, int y) {
		canvas.drawText(str, x, y, paint);
	}

	// 縁取り文字：縁の色で太く書いてから、文字の色を上に重ねる
	public void drawWakuString(String str, int x, int y, int color, int edge) {
		paint.setColor(edge);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The width-6 stroke thickens the edge-colored glyph; style and width are then reset, so
		// later text draws unstroked in the given color.
		paint.setStrokeWidth(6);
		canvas.drawText(str, x, y, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(color);
		canvas.drawText(str, x, y, paint);
	}

	// 幅 w、高さ h の塗りつぶし
	public void fillRect(int x, int y, int w, int h) {
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
	}

	public void drawBitmap(Bitmap bmp, Rect src, Rect dst) {
		canvas.drawBitmap(bmp, src, dst, null);
	}

	// 画像全体を dst に拡大縮小して描く
	public void drawBitmapMatrix(Bitmap bmp, Rect dst) {
		// For example, a 100x50 bitmap drawn into a 200x100 rect at (10, 20) is scaled by 2 on
		// both axes, then shifted so its top-left lands at (10, 20).
		Matrix m = new Matrix();
		m.setScale((float)dst.width() / bmp.getWidth(), (float)dst.height() / bmp.getHeight());
		m.postTranslate(dst.left, dst.top);
		canvas.drawBitmap(bmp, m, null);
	}
}
