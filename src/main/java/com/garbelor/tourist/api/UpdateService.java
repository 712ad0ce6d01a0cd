/*
 * Downloads an APK from the URL passed in the start intent, shows download progress in a
 * notification, then opens the system package installer on the saved file. onStartCommand checks
 * the URL and calls downloadFile, which builds a Retrofit client on an OkHttp client whose network
 * interceptor wraps each response body in FileResponseBody. As the body's bytes are pulled through
 * that wrapper, running byte counts feed updateNotification. FileCallback writes the body to a
 * folder under public Downloads, and on success the notification is cancelled, install runs and
 * the service stops. initNotification must run before updateNotification or cancelNotification,
 * because both use the manager and builders it sets.
 */
package com.garbelor.tourist.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.garbelor.tourist.App;
import com.garbelor.tourist.Candy;
import com.garbelor.tourist.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Summary:  app更新服务
 */
public class UpdateService extends Service {

    //=======|=========|=========|=========|=========|=========|=========|========//

    private Retrofit.Builder retrofit;
    // 文件存储
    private String destFileDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator  + "garbelor";
    /**
     * FileCallback writes to this name and install rebuilds the same path from the service fields,
     * so both must name the same file.
     */
    private String destFileName = "AppGuide.apk";

    // 通知栏目
    private NotificationManager notificationManager;
    /**
     * Only one of the two builders is set per run: this one below Android O, builder8 on O and
     * above; updateNotification picks between them with the same SDK check.
     */
    private NotificationCompat.Builder builder;
    private Notification.Builder builder8;

    // 通知ID
    private final int NOTIFY_ID = 996;
    // 上次下载进度
    private int preProgress = 0;

    //=======|=========|=========|=========|=========|=========|=========|========//

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service at once, with no download and no notification.
        if (intent != null) {
            String apkUrl = intent.getStringExtra("apkUrl");
            if (apkUrl == null || "".equals(apkUrl) || !apkUrl.startsWith("http")) {
                Candy.INSTANCE.loge("UpdateService apkUrl isNullOrEmptyOrIllegality");
                Candy.INSTANCE.toast("应用更新地址有误", 0);
                stopSelf();
            } else {
                downloadFile(apkUrl);
            }
        } else {
            stopSelf();
        }
        // Returned on every path, so if the process is killed before stopSelf, the system restarts
        // the service and redelivers the last intent, which restarts the download from the same
        // URL.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    //=======|=========|=========|=========|=========|=========|=========|========//

