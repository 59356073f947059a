package com.talrolia.tsumeq;

/**
 * シナリオの１行
 * pos: 0 中央(語り) 1 左 2 右、または Scenario.BASE_* + 番号 (問題・背景・音楽)
 */
public class Action {
	public int pos;
	public int pic;		// キャラクタ
	public int face;	// 表情
	public String sTalk;

	public Action(int pos, int pic, int face, String sTalk) {
		this.pos = pos;
		this.pic = pic;
		this.face = face;
		this.sTalk = sTalk;
	}
}
