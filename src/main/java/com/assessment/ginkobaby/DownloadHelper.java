/*
 * Queues one download with the system DownloadManager and returns its id, which cancel takes to
 * drop that download; the file lands at getApkDir plus fileName.
 */
package com.assessment.ginkobaby;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Downloads files into UpdateManager.getApkDir through the system DownloadManager.
 */
public class DownloadHelper {

    private final Context context;
    private final DownloadManager downloadManager;

    public DownloadHelper(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public long download(String url, String title, String fileName) {
        // getApkDir ends with "/", so fileName is appended directly, e.g. ".../update.apk".
        File file = new File(UpdateManager.getApkDir(context) + fileName);
        // DownloadManager renames rather than overwrites, and the install step reads this name.
        file.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDestinationUri(Uri.fromFile(file))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Returns at once; the system service runs the download and keeps a notification visible
        // while it runs and after it completes.
        return downloadManager.enqueue(request);
    }

    public void cancel(long id) {
        downloadManager.remove(id);
    }
}
