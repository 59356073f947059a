/*
 * Rebuilds the Board from the n-th line (1-based) of a raw text resource. The board field fills
 * init_ban, the hand field fills the attacker's hand, and every piece left over from one full set
 * becomes the defender's hand. init_kifu then clears the record and locates the kings. If reading
 * fails, the board is left as it was.
 */
package com.talrolia.tsumeq;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 詰将棋の問題を res/raw/tsume.txt から読み込む。
 * n 行目が第 n 問：「手数 SFEN盤面 攻方の持ち駒(なければ -) ヒント」を空白で区切る
 */
public class KifLoad {
	static final String KOMA = "PLNSGBRK";
	static final int[] KAZU = {0, 18, 4, 4, 4, 4, 2, 2};	// 一組の駒の数

	public void load(Context c, Board b, int n) {
		String s = null;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				c.getResources().openRawResource(R.raw.tsume), "UTF-8"))) {
			for (int i = 0; i < n; i++) s = r.readLine();
		} catch (IOException e) {
			b.PRT("問題が読めません " + e);
			return;
		}
		String[] f = s.trim().split(" ");
		int[] nokori = KAZU.clone();
		int z = 0x11, su = 0;
		boolean nari = false;
		for (char ch : f[1].toCharArray()) {	// 盤面：段ごとに ９筋から
			if (ch == '/') {
				// '/' moves to file 9 of the next rank; for example, z = 0x1A becomes 0x21.
				z = (z & 0xF0) + 0x11;
			} else if (ch >= '1' && ch <= '9') {
				for (int i = ch - '0'; i > 0; i--) b.init_ban[z++] = 0;
			} else if (ch == '+') {
				nari = true;
			} else {
				int k = KOMA.indexOf(Character.toUpperCase(ch)) + 1;
				// A king's kind 8 masks to index 0, so kings never reach a hand.
				nokori[k & 7]--;
				b.init_ban[z++] = (Character.isLowerCase(ch) ? 0x80 : 0) + k + (nari ? 8 : 0);
				nari = false;
			}
		}
		Arrays.fill(b.mo[0], 0);
		for (char ch : f[2].toCharArray()) {	// 攻方の持ち駒（2P のように数が前）
			if (ch >= '0' && ch <= '9') {
				su = su * 10 + ch - '0';
			} else if (ch != '-') {
				b.mo[0][KOMA.indexOf(ch) + 1] += Math.max(su, 1);
				su = 0;
			}
		}
		for (int k = 1; k <= 7; k++) b.mo[1][k] = nokori[k] - b.mo[0][k];	// 残りは全部玉方
		b.tsume_tesuu = Integer.parseInt(f[0]);
		b.tsume_problem = n;
		b.hint_str = f[3];
		b.init_kifu();
	}
}
