/*
 * Shows the how-to-play text from the about_text string resource in one TextView that fills the
 * activity.
 */
package com.talrolia.tsumeq;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 遊び方の説明
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText(R.string.about_text);
		setContentView(tv);
	}
}
