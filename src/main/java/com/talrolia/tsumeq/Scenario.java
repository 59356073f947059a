/*
 * Keeps one shared script for the whole app through getInstance: a list of Action lines with a
 * cursor nPos. load replaces the list with the parsed resource. The cursor moves forward with
 * moveNextScenario or jumps to a problem's line, and getScenario reads the line under it. nSolved
 * is a plain counter, read by SelectActivity.
 */
package com.talrolia.tsumeq;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * シナリオ (res/raw/scenario.txt、１行１項目)
 * pos タブ pic タブ face タブ 台詞
 * pos は 0 中央 1 左 2 右、または BASE_PROBLEM + 問題番号、BASE_PHOTO + 背景番号、
 * BASE_MUSIC + 音番号 (このときほかは 0 と空)
 */
public class Scenario {
	public static final int BASE_PROBLEM = 100;
	public static final int BASE_PHOTO = 200;
	public static final int BASE_MUSIC = 300;

	private static Scenario instance = new Scenario();

	public int nSolved = 0;	// 解いた問題数
	private ArrayList<Action> list = new ArrayList<Action>();
	private int nPos = 0;

	public static Scenario getInstance() {
		return instance;
	}

	// 最初から
	public void init() {
		nPos = 0;
	}

	// シナリオを読み込む（前の内容は置き換える）
	public void load(Context context, Board b) {
		ArrayList<Action> a = new ArrayList<Action>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.scenario), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() == 0) continue;
				// Limit 4 keeps any further tabs inside the talk text.
				String[] s = line.split("\t", 4);
				a.add(new Action(Integer.parseInt(s[0]), Integer.parseInt(s[1]),
						Integer.parseInt(s[2]), s[3]));
			}
			br.close();
		} catch (IOException e) {
			// Lines read before the error are still kept.
			b.PRT("シナリオが読めません " + e);
		}
		list = a;
		b.PRT("シナリオ " + list.size() + "行");
	}

	public Action getScenario() {
		return list.get(nPos);
	}

	public int getScenarioPos() {
		return nPos;
	}

	// 次へ（最後ではそのまま）
	public void moveNextScenario() {
		if (nPos < list.size() - 1) nPos++;
	}

	// 問題 n の位置へ（n = 0 は最初）
	public void jumpProblem(int n) {
		// If no line matches, the cursor stays at 0; with several matches, the last one wins.
		nPos = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).pos == BASE_PROBLEM + n) nPos = i;
		}
	}
}
