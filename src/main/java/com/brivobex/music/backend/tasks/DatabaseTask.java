package com.brivobex.music.backend.tasks;

import com.brivobex.music.backend.PM;
import com.brivobex.music.backend.database.AppDao;
import com.brivobex.music.backend.utils.DatabaseTaskListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its listener against the database off the main thread as soon as it is made. Tasks run one
 * after another, in the order they were made.
 */
public class DatabaseTask<T> {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public DatabaseTask(DatabaseTaskListener listener) {
        AppDao dao = new AppDao(PM.getAppContext());
        EXECUTOR.execute(() -> {
            try {
                listener.onExecution(dao);
            } finally {
                dao.close();
            }
        });
    }
}
