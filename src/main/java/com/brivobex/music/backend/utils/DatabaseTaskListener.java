/*
 * DatabaseTask runs this on its worker thread with an AppDao, which it closes afterwards.
 */
package com.brivobex.music.backend.utils;

import com.brivobex.music.backend.database.AppDao;

public interface DatabaseTaskListener {

    void onExecution(AppDao mDao);
}
