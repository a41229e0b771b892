/*
 * An OkHttp callback that turns a response body into a File. parseNetworkResponse calls saveFile,
 * which streams the body into destFileDir/destFileName and creates the directory when it is
 * missing. After each chunk it posts a progress update to inProgress through the OkHttpUtils
 * delivery executor. The directory and file name are fixed at construction.
 */
package com.pellanex.sdk.common.okhttp.callback;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {
    /**
     * 目标文件存储的文件夹路径
     */
    private String destFileDir;
    /**
     * 目标文件存储的文件名
     */
    private String destFileName;

    @Override
    public File parseNetworkResponse(Response response, int id) throws IOException {
        return saveFile(response, id);
    }

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public File saveFile(Response response, final int id)  throws IOException  {
        InputStream bis = null;
        FileOutputStream fos = null;
        // Each 2048-byte chunk is written right after it is read, so memory use stays bounded
        // whatever the body size.
        byte[] buf = new byte[2048];
        int len = 0;
        try {
            bis = response.body().byteStream();
            final long total = response.body().contentLength();
            long sum = 0;

            File dir = new File(destFileDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, destFileName);
            fos = new FileOutputStream(file);
            while ((len = bis.read(buf)) != -1) {
                sum += len;
                // The anonymous Runnable can capture only effectively final locals, and it may run
                // later, so it needs this snapshot rather than the changing sum.
                final long finalSum = sum;
                fos.write(buf, 0, len);
                //下载进度回调
                OkHttpUtils.getInstance().getDelivery().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The progress value is the fraction done; for example, 1024 of 4096 bytes
                        // gives 0.25.
                        inProgress(finalSum * 1.0f/total, total, id); //进度回调
                    }
                });
            }
            fos.flush();
            return file;
        } finally {
            try {
                response.body().close();
                if (bis != null){
                    bis.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null){
                    fos.close();
                }
            } catch (IOException e) {

            }
        }
    }
}
