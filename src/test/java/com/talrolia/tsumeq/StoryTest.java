/*
 * Drives the puzzle story through Robolectric, checking the title, the opening talk, resuming, the
 * ending, music, problem selection and the menu items. Each test starts the activity, taps the
 * screen and then checks the screen text, the dialog text or the scenario position.
 */
package com.talrolia.tsumeq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * 起動、タイトル、会話、問題の選択、説明、メニュー、音
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StoryTest extends ScreenTest {
	/**
	 * Holds every MediaPlayer created during a test, in creation order, so the last one is the
	 * newest.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void media() {
		// Each data source reports a 60-second duration and no preparation delay, so shadowed
		// players can start playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	/**
	 * Saves the solved count in default shared preferences and must be called before start() so
	 * the activity sees it; commit writes synchronously.
	 */
	void solved(int n) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("SolvedNum", n).commit();
	}

	@Test
	public void startShowsTitle() throws Exception {
		start();
		assertEquals(Scenario.BASE_PHOTO, SC.getScenario().pos);
		assertTrue(screenText().contains("START"));
	}

	@Test
	public void titleTalksIntoProblem1() throws Exception {
		start();
		tap(10, 10);
		while (SC.getScenario().pic != 1) tap(10, 10);
		String s = screenText();
		assertTrue(s.contains("妖精\n"));
		assertTrue(s.contains(SC.getScenario().sTalk.substring(0, 14)));
		assertEquals("第1問 （全50問）", tapToProblem());
		assertTrue(dialogText().startsWith("動かしたい駒をタッチして"));
		assertTrue(screenText().contains("1 手詰"));
	}

	@Test
	public void titleUpperHalfResumes() throws Exception {
		// With 3 solved, the title offers to resume, and tapping on leads to problem 3 + 1 = 4.
		solved(3);
		start();
		assertTrue(screenText().contains("前回の続きから"));
		tap(10, 10);
		assertFalse(screenText().contains("前回の続きから"));
		assertEquals("第4問 （全50問）", tapToProblem());
	}

	@Test
	public void endingStays() throws Exception {
		start();
		// Problem 51 is one past the 50 problems, so marking it solved leads into the ending.
		// Thirty taps run through the ending, and one more tap must leave the position unchanged.
		SC.jumpProblem(51);
		v.doSolved();
		for (int i = 0; i < 30; i++) tap(10, 10);
		int end = SC.getScenarioPos();
		tap(10, 10);
		assertEquals(end, SC.getScenarioPos());
		assertTrue(screenText().contains("おしまい"));
	}

	@Test
	public void thinkMusicLoopsAndPauses() {
		start();
		tapToProblem();
		MediaPlayer mp = players.get(players.size() - 1);
		assertTrue(mp.isLooping() && mp.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ac.pause();
		assertFalse(mp.isPlaying());
		ac.resume();
		assertTrue(mp.isPlaying());
	}

	// 設定 → 第2問を選ぶと第2問の場面から
	@Test
	public void menuSelectsProblem() throws Exception {
		solved(1);
		start();
		// Menu.FIRST opens selection for a result, and with one problem solved it lists two
		// entries. Picking index 1 finishes it, and its result code is passed back to the main
		// activity.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		SelectActivity s = Robolectric.buildActivity(SelectActivity.class, i).setup().get();
		ListView lv = s.getListView();
		assertEquals(2, lv.getCount());
		assertEquals("第2問", lv.getItemAtPosition(1));
		shadowOf(lv).performItemClick(1);
		assertTrue(s.isFinishing());
		shadowOf(a).receiveResult(i, shadowOf(s).getResultCode(), null);
		// The scenario position then lies below BASE_PROBLEM, and tapping on reaches problem 2.
		assertTrue(SC.getScenario().pos < Scenario.BASE_PROBLEM);
		assertEquals("第2問 （全50問）", tapToProblem());
	}

	// タイトルの下半分で選択画面、戻ると次の未解決の問題へ
	@Test
	public void titleLowerHalfSelectsAndBackGoesOn() {
		solved(1);
		start();
		// A tap 10 px above the bottom edge hits the title's lower half. Cancelling the selection
		// still leads to the next unsolved problem, 1 + 1 = 2.
		tap(10, v.getHeight() - 10);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SelectActivity.class.getName(), i.getComponent().getClassName());
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertEquals("第2問 （全50問）", tapToProblem());
	}

	@Test
	public void menuAboutAndFinish() {
		start();
		// Menu.FIRST + 2 opens the about screen, whose text is the first child of its content
		// view; Menu.FIRST + 1 then finishes the activity.
		shadowOf(a).clickMenuItem(Menu.FIRST + 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, i).setup().get();
		TextView tv = (TextView)((ViewGroup)about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(tv.getText().toString().contains("「まった」で一手戻します"));
		shadowOf(a).clickMenuItem(Menu.FIRST + 1);
		assertTrue(a.isFinishing());
	}
}
