/*
 * Base for the save-queue entries. Type, yid and title are fixed at construction, while url,
 * status, download id and progress are filled in later through setters that return this so calls
 * can be chained.
 */
package com.brivobex.music.backend.models;

/**
 * One entry of PM's save queue. It starts PENDING; PM moves it on and matches it by its unique id.
 */
public abstract class SaveTask {

    public enum TaskStatus {
        /**
         * Each status carries the label text that MainActivity shows next to a task.
         */
        PENDING("Sırada"), CONVERTING("Dönüştürülüyor"), PREPARING("Hazırlanıyor"), WORKING("İndiriliyor"),
        FINISHED("Tamamlandı"), ERROR("Başarısız");

        public final String label;

        TaskStatus(String label) {
            this.label = label;
        }
    }

    public enum TaskType {MP3, MP3_ALTERNATE, MP4}

    /**
     * Shared by every subclass and never reset, so ids keep growing for the life of the process.
     */
    private static int lastID = 0;

    /**
     * Pre-increment means the first task made gets 1 and the second gets 2.
     */
    private final int uniqueID = ++lastID;
    private final TaskType taskType;
    private final String yid;
    private final String title;
    private String url;
    private TaskStatus taskStatus = TaskStatus.PENDING;
    private long downloadID;
    private int progress;

    protected SaveTask(TaskType taskType, String yid, String title) {
        this.taskType = taskType;
        this.yid = yid;
        this.title = title;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getYid() {
        return yid;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public SaveTask setUrl(String url) {
        this.url = url;
        return this;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public SaveTask setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
        return this;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public SaveTask setDownloadID(long downloadID) {
        this.downloadID = downloadID;
        return this;
    }

    public int getProgress() {
        return progress;
    }

    public SaveTask setProgress(int progress) {
        this.progress = progress;
        return this;
    }
}
