/*
 * Status numbers shared by DownloadQueue, DownloadThread and the table's default column value.
 * isError is its only logic.
 */
package ir.renvavik.app.providers.downloads;

/**
 * The status codes of a row in the downloads provider: HTTP-like numbers, with 4xx and 5xx for a
 * download that failed (an HTTP error answer keeps its own code).
 */
public class DownloadStatus {

    public static final int PENDING = 190;
    public static final int RUNNING = 192;
    public static final int PAUSED_BY_APP = 193;
    public static final int SUCCESS = 200;
    /** The transfer broke off: no connection, or the file could not be written. */
    public static final int HTTP_DATA_ERROR = 495;

    public static boolean isError(int status) {
        // For example, 404 and 495 are errors, while 193 and 200 are not.
        return status >= 400 && status < 600;
    }
}
