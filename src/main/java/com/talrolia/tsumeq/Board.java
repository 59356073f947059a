/*
 * Holds a tsume position on a 256-entry array where every square outside files and ranks 1..9 is
 * -1, so walks stop at the edge, together with both hands, and plays, undoes and generates moves
 * packed into one int. gen fills list[d]; for the search it keeps a move only after playing it
 * with mv and taking it back with um to see who is in check. seme and uke recurse into each other
 * one ply deeper at a time, and each ply owns its own list and saizen row. tume_tejun_oute runs
 * this search right after an attacking check and leaves the defender's best reply and the line
 * that follows in saizen[0].
 */
package com.talrolia.tsumeq;

import java.util.Arrays;

/**
 * 盤面・指し手・詰み探索（ゲームのエンジン全体）
 * 升 z = (y+1)*16 + (x+1)、盤外は -1。
 * 駒 1歩 2香 3桂 4銀 5金 6角 7飛 8玉、成駒は +8。攻方(先手)はそのまま、玉方(後手)は 0x80 を足す。
 * 指し手 te = bz<<24 | az<<16 | tk<<8 | nf（bz=0xFF は打つ手で tk は打つ駒、nf=8 は成り）
 */
public class Board {
	static final int MAXD = 32;
	static final int ALL = 9999;
	/**
	 * Offsets to the eight neighbours: -16 is toward rank 1, which is the attacker's forward, and
	 * DIR[7-i] is -DIR[i].
	 */
	static final int[] DIR = {-17, -16, -15, -1, 1, 15, 16, 17};
	// 駒ごとの一歩の利きと走る利き（攻方から見た DIR のビット）
	static final int[] STEP  = {0, 0x02, 0, 0, 0xA7, 0x5F, 0, 0, 0xFF, 0x5F, 0x5F, 0x5F, 0x5F, 0, 0x5A, 0xA5};
	/**
	 * Bit i means DIR[i] in the mover's own frame: 0x02 is DIR[1], so the pawn steps and the lance
	 * slides forward. The knight has no bits and is handled by its own checks.
	 */
	static final int[] SLIDE = {0, 0, 0x02, 0, 0, 0, 0xA5, 0x5A, 0, 0, 0, 0, 0, 0, 0xA5, 0x5A};
	static final String KOMA = "・歩香桂銀金角飛玉と杏圭全・馬竜";

	/**
	 * 0 is empty and -1 off board; otherwise the kind, plus 8 when promoted, plus 0x80 for the
	 * defender. For example, 0x8E is a defender horse.
	 */
	public int init_ban[] = new int[256];	// 盤面
	public int mo[][] = new int[2][8];		// 持ち駒 [0]攻方 [1]玉方
	public int tesuu;						// 問題開始からの手数（偶数で攻方の番）
	public int tsume_tesuu;					// 何手詰か
	public int tsume_problem;				// 問題番号
	public String hint_str = "";
	public int n_kati[] = {0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};	// 成れる駒
	/**
	 * seme and uke write the move of ply d at [d][0] and copy row d+1 after it; a 0 ends the line.
	 */
	public int saizen[][] = new int[MAXD][MAXD];	// 最善手順 [深さ][手]

	private int kifu[] = new int[1024];
	private int gyoku[] = new int[2];		// 玉の位置（なければ 0）
	private int list[][] = new int[MAXD][1000];
	/**
	 * Holds the stamp st had when a square was marked; only squares equal to the current stamp
	 * count, so nothing needs clearing between calls.
	 */
	private int mk[] = new int[256];		// 王手駒・合駒の升の印
	private int st;
	private int gd, gn, glim;
	private boolean gsel;
	private TsumeSub ts = new TsumeSub();

	public Board() {
		for (int z = 0; z < 256; z++) {
			int x = z & 15, y = z >> 4;
			init_ban[z] = (x >= 1 && x <= 9 && y >= 1 && y <= 9) ? 0 : -1;
		}
	}

	public void PRT(String s) {
		System.out.println(s);
	}

	public void debug() {
		for (int y = 16; y < 160; y += 16) {
			String s = "";
			for (int x = 1; x <= 9; x++) {
				int k = init_ban[y + x];
				s += (k > 128 ? "v" : " ") + KOMA.charAt(k & 15);
			}
			PRT(s);
		}
		PRT("持駒 攻:" + Arrays.toString(mo[0]) + " 玉方:" + Arrays.toString(mo[1]) + " 手数=" + tesuu);
	}

