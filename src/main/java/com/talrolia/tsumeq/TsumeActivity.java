/*
 * Runs a puzzle board screen as a title-less, portrait-locked Activity whose whole content is one
 * BoardView, backed by the shared Scenario singleton. The solved count is restored from default
 * SharedPreferences at creation, and saveSolvedNum writes it back under the same key. Public
 * dialog methods ask the user a question and pass each button's choice to a matching BoardView
 * method. While the activity is resumed, a TickHandler redraws the board every 100 ms. The options
 * menu opens the selection or about screen, and a selection result moves Scenario to another
 * problem.
 */
package com.talrolia.tsumeq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class TsumeActivity extends Activity {

	private Handler mHandler = new Handler();
	private TickHandler tickHandler = null;
	private BoardView mBoardView = null;

	private final int MENU_ID1 = Menu.FIRST;
	private final int MENU_ID2 = Menu.FIRST + 1;
	private final int MENU_ID3 = Menu.FIRST + 2;

	/**
	 * Shared with every other user of Scenario.getInstance(); nSolved here is read and written by
	 * loadSolvedNum, saveSolvedNum and onActivityResult.
	 */
	private Scenario SC = Scenario.getInstance();
	private static final int REQUEST_SELECT_SCENARIO = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Scenario is initialized and its solved count restored before the BoardView is built, so
		// the view is created against the loaded state.
		SC.init();
		loadSolvedNum();
		mBoardView = new BoardView(this);
		setContentView(mBoardView);
	}

	public void PostRunnable(Runnable run) {
		mHandler.post(run);
	}

	public void showDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("成りますか？");
		alert.setPositiveButton("成る", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Promotion is passed as 8 and declining it as 0.
				mBoardView.doNari(8);
			}
		});
		alert.setNegativeButton("成らない", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardView.doNari(0);
			}
		});
		// Back and outside touches cannot close the dialog, so exactly one of the two doNari calls
		// runs.
		alert.show().setCanceledOnTouchOutside(false);
	}
	public void showSolvedDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("正解です！");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardView.doSolved();
			}
		});
		alert.show().setCanceledOnTouchOutside(false);
	}
	public void showGiveupDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage("待ったしますか？");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardView.doUndoMove();
			}
		});
		alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show().setCanceledOnTouchOutside(false);
	}
	public void showOverDialog(String str) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage(str);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBoardView.doMovesOver();
			}
		});
		alert.show().setCanceledOnTouchOutside(false);
	}
	public void showHintDialog(String str) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setMessage(str);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show().setCanceledOnTouchOutside(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBoardView != null) {
			mBoardView.resumeSound();
		}
		animationOn();
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mBoardView != null) {
			mBoardView.pauseSound();
		}
		animationOff();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void animationOn() {
		if (tickHandler == null) {
			tickHandler = new TickHandler();
			// The null check keeps repeated onResume calls from starting a second loop; a delay of
			// 0 queues the first tick at once.
			tickHandler.sleep(0);
		}
	}
	public void animationOff() {
		// The queued message is not removed, so one more tick may still redraw; handleMessage then
		// sees null and stops rescheduling.
		tickHandler = null;
	}

	public class TickHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mBoardView != null) {
				mBoardView.invalidate();
			}
			// Reschedules through the current field, so if animationOn installed a new handler
			// meanwhile, the loop carries on there.
			if (tickHandler != null) {
				tickHandler.sleep(100);
			}
		}
		public void sleep(long delayMills) {
			// Dropping any pending tick first keeps at most one queued per handler.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}

	/////// Menu ///////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ID1, 0, getString(R.string.menu_settei)).setIcon(
			android.R.drawable.ic_menu_manage);
		menu.add(0, MENU_ID2, 1, getString(R.string.menu_finish)).setIcon(
			android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, MENU_ID3, 1, getString(R.string.menu_about)).setIcon(
			android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case MENU_ID1: // 設定
				MoveToSelect();
				break;
			case MENU_ID2: // 終了
				finish();
				break;
			case MENU_ID3: // 説明
				MoveToAbout();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	public void MoveToSelect() {
		Intent stageIntent = new Intent(this, SelectActivity.class);
		startActivityForResult(stageIntent, REQUEST_SELECT_SCENARIO);
	}
	private void MoveToAbout() {
		Intent aboutIntent = new Intent(this, AboutActivity.class);
		// A negative request code returns no result, so onActivityResult is never called for the
		// about screen.
		startActivityForResult(aboutIntent, -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_SELECT_SCENARIO:
				// Negative codes are ignored; 0 reloads the current solved count; n of 1 or more
				// jumps to index n-1, so 5 gives 4.
				if (resultCode >= 0) {
					int nSolved = SC.nSolved;
					if (resultCode >= 1) {
						nSolved = resultCode - 1;
					}
					SC.jumpProblem(nSolved);
					if (mBoardView != null) {
						// Refreshes the board through doSolved, the same call the solved dialog's
						// OK button makes.
						mBoardView.doSolved();
					}
				}
				break;
		}
	}

	public void loadSolvedNum() {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields 0.
		SC.nSolved = spf.getInt("SolvedNum", 0);
	}
	public void saveSolvedNum() {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = spf.edit();
		editor.putInt("SolvedNum", SC.nSolved);
		// commit writes synchronously before returning.
		editor.commit();
	}

}
