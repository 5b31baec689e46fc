/*
 * One of these is called per ApiClient lookup; duration carries the response's length string.
 */
package com.brivobex.music.api.callbacks;

public interface DataCallback {

    void onResult(String url, String duration);

    void onError(String error);

    void onCancel();
}
