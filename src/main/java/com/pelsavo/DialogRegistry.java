package com.pelsavo;

import android.app.Dialog;
import android.util.SparseArray;

/**
 * The dialogs an activity registered, by dialog id. Creating and preparing a dialog for an id is
 * handed to the registered IDialogProtocol; an unknown id creates nothing.
 */
public class DialogRegistry {

	private SparseArray<IDialogProtocol> dialogs = new SparseArray<IDialogProtocol>();

	public void registerDialog(IDialogProtocol dialog) {
		dialogs.put(dialog.getDialogId(), dialog);
	}

	public Dialog create(int id) {
		IDialogProtocol dialog = dialogs.get(id);
		return dialog == null ? null : dialog.create();
	}

	public void prepare(Dialog dialog, int id) {
		IDialogProtocol protocol = dialogs.get(id);
		if (protocol != null) {
			protocol.prepare(dialog);
		}
	}

	public IDialogProtocol getDialog(int id) {
		return dialogs.get(id);
	}

	public void onDestroy() {
		dialogs.clear();
	}
}
