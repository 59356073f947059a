package com.talrolia.tsumeq;

import android.view.SurfaceHolder;

/**
 * SurfaceHolder のロックした Canvas に描く GraphTool
 */
public class Graphics extends GraphTool {
	private SurfaceHolder holder;

	public Graphics(SurfaceHolder holder) {
		this.holder = holder;
	}

	// Canvas が取れたら true
	public boolean lock() {
		canvas = holder.lockCanvas();
		return canvas != null;
	}

	public void unlock() {
		holder.unlockCanvasAndPost(canvas);
	}
}
