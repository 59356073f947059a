/*
 * Unit tests for Board, built directly from square and piece pairs, with sq turning shogi file and
 * rank into a square index. reach draws each piece kind's moves on an empty board as a 5x5 picture
 * around 5五, so both sides can be compared against one expected string. The search tests play an
 * attacking check through reply, which first gives the defender every piece not on the board or in
 * the attacker's hand. They then inspect the defender's chosen reply in saizen[0][0].
 */
package com.talrolia.tsumeq;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class BoardTest {
	// 筋・段から升
	static int sq(int file, int rank) {
		// x runs from 1 at file 9 to 9 at file 1; for example, sq(5,5) = 0x55 and sq(1,1) = 0x19.
		return rank * 16 + 10 - file;
	}

	// 升と駒の組で盤を作る
	static Board bd(int... zk) {
		Board b = new Board();
		for (int i = 0; i < zk.length; i += 2) b.init_ban[zk[i]] = zk[i + 1];
		b.init_kifu();
		return b;
	}

	// 玉方の持ち駒を残りの駒すべてに
	static Board rest(Board b) {
		int[] n = KifLoad.KAZU.clone();
		// Counts pieces on the board by unpromoted kind. Squares holding -1 or 0 add nothing, and
		// kings land in index 0.
		for (int z = 0x11; z <= 0x99; z++) n[b.init_ban[z] & 7] -= b.init_ban[z] > 0 ? 1 : 0;
		for (int k = 1; k <= 7; k++) b.mo[1][k] = n[k] - b.mo[0][k];
		return b;
	}

	// ５五の駒の動ける升：５五の周り5x5の模様と盤全体の数
	static String reach(int k, int side) {
		int z0 = sq(5, 5), c = 0;
		Board b = bd(z0, k | side << 7);
		b.tesuu = side;
		char[] s = "..... ..... ..... ..... .....".toCharArray();
		for (int z = 0x11; z <= 0x99; z++) {
			// A destination counts if either the plain or the promoted move is generated; no piece
			// is captured, so tk is 0.
			if (b.check_move(z0, z, 0, 0) + b.check_move(z0, z, 0, 8) == 0) continue;
			c++;
			int x = 10 - (z & 15) - 3, y = (z >> 4) - 3;
			// The window covers files 7..3 and ranks 3..7. Column 4 - x puts file 7 on the left,
			// and each row is five characters plus a space.
			if (x >= 0 && x < 5 && y >= 0 && y < 5) s[y * 6 + 4 - x] = 'x';
		}
		String p = new String(s);
		// Reversing the defender's picture turns it to the attacker's view, so both sides share
		// one expected string.
		return (side == 0 ? p : new StringBuilder(p).reverse().toString()) + " " + c;
	}

	@Test
	public void movesOfEveryKindForBothSides() {
		String gold = "..... .xxx. .x.x. ..x.. ..... 6";
		// A bishop reaches four squares in each of four diagonals from 5五, giving 16. Horse and
		// dragon add four steps, giving 20. Kind 13 has no piece, so its entry and index 0 are
		// empty.
		String[] exp = {"", "..... ..x.. ..... ..... ..... 1", "..x.. ..x.. ..... ..... ..... 4",
				".x.x. ..... ..... ..... ..... 2", "..... .xxx. ..... .x.x. ..... 5", gold,
				"x...x .x.x. ..... .x.x. x...x 16", "..x.. ..x.. xx.xx ..x.. ..x.. 16",
				"..... .xxx. .x.x. .xxx. ..... 8", gold, gold, gold, gold, "",
				"x...x .xxx. .x.x. .xxx. x...x 20", "..x.. .xxx. xx.xx .xxx. ..x.. 20"};
		for (int k = 1; k <= 15; k++) {
			if (k == 13) continue;
			assertEquals("kind " + k, exp[k], reach(k, 0));
			assertEquals("kind 0x8" + k, exp[k], reach(k, 1));
		}
	}

	@Test
	public void slidersStopAndCaptureGoesToHandUnpromoted() {
		int z = sq(5, 5);
		// A capture only matches when tk is the exact code on the target, here 0x8E. The horse
		// goes to hand as a bishop, since 0x8E & 7 = 6.
		Board b = bd(z, 7, sq(5, 3), 1, sq(3, 5), 0x8E);
		assertEquals(1, b.check_move(z, sq(5, 4), 0, 0));
		assertEquals(0, b.check_move(z, sq(5, 3), 1, 0));
		assertEquals(0, b.check_move(z, sq(5, 2), 0, 0));
		assertEquals(0, b.check_move(z, sq(3, 5), 0, 0));
		assertEquals(0, b.check_move(z, sq(2, 5), 0, 0));
		assertEquals(1, b.check_move(z, sq(3, 5), 0x8E, 0));
		b.kifu_do_move(b.pack_te(z, sq(3, 5), 0x8E, 0), 0);
		assertEquals(7, b.init_ban[sq(3, 5)]);
		assertEquals(0, b.init_ban[z]);
		assertEquals(1, b.mo[0][6]);
		assertEquals(1, b.tesuu);
	}

	@Test
	public void dropRules() {
		// Dead ranks: pawn and lance cannot drop on rank 1 and the knight not on ranks 1-2. For
		// the defender (tesuu 1), rank 9 is the pawn's dead rank.
		Board b = bd(sq(5, 5), 1, sq(6, 5), 9, sq(1, 1), 0x88);
		b.mo[0][1] = b.mo[0][2] = b.mo[0][3] = 1;
		b.mo[1][1] = 1;
		int d = 0xFF;
		assertEquals(0, b.check_move(d, sq(5, 4), 1, 0));	// 二歩
		assertEquals(1, b.check_move(d, sq(6, 4), 1, 0));	// と は歩ではない
		assertEquals(0, b.check_move(d, sq(4, 1), 1, 0));
		assertEquals(1, b.check_move(d, sq(4, 2), 1, 0));
		assertEquals(0, b.check_move(d, sq(4, 1), 2, 0));
		assertEquals(1, b.check_move(d, sq(4, 2), 2, 0));
		assertEquals(0, b.check_move(d, sq(4, 2), 3, 0));
		assertEquals(1, b.check_move(d, sq(4, 3), 3, 0));
		assertEquals(0, b.check_move(d, sq(4, 3), 5, 0));	// 持っていない
		assertEquals(0, b.check_move(d, sq(4, 3), 1, 8));
		assertEquals(0, b.check_move(d, sq(1, 1), 2, 0));	// 駒の上
		b.tesuu = 1;
		assertEquals(0, b.check_move(d, sq(4, 9), 1, 0));
		assertEquals(1, b.check_move(d, sq(4, 8), 1, 0));
	}

	@Test
	public void promotionRulesAndNotation() {
		int g1 = sq(5, 4), g2 = sq(3, 3), p = sq(7, 2), n = sq(1, 4), l = sq(9, 3);
		// Promotion is allowed when entering, moving inside or leaving the zone, and never for
		// gold. A pawn reaching rank 1 and a knight reaching rank 2 must promote.
		Board b = bd(g1, 4, g2, 4, p, 1, n, 3, l, 2, sq(4, 4), 5, sq(5, 6), 0x84);
		assertEquals(1, b.check_move(g1, sq(5, 3), 0, 8));	// 入る
		assertEquals(1, b.check_move(g2, sq(3, 2), 0, 8));	// 中で
		assertEquals(1, b.check_move(g2, sq(2, 4), 0, 8));	// 出る
		assertEquals(0, b.check_move(g1, sq(6, 5), 0, 8));	// 外だけ
		assertEquals(0, b.check_move(sq(4, 4), sq(4, 3), 0, 8));
		assertEquals(0, b.check_move(p, sq(7, 1), 0, 0));
		assertEquals(1, b.check_move(p, sq(7, 1), 0, 8));
		assertEquals(0, b.check_move(n, sq(2, 2), 0, 0));
		assertEquals(1, b.check_move(n, sq(2, 2), 0, 8));
		assertEquals(1, b.check_move(l, sq(9, 2), 0, 0));
		assertEquals("３二銀不成", b.change_str(b.pack_te(g2, sq(3, 2), 0, 0)));
		assertEquals("５三銀成", b.change_str(b.pack_te(g1, sq(5, 3), 0, 8)));
		assertEquals("５五金", b.change_str(b.pack_te(sq(4, 4), sq(5, 5), 0, 0)));
		assertEquals("２二香打", b.change_str(b.pack_te(0xFF, sq(2, 2), 2, 0)));
		b.tesuu = 1;
		assertEquals(1, b.check_move(sq(5, 6), sq(5, 7), 0, 8));
		assertEquals(0, b.check_move(g1, sq(5, 3), 0, 8));	// 相手の駒
	}

	@Test
	public void undoRestoresBoardAndHands() {
		Board b = bd(sq(5, 1), 0x88, sq(6, 1), 0x85, sq(5, 3), 4, sq(4, 4), 7);
		b.mo[0][5] = 1;
		b.mo[1][1] = 3;
		int[] ban = b.init_ban.clone();
		int[][] mo = {b.mo[0].clone(), b.mo[1].clone()};
		b.kifu_undo_move();
		// Moves are played without a legality check: a promotion, a capture of a promoted silver
		// (12 goes to hand as 4), and drops by both sides. The 100 undos stop after five.
		b.kifu_do_move(b.pack_te(sq(5, 3), sq(6, 2), 0, 8), 0);
		b.kifu_do_move(b.pack_te(sq(6, 1), sq(6, 2), 12, 0), 0);
		b.kifu_do_move(b.pack_te(sq(4, 4), sq(4, 1), 0, 8), 0);
		b.kifu_do_move(b.pack_te(0xFF, sq(4, 2), 4, 0), 0);
		b.kifu_do_move(b.pack_te(0xFF, sq(5, 2), 5, 0), 0);
		assertEquals(15, b.init_ban[sq(4, 1)]);
		assertEquals(0, b.mo[0][5]);
		assertEquals(0, b.mo[1][4]);
		for (int i = 0; i < 100; i++) b.kifu_undo_move();
		assertArrayEquals(ban, b.init_ban);
		assertArrayEquals(mo, b.mo);
		assertEquals(0, b.tesuu);
	}

	@Test
	public void utifuTsume() {
		int fu = 0xFF << 24 | sq(1, 2) << 16 | 1 << 8;
		// The king on 1一 is boxed in: 2一 is covered by the 3二 gold, 2二 by both golds, and a piece
		// on 1二 is protected by the 1三 gold.
		Board b = bd(sq(1, 1), 0x88, sq(3, 2), 5, sq(1, 3), 5);
		b.mo[0][1] = b.mo[0][5] = 1;
		b.kifu_do_move(fu, 0);
		assertTrue(b.is_king_oute());
		assertTrue(b.is_utifu_tsume(fu));
		b.kifu_undo_move();
		b.kifu_do_move(fu + (4 << 8), 0);	// 金打なら詰み
		assertFalse(b.is_utifu_tsume(fu + (4 << 8)));
		b.kifu_undo_move();
		b.init_ban[sq(3, 2)] = 0;
		b.kifu_do_move(fu, 0);
		assertTrue(b.is_king_oute());
		assertFalse(b.is_utifu_tsume(fu));	// ２一に逃げられる
	}

	// 攻方が te を指して tume_tejun_oute(n)
	static int reply(Board b, int te, int n) {
		// The defender's hand is filled first, so the search can use interposing drops.
		rest(b).kifu_do_move(te, 0);
		b.tume_tejun_oute(n);
		return b.saizen[0][0];
	}

	@Test
	public void searchMateAndEscape() {
		int kin = 0xFF << 24 | sq(5, 2) << 16 | 5 << 8;
		Board b = bd(sq(5, 1), 0x88, sq(5, 3), 1);
		b.mo[0][5] = 1;
		// The gold on 5二, protected by the 5三 pawn, mates at once, so the reply is 0.
		assertEquals(0, reply(b, kin, 1));
		b = bd(sq(5, 1), 0x88);
		b.mo[0][5] = 1;
		int r = reply(b, kin, 3);
		// Without the pawn the king takes the gold; tk 5 is the captured attacker gold.
		assertEquals(b.pack_te(sq(5, 1), sq(5, 2), 5, 0), r);
		b.kifu_do_move(r, 0);
		assertFalse(b.is_king_oute());
	}

	@Test
	public void searchDoesNotMateByPawnDrop() {
		// ２三金に １一玉 のあと、詰ますのは １二歩打（打歩詰）だけ
		Board b = bd(sq(1, 2), 0x88, sq(2, 1), 0x83, sq(2, 4), 5, sq(3, 4), 4);
		b.mo[0][1] = 1;
		// With n = 3 after the check, one more attacker move is allowed. The only mate is the
		// refused pawn drop, so 1一 escapes and no attacker answer follows.
		assertEquals(b.pack_te(sq(1, 2), sq(1, 1), 0, 0), reply(b, b.pack_te(sq(2, 4), sq(2, 3), 0, 0), 3));
		assertEquals(0, b.saizen[0][1]);
	}

	@Test
	public void searchPrefersLongerInterpositionOrCapture() {
		// ９九角打に ２一玉 は３手で詰むが、合駒なら逃れる
		Board b = bd(sq(1, 1), 0x88, sq(1, 2), 0x81, sq(1, 6), 2);
		b.mo[0][6] = b.mo[0][5] = b.mo[0][2] = 1;
		// Only the origin byte is checked: 0xFF means the escape found is an interposing drop.
		assertEquals(0xFF, reply(b, 0xFF << 24 | sq(9, 9) << 16 | 6 << 8, 3) >>> 24);
		// ２二銀打に ４一玉 は３手で詰むが、同飛なら逃れる
		b = bd(sq(3, 1), 0x88, sq(5, 2), 0x87, sq(3, 3), 5);
		b.mo[0][7] = b.mo[0][4] = 1;
		// The rook on 5二 slides through 4二 and 3二 to take the silver; tk 4 is that silver.
		assertEquals(b.pack_te(sq(5, 2), sq(2, 2), 4, 0), reply(b, 0xFF << 24 | sq(2, 2) << 16 | 4 << 8, 3));
	}
}