	// 問題を並べた後に呼ぶ：手数・棋譜・最善手順を消し、玉の位置を探す
	void init_kifu() {
		tesuu = 0;
		Arrays.fill(kifu, 0);
		for (int[] a : saizen) Arrays.fill(a, 0);
		gyoku[0] = gyoku[1] = 0;
		for (int z = 0x11; z < 0xA0; z++) {
			if ((init_ban[z] & 0x7F) == 8) gyoku[init_ban[z] >> 7] = z;
		}
	}

	public int pack_te(int bz, int az, int tk, int nf) {
		return bz << 24 | az << 16 | tk << 8 | nf;
	}

	public int get_az(int te) {
		return te >> 16 & 255;
	}

	// 奥から数えた段（1 が一番奥）
	private static int dan(int z, int s) {
		return s == 0 ? z >> 4 : 10 - (z >> 4);
	}

	// 行き所のない段：奥からこの段までは成らずに行けない（歩・香 1、桂 2、ほかは 0）
	private static int ikidokoro(int k) {
		return k == 1 || k == 2 ? 1 : k == 3 ? 2 : 0;
	}

	private static boolean is_utifu(int te) {
		return (te & 0xFF00FF00) == 0xFF000100;
	}

	public int check_move(int bz, int az, int tk, int nf) {
		return check_move(pack_te(bz, az, tk, nf));
	}

	// 手番の側がルール上指せる手なら 1
	public int check_move(int te) {
		// Uses row MAXD-1, which the search never reaches: at most 12 attacker moves keep it to
		// rows up to 24. Matching is exact, so tk must be the code on az (0 if empty), and moves
		// that leave one's own king attacked still count.
		int n = gen(MAXD - 1, true, ALL);
		for (int i = 0; i < n; i++) {
			if (list[MAXD - 1][i] == te) return 1;
		}
		return 0;
	}

	/**
	 * Plays the move without any check. A drop's side comes from tesuu, a board move's side from
	 * the moving piece. A capture adds tk & 7 to the hand, so a horse 0x8E gives a bishop (6).
	 */
	public void move_hit(int bz, int az, int tk, int nf) {
		if (bz == 0xFF) {
			int s = tesuu & 1;
			mo[s][tk]--;
			init_ban[az] = s << 7 | tk;
		} else {
			int p = init_ban[bz], s = p >> 7;
			if (tk != 0) mo[s][tk & 7]++;	// 取った駒は成りを戻して持ち駒へ
			init_ban[az] = p + nf;
			init_ban[bz] = 0;
			if ((p & 15) == 8) gyoku[s] = az;
		}
		tesuu++;
	}

	/**
	 * Inverse of move_hit with the same arguments; tk must be the full captured code, side bit
	 * included, since it is written back to az.
	 */
	public void remove_hit(int bz, int az, int tk, int nf) {
		tesuu--;
		if (bz == 0xFF) {
			mo[tesuu & 1][tk]++;
			init_ban[az] = 0;
		} else {
			int p = init_ban[az] - nf, s = p >> 7;
			init_ban[bz] = p;
			init_ban[az] = tk;
			if (tk != 0) mo[s][tk & 7]--;
			if ((p & 15) == 8) gyoku[s] = bz;
		}
	}

	private void mv(int te) {
		move_hit(te >>> 24, te >> 16 & 255, te >> 8 & 255, te & 255);
	}

	private void um(int te) {
		remove_hit(te >>> 24, te >> 16 & 255, te >> 8 & 255, te & 255);
	}

	// 棋譜に記録して指す（第2引数は使わない）
	public void kifu_do_move(int te, int f) {
		kifu[tesuu] = te;
		mv(te);
	}

	public void kifu_undo_move() {
		if (tesuu > 0) um(kifu[tesuu - 1]);
	}

	// 玉方の玉に王手がかかっているか
	public boolean is_king_oute() {
		return kiki(gyoku[1], 0, 0) > 0;
	}

	// 攻方の玉（あれば）に利きがあるか
	public boolean is_my_king_oute() {
		return kiki(gyoku[0], 1, 0) > 0;
	}

	// te（指した後）が打歩詰か
	public boolean is_utifu_tsume(int te) {
		// Call after the drop, with the defender to move. gen stops at the first legal reply (lim
		// 1), so 0 means no escape.
		return is_utifu(te) && is_king_oute() && gen(MAXD - 1, false, 1) == 0;
	}

