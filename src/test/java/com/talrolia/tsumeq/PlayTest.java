/*
 * Drives the running game through taps on BoardView. position loads problem 1 once per test, then
 * overwrites the board, hands and move limit and reruns init_kifu, so the view plays the new
 * position. A tap on a square or a hand slot (240 + kind) selects or moves a piece. frames lets
 * the view draw, and during those draws the engine replies or the result is judged. Toasts,
 * dialogs and saved preferences show the outcome.
 */
package com.talrolia.tsumeq;

import static com.talrolia.tsumeq.BoardTest.sq;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 盤をタッチして問題を指す（局面は第1問を読み込んだ盤に置きなおす）
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PlayTest extends ScreenTest {
	static final int GYOKU = 0x88, FU = 1, KEI = 3, GIN = 4, KIN = 5, HI = 7, OU = 8;

	Board b;

	// 第1問を始めてから局面を置きかえる：{升目, 駒, …}、攻方の持ち駒 (種類)
	void position(int tesuu, int[] ban, int... hand) throws Exception {
		if (b == null) {
			start();
			tapToProblem();
			b = board();
		}
		// Only squares with file index 1..9 are cleared, keeping the -1 border.
		for (int z = 0x11; z <= 0x99; z++) if ((z & 15) >= 1 && (z & 15) <= 9) b.init_ban[z] = 0;
		for (int k = 1; k <= 7; k++) b.mo[0][k] = b.mo[1][k] = 0;
		for (int i = 0; i < ban.length; i += 2) b.init_ban[ban[i]] = ban[i + 1];
		for (int k : hand) b.mo[0][k]++;
		b.tsume_tesuu = tesuu;
		b.init_kifu();
		// Clears earlier toasts, so each check reads the message this position caused.
		ShadowToast.reset();
	}

	void move(int bz, int az) {
		tapZ(bz);
		tapZ(az);
	}

	@Test
	public void movesAndEngineReplies() throws Exception {
		position(3, new int[] {sq(5, 1), GYOKU, sq(5, 3), KIN});
		move(sq(5, 1), sq(5, 2));	// 玉方の駒は選べない
		assertEquals(0, b.tesuu);
		move(sq(5, 3), sq(5, 2));
		assertEquals(KIN, b.init_ban[sq(5, 2)]);
		frames(6);
		assertEquals(2, b.tesuu);
		// With one attacker move left, the search finds the king's capture of the gold as an
		// escape and plays it.
		assertEquals(GYOKU, b.init_ban[sq(5, 2)]);
		assertEquals(1, b.mo[1][KIN]);
	}

	@Test
	public void dropsFromHand() throws Exception {
		position(3, new int[] {sq(5, 1), GYOKU}, KIN);
		move(240 + KIN, sq(5, 2));
		assertEquals(KIN, b.init_ban[sq(5, 2)]);
		assertEquals(0, b.mo[0][KIN]);
	}

	@Test
	public void rejectsNoCheckSelfCheckAndPawnDropMate() throws Exception {
		position(3, new int[] {sq(5, 1), GYOKU, sq(5, 5), KIN});
		// A gold on 5四 does not check 5一, so the move is refused and undone.
		move(sq(5, 5), sq(5, 4));
		frames(6);
		assertEquals("王手になっていません", ShadowToast.getTextOfLatestToast());
		assertEquals(KIN, b.init_ban[sq(5, 5)]);
		assertEquals(0, b.tesuu);

		// The rook moving from 9五 to 1五 checks 1一 but opens file 9 from the defender rook to the
		// attacker king.
		position(3, new int[] {sq(1, 1), GYOKU, sq(9, 1), 0x80 + HI, sq(9, 9), OU, sq(9, 5), HI});
		move(sq(9, 5), sq(1, 5));
		frames(6);
		assertEquals("自玉が取られてしまいます", ShadowToast.getTextOfLatestToast());
		assertEquals(HI, b.init_ban[sq(9, 5)]);

		// The knight on 2一 and the gold on 2三 leave the king no escape after a pawn on 1二.
		position(3, new int[] {sq(1, 1), GYOKU, sq(2, 1), 0x80 + KEI, sq(2, 3), KIN}, FU);
		move(240 + FU, sq(1, 2));
		frames(6);
		assertEquals("打歩詰です", ShadowToast.getTextOfLatestToast());
		assertEquals(1, b.mo[0][FU]);
		assertEquals(0, b.tesuu);
	}

	@Test
	public void asksPromotionUnlessForced() throws Exception {
		position(3, new int[] {sq(5, 1), GYOKU, sq(4, 3), GIN});
		move(sq(4, 3), sq(4, 2));
		assertEquals("成りますか？", dialogText());
		click(OK);
		assertEquals(GIN + 8, b.init_ban[sq(4, 2)]);
		frames(6);

		position(3, new int[] {sq(5, 1), GYOKU, sq(4, 3), GIN});
		move(sq(4, 3), sq(4, 2));
		click(NO);
		assertEquals(GIN, b.init_ban[sq(4, 2)]);
		frames(6);

		position(3, new int[] {sq(5, 1), GYOKU, sq(6, 4), KEI});
		Object asked = ShadowAlertDialog.getLatestAlertDialog();
		move(sq(6, 4), sq(5, 2));
		// The knight moving from 6四 to 5二 lands on rank 2, where it could not move unpromoted, so
		// no new dialog opens and it promotes.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(KEI + 8, b.init_ban[sq(5, 2)]);
	}

	// 詰ませると正解、進み具合を保存して話の続きへ、次の起動で「前回の続きから」
	@Test
	public void mateSolvesAndSaves() throws Exception {
		// One-move problem: a gold drop on 5二, protected by the 5三 pawn, mates.
		position(1, new int[] {sq(5, 1), GYOKU, sq(5, 3), FU}, KIN);
		int at = SC.getScenarioPos();
		move(240 + KIN, sq(5, 2));
		frames(6);
		assertEquals("正解です！", dialogText());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("SolvedNum", 0));
		click(OK);
		assertTrue(SC.getScenarioPos() > at);
		assertFalse(screenText().contains("手詰"));
		start();
		assertTrue(screenText().contains("前回の続きから"));
	}

	@Test
	public void tooManyMovesResetsProblem() throws Exception {
		// The gold on 5二 checks but the king takes it, so one move is not enough, and OK restores
		// the start.
		position(1, new int[] {sq(5, 1), GYOKU, sq(5, 3), KIN});
		move(sq(5, 3), sq(5, 2));
		frames(6);
		assertEquals("手数が多すぎます。1手以内に詰ませてください", dialogText());
		click(OK);
		assertEquals(0, b.tesuu);
		assertEquals(KIN, b.init_ban[sq(5, 3)]);
		assertEquals(GYOKU, b.init_ban[sq(5, 1)]);
	}

	@Test
	public void hintShowsHint() throws Exception {
		start();
		tapToProblem();
		tapZ(0xFA);
		assertEquals(board().hint_str, dialogText());
		assertTrue(board().hint_str.length() > 0);
	}

	// まった：確認してから２手戻す
	@Test
	public void mattaTakesBackTwoMoves() throws Exception {
		position(3, new int[] {sq(5, 1), GYOKU, sq(5, 3), KIN});
		move(sq(5, 3), sq(5, 2));
		frames(6);
		tapZ(0xF8);
		assertEquals("待ったしますか？", dialogText());
		click(NO);
		assertEquals(2, b.tesuu);
		tapZ(0xF9);
		click(OK);
		assertEquals(0, b.tesuu);
		assertEquals(KIN, b.init_ban[sq(5, 3)]);
		assertEquals(GYOKU, b.init_ban[sq(5, 1)]);
		// The gold the king captured has left the defender's hand again.
		assertEquals(0, b.mo[1][KIN]);
	}
}
