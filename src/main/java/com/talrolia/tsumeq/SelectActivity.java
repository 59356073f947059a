/*
 * Lists problems from 1 to one past the number solved, capped at 51, and returns the chosen
 * problem number as the result code.
 */
package com.talrolia.tsumeq;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 挑戦する問題を選ぶ（第1問から、まだ解いていない最初の問題まで）
 * 選んだ問題番号を結果コードにして戻る
 */
public class SelectActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For example, nSolved 3 gives four items, and 50 or more gives 51.
		int n = Math.min(Scenario.getInstance().nSolved + 1, 51);
		String[] items = new String[n];
		for (int i = 0; i < n; i++) {
			items[i] = "第" + (i + 1) + "問";
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(position + 1);
		finish();
	}
}
