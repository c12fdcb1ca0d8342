/*
 * Contract for one queued step: a display name, plus work that reports its end through the
 * callback it is given.
 */
package com.pelsavo.dialog;

/**
 * 实现耗时操作接口 getProgressName()方法返回进度的名字 doProgress(ProgressFinish progressFinish)并在完成的时候调用
 * progressFinish.progressFinish(true);
 */
public interface ProgressInterface {
	public String getProgressName();

	public void doProgress(ProgressFinish progressFinish);
}
