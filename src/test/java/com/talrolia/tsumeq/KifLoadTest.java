/*
 * Checks every problem in the raw resource against the engine. The hint text must name exactly one
 * legal first move. After it, the defender's best reply and the engine's answer are played in turn
 * until the defender is mated within the stated move count. A second test reloads over a used
 * board to show that loading resets the move count, line, hands and pieces.
 */
package com.talrolia.tsumeq;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KifLoadTest {
	static Board load(Board b, int n) {
		new KifLoad().load(RuntimeEnvironment.getApplication(), b, n);
		return b;
	}

	// 指せる手のうち表記がヒントと同じ手（ただ一つ）
	static int hintMove(Board b) {
		int found = 0;
		// Tries every own-piece square and the drop origin 0xFF, with every destination, kind
		// (drops only) and promotion flag. It keeps the move whose notation equals the hint;
		// finding a second one fails.
		for (int bz = 0x11; bz <= 0xFF; bz++) {
			if (bz != 0xFF && (bz > 0x99 || b.init_ban[bz] <= 0 || b.init_ban[bz] > 0x7F)) continue;
			for (int az = 0x11; az <= 0x99; az++) {
				for (int k = 1; k <= (bz == 0xFF ? 7 : 1); k++) {
					for (int nf = 0; nf <= 8; nf += 8) {
						int te = b.pack_te(bz, az, bz == 0xFF ? k : b.init_ban[az], nf);
						if (b.init_ban[az] >= 0 && b.change_str(te).equals(b.hint_str) && b.check_move(te) != 0) {
							assertEquals(b.hint_str, 0, found);
							found = te;
						}
					}
				}
			}
		}
		assertNotEquals(b.hint_str, 0, found);
		return found;
	}

	@Test
	public void everyProblemMatesAlongHintAndEngineLine() {
		for (int n = 1; n <= 51; n++) {
			Board b = load(new Board(), n);
			String id = "第" + n + "問 ";
			int te = hintMove(b);
			b.kifu_do_move(te, 0);
			assertFalse(id, b.is_utifu_tsume(te));
			for (;;) {
				assertTrue(id + b.tesuu, b.is_king_oute());
				b.tume_tejun_oute(b.tsume_tesuu);
				if (b.saizen[0][0] == 0) break;
				int next = b.saizen[0][1];
				assertNotEquals(id + "逃れ", 0, next);
				b.kifu_do_move(b.saizen[0][0], 0);
				b.kifu_do_move(next, 0);
			}
			// The whole line, hint move included, must fit in the stated move count.
			assertTrue(id + b.tesuu, b.tesuu <= b.tsume_tesuu);
		}
	}

	@Test
	public void loadsNumberLengthHandsAndHint() {
		Board b = load(new Board(), 51);
		b.kifu_do_move(hintMove(b), 0);
		// Set so the test can see that loading clears saizen.
		b.saizen[0][0] = 1;
		load(b, 1);		// 1 8k/8p/8G/9/9/9/9/9/9 G ２二金打
		assertEquals(1, b.tsume_problem);
		assertEquals(1, b.tsume_tesuu);
		assertEquals("２二金打", b.hint_str);
		assertEquals(0, b.tesuu);
		assertEquals(0, b.saizen[0][0]);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 0, 0}, b.mo[0]);
		assertArrayEquals(new int[] {0, 17, 4, 4, 4, 2, 2, 2}, b.mo[1]);
		int on = 0;
		for (int z = 0x11; z <= 0x99; z++) on += b.init_ban[z] > 0 ? 1 : 0;
		assertEquals(3, on);
		assertEquals(0x88, b.init_ban[0x19]);
		assertEquals(0x81, b.init_ban[0x29]);
		assertEquals(5, b.init_ban[0x39]);
		// Undo at tesuu 0 changes nothing, so the move played on problem 51 is not replayed onto
		// problem 1.
		b.kifu_undo_move();
		assertEquals(5, b.init_ban[0x39]);
	}
}