    private void downloadFile(String apkUrl) {
        // The notification must exist before the request is queued, because progress callbacks
        // write into its builder.
        initNotification();
        if (retrofit == null) {
            retrofit = new Retrofit.Builder();
        }
        // The builder is kept across calls, and its base URL is replaced each time; the request
        // path "visitor.apk" is resolved against this URL.
        retrofit.baseUrl(apkUrl);
        Retrofit mRetrofit = retrofit.client(initOkHttpClient()).build();

        IFileLoad iFileLoad = mRetrofit.create(IFileLoad.class);
        // The same directory and name are passed here as install later reads, so the installer
        // opens the file just written.
        iFileLoad.loadFile().enqueue(new FileCallback(destFileDir, destFileName) {

            @Override
            public void onSuccess(File file) {
                Candy.INSTANCE.logd("UpdateService loadFile onSuccess ["+  file + "]");
                // The progress notification is removed before the installer opens, and the service
                // stops only after install has been called.
                cancelNotification();
                install();
                stopSelf();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                Candy.INSTANCE.loge("UpdateService loadFile onFailure");
                e.printStackTrace();
                cancelNotification();
                Toast.makeText(getApplicationContext(), "新版本下载失败", Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        });
        // Shown right after the request is queued, before any bytes arrive.
        Toast.makeText(getApplicationContext(), "开始下载..", Toast.LENGTH_SHORT).show();
    }

    /** 初始化通知栏 */
    public void initNotification() {
        notificationManager = (NotificationManager) App.Companion.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists has no effect, so repeated downloads
            // reuse the "update" channel.
            NotificationChannel channel = new NotificationChannel("update", "updateInfo", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            // The progress maximum of 100 matches the percentage that updateNotification receives.
            builder8 = new Notification.Builder(this, "update")
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText("0%")
                    .setContentTitle(getString(R.string.app_name) + "更新")
                    .setAutoCancel(false)
                    .setProgress(100, 0, false);

            notificationManager.notify(NOTIFY_ID, builder8.build());
        }else {
            // Below O there are no channels, so the compat builder is made without a channel id.
            builder = new NotificationCompat.Builder(this)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSound(null)
                    .setContentText("0%")
                    .setContentTitle(getString(R.string.app_name) + "更新")
                    .setAutoCancel(false)
                    .setProgress(100, 0, false);

            notificationManager.notify(NOTIFY_ID, builder.build());
        }
    }

    /** 更新通知栏 */
    public void updateNotification(long progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts only when the percentage rises: reads giving 3, 3, 4 post at 3, skip the
            // second 3 and post at 4, so the many per-chunk callbacks do not each repost the
            // notification.
            if (preProgress < (int)progress) {
                builder8.setContentText(progress + "%");
                builder8.setProgress(100, (int) progress, false);
                notificationManager.notify(NOTIFY_ID, builder8.build());
            }
            // Stored even when not greater, so preProgress always holds the last reported value.
            preProgress = (int) progress;
        }else {
            if (preProgress < (int)progress) {
                builder.setContentText(progress + "%");
                builder.setProgress(100, (int) progress, false);
                notificationManager.notify(NOTIFY_ID, builder.build());
            }
            preProgress = (int) progress;
        }
    }

    /** 取消通知栏 */
    public void cancelNotification() {
        // Uses the same id as the progress notification, so that entry is removed.
        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * 初始化OkHttpClient
     * @return OkHttpClient
     */
    private OkHttpClient initOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(100000L, TimeUnit.SECONDS);
        // A network interceptor sees the raw body from the server, so the counting wrapper covers
        // every byte of the download.
        builder.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                FileResponseBody fileResponseBody = new FileResponseBody(originalResponse) {
                    @Override
                    protected void onSourceRead(long read, long length) {
                        Candy.INSTANCE.logd("UpdateService onSourceRead ["+ read + "][" + length + "]");
                        // Converts the byte counts to a percentage by integer division: 512000
                        // bytes read of 2048000 gives 100 * 512000 / 2048000 = 25.
                        updateNotification(100 * read / length);
                    }
                };
                // Swaps in the wrapped body, so whatever reads the response reads through the
                // counting source.
                return originalResponse.newBuilder().body(fileResponseBody).build();
            }
        });
        return builder.build();
    }

    //=======|=========|=========|=========|=========|=========|=========|========//

    // 进行文件下载的接口
    interface IFileLoad {
        /**
         * A relative path, resolved against the base URL given in downloadFile.
         */
        @GET("visitor.apk")
        Call<ResponseBody> loadFile();
    }

    private static class FileResponseBody extends ResponseBody {

        Response originalResponse;


        FileResponseBody(Response response) {
            this.originalResponse = response;
        }

        @Override
        public MediaType contentType() {
            ResponseBody body = originalResponse.body();
            return body != null ? body.contentType() : null;
        }

        @Override
        public long contentLength() {
            ResponseBody body = originalResponse.body();
            // Gives 0 when the original response has no body; this is the length passed to
            // onSourceRead.
            return body != null ? body.contentLength() : 0;
        }

        @Override
        public BufferedSource source() {
            ResponseBody body = originalResponse.body();
            if (body == null) {
                return null;
            }
            return Okio.buffer(new ForwardingSource(body.source()) {
                // Each call to source() makes a new wrapper, so this counter starts at zero for
                // each one.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // A read of -1 marks end of stream and adds nothing, but onSourceRead is still
                    // called, so the last report carries the full total.
                    totalBytesRead += bytesRead == -1 ? 0 : bytesRead;
                    onSourceRead(totalBytesRead, contentLength());
                    return bytesRead;
                }
            });
        }

        /**
         * An empty hook; initOkHttpClient overrides it to drive the notification.
         */
        protected void onSourceRead(long read, long length) {
        }

    }

    public static Uri getUriForFile(@NonNull File file) {
        // From Android N, a file URI shared with another app throws FileUriExposedException, so a
        // FileProvider content URI is used there; its authority must match a FileProvider declared
        // in the app manifest.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(App.Companion.get(), App.Companion.get().getPackageName() + ".fileprovider", file) :
                Uri.fromFile(file);
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting an activity from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File apk = new File(destFileDir, destFileName);
        Uri apkUri = getUriForFile(apk);
        Candy.INSTANCE.logd("UpdateService apk "+ apk.getAbsolutePath());
        Candy.INSTANCE.logd("UpdateService uri "+ apkUri);
        // Lets the installer read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Saves a successful response body to disk and reports the result through onSuccess or
     * onFailure.
     */
    private static abstract class FileCallback implements Callback<ResponseBody> {

        private String destFileDir;
        private String destFileName;

        FileCallback(String destFileDir, String destFileName) {
            this.destFileDir = destFileDir;
            this.destFileName = destFileName;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
            try {
                // Retrofit gives a null body for non-2xx responses, so a 404 ends here as
                // IOException("HTTP 404") and reaches onFailure.
                if (saveFile(response) == null) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        }


        public abstract void onSuccess(File file);


        File saveFile(retrofit2.Response<ResponseBody> response) throws Exception {
            InputStream is = null;
            byte[] buf = new byte[20480];
            int len = 0;
            FileOutputStream fos = null;
            try {
                File dir = new File(destFileDir);
                if (!dir.exists()) {
                    // A failed mkdirs is only logged; the FileOutputStream below then throws, and
                    // onResponse routes that to onFailure.
                    boolean result = dir.mkdirs();
                    if (!result) {
                        Candy.INSTANCE.loge("FileCallback saveFile mkdirs failure [" + destFileDir + "]");
                    }
                }
                ResponseBody body = response.body();
                if (body != null) {
                    is = body.byteStream();
                } else {
                    Candy.INSTANCE.loge("FileCallback saveFile response.body() is null");
                    if (is != null)
                        is.close();
                    if (fos != null)
                        fos.close();
                    return null;
                }

                File file = new File(dir, destFileName);
                fos = new FileOutputStream(file);
                // Copies the stream in 20480-byte chunks; each read pulls bytes through the
                // counting source when the body is not already buffered.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                onSuccess(file);
                return file;

            } finally {
                // Closes both streams whether the copy finishes or throws.
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            }
        }

    }
}
