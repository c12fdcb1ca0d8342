package com.pelsavo.dialog;

/*
 * 实现耗时操作超级牛逼的重要接口
 * 
 * 当耗时操作完成 请调用 progressFinish(true)
 * 
 * 出现错误或异常调用 progressFinish(false)
 */

public interface ProgressFinish {
	/**
	 * Pass true when the work completes normally, false on error.
	 */
	public void progressFinish(boolean finishNormal);
}