	private static String name(int k) {
		return (k >= 10 && k <= 12 ? "成" : "") + KOMA.charAt(k >= 10 && k <= 12 ? k - 8 : k);
	}

	// 指し手を日本語の表記に（指す前でも後でもよい）
	public String change_str(int te) {
		int bz = te >>> 24, az = te >> 16 & 255, tk = te >> 8 & 255, nf = te & 255;
		// az & 15 is 10 - file, so 9 - (az & 15) picks that file's digit; for example, 0x27 gives
		// ３二.
		String s = "" + "１２３４５６７８９".charAt(9 - (az & 15)) + "一二三四五六七八九".charAt((az >> 4) - 1);
		if (bz == 0xFF) return s + name(tk) + "打";
		int p = init_ban[bz] != 0 ? init_ban[bz] : init_ban[az] - nf, k = p & 15, side = p >> 7 & 1;
		s += name(k);
		if (nf != 0) return s + "成";
		if (n_kati[k] != 0 && (dan(bz, side) <= 3 || dan(az, side) <= 3)) s += "不成";
		return s;
	}

	// z に side の駒の利きがいくつあるか。m!=0 なら利いている駒から z の手前まで mk に印
	private int kiki(int z, int side, int m) {
		if (z == 0) return 0;
		int c = 0;
		for (int i = 0; i < 8; i++) {
			// The piece found beyond z moves by -d toward z. In the attacker's frame that is
			// DIR[7-i]; the defender's frame is flipped, so its bit is i.
			int d = DIR[i], t = z + d, k, b = 1 << (side == 0 ? 7 - i : i);
			while ((k = init_ban[t]) == 0) t += d;
			if (k < 0 || k >> 7 != side) continue;
			k &= 15;
			if ((SLIDE[k] & b) != 0 || t == z + d && (STEP[k] & b) != 0) {
				c++;
				for (; m != 0 && t != z; t -= d) mk[t] = m;
			}
		}
		// Knights: an attacker knight on z+31 or z+33, or a defender knight on z-33 or z-31, jumps
		// to z. The t >= 0 test guards z-33 near rank 1.
		for (int t = z + (side == 0 ? 31 : -33), j = 0; j < 2; j++, t += 2) {
			if (t >= 0 && init_ban[t] == (side << 7 | 3)) {
				c++;
				if (m != 0) mk[t] = m;
			}
		}
		return c;
	}

	// 手を list[d] に作って数を返す。
	// all: 指せる手すべて（王手放置も含む）
	// !all: 攻方は王手になる手、玉方は王手を外す手だけ（lim 個で打ち切り）。玉方は王手をかけられているときだけ
	private int gen(int d, boolean all, int lim) {
		int s = tesuu & 1, kz = gyoku[1], m = ++st;
		gd = d;
		gn = 0;
		glim = lim;
		gsel = !all;
		if (all) {
			Arrays.fill(mk, m);
		} else if (s == 0) {	// 玉から見通せる升と桂の位置にだけ打つ
			// Attacker drops go only to empty squares in line with the defender king or a knight's
			// jump from it. Board moves stay free, and add keeps only real checks.
			for (int i = 0; i < 8; i++) {
				for (int t = kz + DIR[i]; init_ban[t] == 0; t += DIR[i]) mk[t] = m;
			}
			mk[kz + 31] = mk[kz + 33] = m;
		} else if (kiki(kz, 0, m) > 1) {
			m = -1;		// 両王手は玉を動かすだけ
		}
		// j = -1 visits the own king first, so with lim 1 a legal king move is the one kept.
		for (int j = -1; j < 160; j++) {	// 玉を先に
			int z = j < 0 ? gyoku[s] : j, p = init_ban[z], k = p & 15;
			if (p <= 0 || p >> 7 != s || j >= 0 && z == gyoku[s]) continue;
			boolean free = all || s == 0 || k == 8;
			for (int i = 0; i < 8; i++) {
				int b = 1 << i, dd = s == 0 ? DIR[i] : -DIR[i], t = z, q;
				if (((STEP[k] | SLIDE[k]) & b) == 0) continue;
				do {
					t += dd;
					q = init_ban[t];
					if (q < 0 || q != 0 && q >> 7 == s) break;
					if (free || mk[t] == m) nari(z, t, p, q, s);
				} while (q == 0 && (SLIDE[k] & b) != 0);
			}
			for (int t = z + (s == 0 ? -33 : 31), i = 0; k == 3 && i < 2; i++, t += 2) {
				int q = t < 0 ? -1 : init_ban[t];
				if ((q == 0 || q > 0 && q >> 7 != s) && (free || mk[t] == m)) nari(z, t, p, q, s);
			}
		}
		for (int k = 1; k <= 7; k++) {
			for (int t = 0x11; mo[s][k] > 0 && t < 0xA0; t++) {
				if (init_ban[t] != 0 || mk[t] != m || dan(t, s) <= ikidokoro(k) || k == 1 && nifu(t, s)) continue;
				add(0xFF << 24 | t << 16 | k << 8, s);
			}
		}
		return gn;
	}

