/*
 * Fetches the download options for the id from the API asynchronously, then lists their labels in
 * an alert. Tapping a label passes the matching option object to the listener. setId and setTitle
 * must be called before show(). A reply without a body or without an options list is handled like
 * a network failure, and a short toast says that the server cannot be reached.
 */
package com.brivobex.music.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.brivobex.music.api.ApiClient;
import com.brivobex.music.api.responses.DownloadDataRespone;

import java.util.ArrayList;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the MP4 download options of a video from the API.
 */
public class SelectMp4SaveOptionsDialog {

    private final Activity activity;
    private final Consumer<DownloadDataRespone.RawDownloadOption> listener;
    private String title;
    private String id;

    public SelectMp4SaveOptionsDialog(Activity activity, Consumer<DownloadDataRespone.RawDownloadOption> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public SelectMp4SaveOptionsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SelectMp4SaveOptionsDialog setId(String id) {
        this.id = id;
        return this;
    }

    public void show() {
        // enqueue runs the request off the main thread, and Retrofit delivers both callbacks on
        // the main thread, where the dialog and toast are created.
        ApiClient.apiRoutes().getDownloadOptions(id).enqueue(new Callback<DownloadDataRespone>() {
            @Override
            public void onResponse(Call<DownloadDataRespone> call, Response<DownloadDataRespone> response) {
                // With Retrofit an HTTP error such as 500 also arrives here with a null body, so
                // it ends in the same toast; the Throwable passed on is null and is not read.
                if (response.body() == null || response.body().options == null) {
                    onFailure(call, null);
                    return;
                }
                ArrayList<DownloadDataRespone.RawDownloadOption> options = response.body().options;
                // labels[i] comes from options.get(i), so the tapped position which maps straight
                // back to its option, e.g. the second label "720p" gives the option with id "22".
                String[] labels = new String[options.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = options.get(i).label;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setItems(labels, (dialog, which) -> listener.accept(options.get(which)))
                        .setNegativeButton("İptal", null)
                        .show();
            }

            @Override
            public void onFailure(Call<DownloadDataRespone> call, Throwable t) {
                Toast.makeText(activity, "Şu anda sunucuya erişemiyor.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
