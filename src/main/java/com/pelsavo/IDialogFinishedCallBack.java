package com.pelsavo;

import android.os.Bundle;

/**
 * Callback interface to the Activity which runs the dialog box
 *
 */
public interface IDialogFinishedCallBack {

    /**
     * These equal DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2), so onClick button
     * ids compare directly.
     */
    public static final int OK_BUTTON = -1;
    public static final int CANCEL_BUTTON = -2;

    void showDialog(int dialogId);

    void showNextDialog(int dialogId, Bundle dataFromPrevious);

    void dialogFinished(ManagedActivityDialog dialog, int buttonId);

}
