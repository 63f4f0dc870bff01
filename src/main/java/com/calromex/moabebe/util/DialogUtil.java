/*
 * Shows modal alert dialogs in the app's DialogStyle, with either one confirm button or confirm
 * and cancel buttons, taking string resource ids for the title and message.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.calromex.moabebe.R;

/**
 * 확인(OK) / 선택(확인, 취소) 다이얼로그 표시
 */
public class DialogUtil {

    public static void showOkDialog(Context context, int msgRes) {
        // A null listener means pressing the button only dismisses the dialog.
        showOkDialog(context, msgRes, null);
    }

    public static void showOkDialog(Context context, int msgRes, DialogInterface.OnClickListener okListener) {
        // With cancelable off, back and outside touches leave the dialog open, so a button press
        // is the only way to close it.
        new AlertDialog.Builder(context, R.style.DialogStyle).setMessage(msgRes).setCancelable(false)
                .setPositiveButton(R.string.confirm, okListener).show();
    }

    public static void showOkDialog(Context context, int titleRes, int msgRes, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context, R.style.DialogStyle).setTitle(titleRes).setMessage(msgRes).setCancelable(false)
                .setPositiveButton(R.string.confirm, okListener).show();
    }

    public static void showConfirmDialog(Context context, int titleRes, int msgRes, DialogInterface.OnClickListener okListener) {
        // Cancel gets no listener here, so pressing it just dismisses the dialog.
        showConfirmDialog(context, titleRes, msgRes, okListener, null);
    }

    public static void showConfirmDialog(Context context, int titleRes, int msgRes, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context, R.style.DialogStyle).setTitle(titleRes).setMessage(msgRes).setCancelable(false)
                .setPositiveButton(R.string.confirm, okListener)
                .setNegativeButton(R.string.cancel, cancelListener).show();
    }
}
