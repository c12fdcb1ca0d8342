/*
 * Runs a queue of long operations one after another behind a single non-cancelable progress
 * dialog. Steps are queued with putProgress. prepare restarts the queue, and each step's
 * progressFinish callback starts the next one. The message is set on the main thread and the work
 * runs on a new thread. When the queue runs out, or any step reports false, a positive-button
 * click is posted to the main thread.
 */
package com.pelsavo.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.pelsavo.DialogManageFrameActivity;
import com.pelsavo.ManagedActivityDialog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 顺序多个耗时操作的进度条，确认退出对话框 弹出进度条 返回确认对话框 返回null 进度条接口 提供progressFinish方法 告诉对话框消息框进度完成
 * 
 */

public class ContinueProgressDialog extends ManagedActivityDialog implements ProgressFinish {

	private Context context;
	ProgressInterface progressInterface;
	private Handler mainHandler;
	private Iterator<ProgressInterface> progressIterator;
	private ProgressDialog progressDialog;
	/**
	 * The list must not change while a run is under way: the ArrayList iterator in
	 * progressIterator would throw ConcurrentModificationException on its next call.
	 */
	private ArrayList<ProgressInterface> progressList;

	public ContinueProgressDialog(final DialogManageFrameActivity callfrom, int dialogId) {
		super(callfrom, dialogId);
		context = callfrom;
		progressList = new ArrayList<ProgressInterface>(4);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public Dialog create() {
		progressDialog = new ProgressDialog(context);
		// With setCancelable(false) the Back key cannot close the dialog, so it stays up until the
		// queue ends.
		progressDialog.setCancelable(false);
		return progressDialog;
	}

	@Override
	public void prepare(Dialog dialog) {
		// Each time the dialog is shown, a fresh iterator starts the queue again from the first
		// step.
		progressIterator = progressList.iterator();
		// Passing true here starts the first step, the same way a finished step starts the next
		// one.
		progressFinish(true);
	}

	@Override
	public void onClickHook(int position) {
		progressDialog.dismiss();
		setNextDialog(getNullDialog(), null);
	}

	/*
	 * 订阅此类接口的前一个进度完成后开始动作
	 */
	@Override
	public void progressFinish(boolean success) {
		if (success) {
			if (progressIterator.hasNext()) {
				final ProgressInterface progressWork = progressIterator.next();
				// Setting the message touches the UI, so it is posted to the main looper;
				// doProgress may call back from a worker thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(progressWork.getProgressName());
					}
				});
				// Each step gets its own thread, so a step can call progressFinish from that
				// thread and start the next one there.
				new Thread() {
					@Override
					public void run() {
						progressWork.doProgress(ContinueProgressDialog.this);
					}
				}.start();
			} else {
				postPositiveClick();
			}
		} else {
			// A failed step skips every remaining step and ends the run the same way a full run
			// ends.
			postPositiveClick();
		}
	}

	private void postPositiveClick() {
		// onClick is posted to the main looper because progressFinish usually runs on a worker
		// thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onClick(progressDialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}

	public void putProgress(ProgressInterface progress) {
		progressList.add(progress);
	}

	public void removeProgress(ProgressInterface progress) {
		progressList.remove(progress);
	}

	public void removeAllProgress() {
		progressList.clear();
	}
}
