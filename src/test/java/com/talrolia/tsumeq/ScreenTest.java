/*
 * Shared base for Robolectric screen tests. start launches the app's main activity and prepares a
 * bitmap canvas, and every frame is one draw of the BoardView onto it. Taps are single ACTION_DOWN
 * events followed by a frame. Private fields of BoardView are read by reflection: b for the game
 * Board and g for the GraphTool, whose canvas history gives the drawn text.
 */
package com.talrolia.tsumeq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * 画面のテストの共通部分：ランチャーから起動し、BoardView をタッチして描く
 */
public abstract class ScreenTest {
	ActivityController<TsumeActivity> ac;
	TsumeActivity a;
	BoardView v;
	Scenario SC = Scenario.getInstance();
	private Canvas canvas;

	void start() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talrolia.tsumeq");
		// setup() takes the activity through create, start, resume and visible, so the view has
		// its size before the canvas is made.
		ac = Robolectric.buildActivity(TsumeActivity.class, intent).setup();
		a = ac.get();
		v = (BoardView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
		// This canvas matches the view size and is separate from the GraphTool canvas that
		// screenText reads.
		canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565));
		frames(1);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) v.draw(canvas);
	}

	void tap(int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(1);
	}

	// 升目 z（手駒 240+k、まった 0xF8、ヒント 0xFA）に当たる点の真ん中のものをタッチする
	void tapZ(int z) {
		List<int[]> hit = new ArrayList<int[]>();
		// Every second pixel is sampled in row order, so the middle hit lies near the middle row
		// of the area that maps to z.
		for (int y = 0; y < v.getHeight(); y += 2) {
			for (int x = 0; x < v.getWidth(); x += 2) {
				if (v.getTouchZ(x, y) == z) hit.add(new int[] {x, y});
			}
		}
		assertTrue("no square " + z, hit.size() > 0);
		int[] p = hit.get(hit.size() / 2);
		tap(p[0], p[1]);
	}

	// 話を進めて、トーストが出る（問題が始まる）まで
	String tapToProblem() {
		// Taps the top-left corner at most 20 times and returns null if no toast appeared.
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) tap(10, 10);
		return ShadowToast.getTextOfLatestToast();
	}

	Board board() throws Exception {
		Field f = BoardView.class.getDeclaredField("b");
		f.setAccessible(true);
		return (Board)f.get(v);
	}

	// これから 20 フレーム（タイトルの点滅ひと回り）に書かれる文字列（GraphTool の Canvas の記録）
	String screenText() throws Exception {
		Field f = BoardView.class.getDeclaredField("g");
		f.setAccessible(true);
		ShadowCanvas sc = shadowOf(((GraphTool)f.get(v)).canvas);
		// The history is cleared first, so only text from the following 20 frames is collected.
		sc.resetCanvasHistory();
		frames(20);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sc.getTextHistoryCount(); i++) sb.append(sc.getDrawnTextEvent(i).text).append('\n');
		return sb.toString();
	}

	String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// ボタンの処理はメッセージで届く
		frames(1);
	}

	static final int OK = AlertDialog.BUTTON_POSITIVE;
	static final int NO = AlertDialog.BUTTON_NEGATIVE;
}
