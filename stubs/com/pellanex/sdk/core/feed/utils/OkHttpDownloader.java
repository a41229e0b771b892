package com.pellanex.sdk.core.feed.utils;

import android.content.Context;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the vendor SDK's file downloader: downloads a url to a path (a relative path lies
 * in the download folder) and reports through either callback form.
 */
public class OkHttpDownloader {
    private static volatile OkHttpDownloader instance;
    private final File baseDir;
    private final OkHttpClient client;

    public interface DownloadCallback {
        void onSuc(String filePath);

        void onFail(String errorMessage);
    }

    public interface DownloadListener {
        void onStart(String url, File file);

        void onProgress(String url, long done, long total);

        void onSuccess(String url, File file);

        void onFailure(String url, File file, Throwable err);

        void onCancel(String url, File file);
    }

    private OkHttpDownloader(Context context, OkHttpClient client) {
        this.baseDir = new File(context.getCacheDir(), "download");
        this.client = client != null ? client : OkHttpUtils.getInstance().getOkHttpClient();
    }

    /** The first call's context and client are kept. */
    public static OkHttpDownloader getInstance(Context context, OkHttpClient client) {
        if (instance == null) {
            synchronized (OkHttpDownloader.class) {
                if (instance == null) {
                    instance = new OkHttpDownloader(context, client);
                }
            }
        }
        return instance;
    }

    public String getBaseDir() {
        baseDir.mkdirs();
        return baseDir.getAbsolutePath();
    }

    public void downloadUrgent(String url, String path, DownloadCallback callback) {
        downloadUrgent(url, path, new DownloadListener() {
            @Override public void onStart(String u, File f) {}
            @Override public void onProgress(String u, long done, long total) {}
            @Override public void onSuccess(String u, File f) { callback.onSuc(f.getAbsolutePath()); }
            @Override public void onFailure(String u, File f, Throwable err) { callback.onFail(err.getMessage()); }
            @Override public void onCancel(String u, File f) { callback.onFail("canceled"); }
        });
    }

    public void downloadUrgent(String url, String path, DownloadListener listener) {
        File target = new File(path);
        if (!target.isAbsolute()) {
            target = new File(getBaseDir(), path);
        }
        final File out = target;
        listener.onStart(url, out);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onFailure(url, out, e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) listener.onCancel(url, out);
                else listener.onFailure(url, out, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        listener.onFailure(url, out, new IOException("HTTP " + r.code()));
                        return;
                    }
                    if (out.getParentFile() != null) out.getParentFile().mkdirs();
                    long total = r.body().contentLength();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = r.body().byteStream(); OutputStream os = new FileOutputStream(out)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            os.write(buf, 0, n);
                            done += n;
                            listener.onProgress(url, done, total);
                        }
                    }
                    listener.onSuccess(url, out);
                } catch (IOException e) {
                    listener.onFailure(url, out, e);
                }
            }
        });
    }
}
