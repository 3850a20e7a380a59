package com.lannodor.watch_user;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtility {
    private final DownloadManager downloadManager;
    private final Context context;
    private final List<Long> downloadIds = new ArrayList<>();
    private int filesDownloadedCount = 0;
    private MultiDownloadCompleteListener multiListener;
    private List<String> fileNames;

    public interface MultiDownloadCompleteListener {
        void onAllDownloadsComplete(List<File> files, List<String> fileNames);
    }

    public DownloadUtility(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setMultiDownloadCompleteListener(MultiDownloadCompleteListener listener) {
        this.multiListener = listener;
    }

    public void downloadFiles(String baseUrl, List<String> fileNames, boolean replaceIfExists) {

        this.fileNames = fileNames;
        for (int i = 0; i < fileNames.size(); i++) {
            String fileUrl = baseUrl + fileNames.get(i);
            downloadFile(fileUrl, fileNames.get(i), replaceIfExists);
        }
        // When every file already exists nothing is downloaded, so the listener gets the files
        // that are there, once the caller has set it.
        if (downloadIds.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(this::notifyAllDownloadsComplete);
        }
    }

    public void downloadFile(String fileUrl, String fileName, boolean replaceIfExists) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        // Check if the file already exists
        if (file.exists()) {
            if (!replaceIfExists) {
                Log.d("DownloadUtility", fileName + " already exists. Skipping download.");
                return; // Skip download if file exists and replaceIfExists is false
            } else {
                file.delete(); // Delete the file if replaceIfExists is true
                Log.d("DownloadUtility", fileName + " deleted.");
            }
        }

        Uri uri = Uri.parse(fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Downloading " + fileName);
        request.setDescription("Downloading file...");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        long downloadId = downloadManager.enqueue(request);
        downloadIds.add(downloadId);

        // Register a BroadcastReceiver to listen for download completion
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Each receiver counts only its own download, so a completion is counted once
                if (receivedDownloadId == downloadId) {
                    filesDownloadedCount++;
                    context.unregisterReceiver(this);
                    if (filesDownloadedCount == downloadIds.size()) {
                        notifyAllDownloadsComplete();
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void notifyAllDownloadsComplete() {
        // All downloads complete, create File objects and call the listener with the list of files
        List<File> downloadedFiles = new ArrayList<>();
        for (String fileName : fileNames) {
            downloadedFiles.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName));
        }
        // Notify listener with all downloaded files
        if (multiListener != null) {
            multiListener.onAllDownloadsComplete(downloadedFiles, fileNames);
        }
    }
}
