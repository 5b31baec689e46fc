/*
 * Asks for one line of text in an alert holding an EditText. On OK the trimmed text goes to the
 * listener, but only when it is not empty. setSetHintAsText also puts the hint into the field as
 * editable text, so the user starts from the current value.
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.util.function.Consumer;

public class SingleInputDialog {

    private final Activity activity;
    private final Consumer<String> listener;
    private String title;
    private String hint;
    /**
     * When false the hint is only a placeholder that shows while the field is empty.
     */
    private boolean hintAsText = false;

    public SingleInputDialog(Activity activity, Consumer<String> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public SingleInputDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SingleInputDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public SingleInputDialog setSetHintAsText() {
        this.hintAsText = true;
        return this;
    }

    public void show() {
        EditText input = new EditText(activity);
        input.setHint(hint);
        if (hintAsText) {
            input.setText(hint);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("Tamam", (dialog, which) -> {
                    // Trimming happens before the test, so input of only spaces such as "   "
                    // becomes "" and counts as empty.
                    String text = input.getText().toString().trim();
                    // On empty input the listener is not called, yet the dialog still closes, so
                    // nothing changes.
                    if (text.length() > 0) {
                        listener.accept(text);
                    }
                })
                .setNegativeButton("İptal", null)
                .show();
    }
}
