/*
 * Shows a yes/cancel alert whose message is the title set through setTitle, and runs the given
 * Runnable only when the positive button is pressed. The setters return this so they can be
 * chained before show(). Cancel only closes the dialog.
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

public class AreYouSureDialog {

    private final Activity activity;
    private final Runnable listener;
    private String title;
    /**
     * Positive label used unless setButton replaces it before show().
     */
    private String button = "Evet";

    public AreYouSureDialog(Activity activity, Runnable listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public AreYouSureDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public AreYouSureDialog setButton(String button) {
        this.button = button;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(title)
                .setPositiveButton(button, (dialog, which) -> listener.run())
                .setNegativeButton("İptal", null)
                .show();
    }
}
