/*
 * Renders the app's launch screen off-device and saves it as a picture. The package's launcher
 * intent starts TsumeActivity through Robolectric, with native graphics and a fixed 360x640 dp
 * portrait screen. The decor view is then drawn into an ARGB bitmap, which is written to
 * target/start.png.
 */
package com.talrolia.tsumeq;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 起動：ランチャーの Intent で TsumeActivity を開き、画面を target/start.png に書き出す
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talrolia.tsumeq");
		TsumeActivity a = Robolectric.buildActivity(TsumeActivity.class, intent).setup().get();
		View v = a.getWindow().getDecorView();
		// The decor view already has its laid-out size once setup() has run, and the w360dp-h640dp
		// qualifiers fix that size.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// タイトルの文字は点滅するので、表示されるフレームまで描く
		for (int i = 0; i < 8; i++) {
			// Each pass redraws onto the same bitmap, so only the last frame is kept.
			v.draw(new Canvas(bmp));
		}
		File f = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("画面: " + f.getAbsolutePath());
	}
}
