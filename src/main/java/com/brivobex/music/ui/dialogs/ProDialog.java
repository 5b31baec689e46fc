package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the user of the pro version. No purchase is made in this app.
 */
public class ProDialog {

    private final Activity activity;

    public ProDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Pro sürüm")
                .setMessage("Reklamsız ve sınırsız kaydetmek için uygulamanın pro sürümünü deneyin.")
                .setPositiveButton("Tamam", null)
                .show();
    }
}