	private boolean nifu(int t, int s) {
		for (int z = 16 + (t & 15); z < 160; z += 16) {
			if (init_ban[z] == (s << 7 | 1)) return true;
		}
		return false;
	}

	// 成・不成を作る（行き所のない駒は成るだけ）
	private void nari(int z, int t, int p, int q, int s) {
		int k = p & 15, te = z << 24 | t << 16 | q << 8;
		if (n_kati[k] != 0 && (dan(z, s) <= 3 || dan(t, s) <= 3)) add(te | 8, s);
		if (dan(t, s) > ikidokoro(k)) add(te, s);
	}

	private void add(int te, int s) {
		if (gn >= glim) return;
		if (gsel) {
			mv(te);
			// Judged after playing the move: a check is kept only for an attacker move that leaves
			// the attacker's own king unattacked, and no check only for a defender move.
			boolean ok = is_king_oute() ? s == 0 && !is_my_king_oute() : s == 1;
			um(te);
			if (!ok) return;
		}
		list[gd][gn++] = te;
	}

	// 攻方の番：攻方 m 手以内で詰むか。詰めば手順を saizen[d] に
	private boolean seme(int d, int m) {
		int n = gen(d, false, ALL);
		for (int i = 0; i < n; i++) {
			int te = list[d][i];
			mv(te);
			int r = uke(d + 1, m - 1);
			um(te);
			// r == 0 means the check leaves no reply. It is refused when the check was a pawn
			// drop, since that would be mate by pawn drop.
			if (r > 0 || r == 0 && !is_utifu(te)) {
				saizen[d][0] = te;
				System.arraycopy(saizen[d + 1], 0, saizen[d], 1, MAXD - 1);
				return true;
			}
		}
		return false;
	}

	// 玉方の番（王手を受けている）：攻方が残り m 手で詰ませられない応手があれば -1、
	// なければ詰みまでの攻方の手数が一番長い応手の手数（応手がなければ 0）。応手と手順を saizen[d] に
	private int uke(int d, int m) {
		ts.beta++;
		ts.beta_max_depth = Math.max(ts.beta_max_depth, d);
		int n = gen(d, false, m > 0 ? ALL : 1), best = 0;
		saizen[d][0] = 0;
		if (n == 0) ts.itte_tumi++;
		for (int i = 0; i < n; i++) {
			int te = list[d][i], j = 1;
			// j rises from 1 until seme mates in j attacker moves or j passes m, which gives the
			// shortest mate after this reply.
			mv(te);
			while (j <= m && !seme(d + 1, j)) j++;
			um(te);
			// The first reply that survives m attacker moves is returned at once as an escape, and
			// its line ends after it.
			if (j > m) {
				saizen[d][0] = te;
				saizen[d][1] = 0;
				return -1;
			}
			// Among replies that get mated, the one with the longest mate is kept; on a tie the
			// earlier one stays.
			if (j > best) {
				best = j;
				saizen[d][0] = te;
				System.arraycopy(saizen[d + 1], 0, saizen[d], 1, MAXD - 1);
			}
		}
		return best;
	}

	// 王手の直後に呼ぶ：n 手詰として玉方の最善の応手を saizen[0][0] に（詰んでいれば 0）、続く手順を saizen[0][1..] に
	public void tume_tejun_oute(int n) {
		// Called after the check, with tesuu odd. A 3-move problem after move 1 leaves (3-1)/2 = 1
		// attacker move, a 1-move problem leaves 0, and at most 12 are searched.
		ts.max_n = Math.max(0, Math.min((n - tesuu) / 2, 12));
		ts.beta = ts.beta_max_depth = ts.itte_tumi = 0;
		int r = uke(0, ts.max_n);
		PRT("探索 残り" + ts.max_n + "手 結果=" + r + " 局面数=" + ts.beta + " 深さ=" + ts.beta_max_depth + " 詰み=" + ts.itte_tumi);
	}
}
