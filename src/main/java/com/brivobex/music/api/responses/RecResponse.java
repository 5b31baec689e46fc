package com.brivobex.music.api.responses;

/**
 * The converter's answer, and the API's answer to an address lookup: status, the file address,
 * its length in seconds and, while converting, how far along it is.
 */
public class RecResponse {

    public String status;
    public String url;
    public String length;
    public String step_progress;
}
