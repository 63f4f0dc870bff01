/*
 * Downloads a URL to a local file on an AsyncTask, then, on the main thread, asks the media
 * scanner to index the saved file and reports success or failure to an optional listener. Each
 * call to download starts a new BackgroundDownTask. The task streams the HTTP body into the file
 * in the background and returns the file's URI string, or null on any IOException. onPostExecute
 * reads the listener field when the task completes, so a listener set after download but before
 * completion still gets the callback.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private Context context;
    /**
     * May stay null; onPostExecute then skips the callback and only the media scan runs on
     * success.
     */
    private FileDownloadListener listener;

    public FileDownloader(Context context) {

        this.context = context;
    }

    /**
     * path is the file: URI string from doInBackground, so the broadcast carries a file URI for
     * the scanner.
     */
    private void notifyMediaScanner(String path) {
        Uri uri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }

    public void download(String url, File file) {

        new BackgroundDownTask(url, file).execute();
    }

    public void setListener(FileDownloadListener listener) {
        this.listener = listener;
    }

    public class BackgroundDownTask extends AsyncTask<Void, Integer, String> {
        String url;
        File file;

        public BackgroundDownTask(String url, File file) {
            super();

            this.url = url;
            this.file = file;
        }

        @Override
        protected String doInBackground(Void... params) {

            int count;
            boolean isDownload = true;
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream is = null;

            try {
                URL downUrl = new URL(url);

                conn = (HttpURLConnection) downUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.connect();

                fos = new FileOutputStream(file);
                is = conn.getInputStream();
                byte data[] = new byte[1024];
                // read returns -1 only at end of stream. Writing count bytes rather than the whole
                // buffer keeps a short final chunk from adding stale bytes.
                while ((count = is.read(data)) != -1) {
                    fos.write(data, 0, count);
                }

                fos.close();
                is.close();

            } catch (IOException e) {
                isDownload = false;
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Null is the only failure signal that onPostExecute checks.
            return isDownload ? Uri.fromFile(file).toString() : null;
        }

        @Override
        protected void onPostExecute(String result) {

            LogUtil.e(FileDownloader.class.getName(), "onPostExecute(), result : " + result);

            if (result == null) {
                if (listener != null) {
                    listener.onComplete(false);
                }
            } else {
                notifyMediaScanner(result);
                if (listener != null) {
                    listener.onComplete(true);
                }
            }
        }
    }

    public interface FileDownloadListener {
        public void onComplete(boolean success);
    }
}
