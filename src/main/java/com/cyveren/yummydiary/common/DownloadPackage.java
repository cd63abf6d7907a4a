/*
 * Downloads a file from a URL into a folder on external storage on a background thread, shows
 * progress in a custom notification, and then opens the saved file with the Android
 * package-archive MIME type. The constructor runs init, which checks connectivity and storage and
 * builds the notification, and then calls downloadFile. downloadFile creates the folder and starts
 * a thread that runs saveToSdCard. A static flag shared by all instances makes the constructor do
 * nothing while another download is still running. The instance flag SUCCEED is written by the
 * constructor, the worker thread and the Handler, and isDownloadSuccedd reads it.
 */
package com.cyveren.yummydiary.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.yummydiary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 下载模块
 */
public class DownloadPackage {

    /**
     * 下载指示符
     */
    private static boolean isDownloading = false;
    /**
     * 每读取50次数据更新一次通知栏进度
     */
    private int STEP = 50;
    /**
     * 上下文对象
     */
    private Context mContext;
    /**
     * 下载文件url
     */
    private String url;
    /**
     * 保存本地Apk文件完整路径
     */
    private String fileName;
    /**
     * 自定义下载包文件保存根目录
     */
    private String root;
    /**
     * 中文版网络打断提示
     */
    private String BREAK_NETWORK_CN = "请确定设备成功联接网络";
    /**
     * 英文版网络打断提示
     */
    private String BREAK_NETWORK_EN = "Please make sure you are connected to internet, update failed";
    /**
     * 记录操作是否成功
     */
    private boolean SUCCEED = true;
    /**
     * 错误类型 0 无错误 1 网络问题 2 sdcard 问题
     */
    private ERRORTYPE errorType = ERRORTYPE.None;
    /**
     * Built once in init; saveToSdCard rewrites its progress views and reposts it under id 0.
     */
    private Notification notification;
    /**
     * Only assigned when init passes the connectivity check, so it stays null after an offline
     * init.
     */
    private NotificationManager notificationManager;
    private int notificationIcon;

    /**
     * Title
     */
    private String title;

    /**
     * Content
     */
    private String content;

    /**
     * 下载包任务
     */
    public DownloadPackage(Context context, String downloadUrl, String titles, String contents) {
        // isDownloading is static, so while any instance is still downloading, a new one skips
        // everything here and its SUCCEED stays at its initial true.
        if (!isDownloading) {
            // title and content must be set before init, because init copies them into the
            // notification.
            this.title = titles;
            this.content = contents;
            isDownloading = true;
            try {
                // Any exception from init is caught here and becomes SUCCEED false instead of
                // escaping the constructor.
                init(context, downloadUrl);
            } catch (Exception e) {
                Log.e("initialization error", e.getMessage());
                SUCCEED = false;

            }
            // 初始化失败时不会开始下载 允许之后再次下载
            if (!SUCCEED) {
                // No thread will run to clear the static flag after a failed init, so it is
                // cleared here to let a later instance try again.
                isDownloading = false;
            }
            // This is called even after a failed init; downloadFile checks SUCCEED itself and then
            // starts no thread.
            downloadFile();
        }
    }

    /**
     * 获取下载结果 是否成功
     */
    public boolean isDownloadSuccedd() {
        // The download runs on its own thread, so true right after construction only means that no
        // stage has failed yet.
        return SUCCEED;
    }

    /**
     * 设置下载包保存路径
     */
    public void setRoot(String rt) {
        // downloadFile creates this folder and saveToSdCard builds the file name from it. The
        // constructor has already called downloadFile, so a new value mainly affects a later
        // downloadFile call.
        root = rt;
    }

    /**
     * 下载文件
     */
    public void downloadFile() {
        // 是否允许下载
        if (SUCCEED) {
            checkRoot(root);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    saveToSdCard();
                    // This is cleared as soon as saveToSdCard returns, whatever the outcome, even
                    // while the install message may still be pending.
                    isDownloading = false;
                }
            };
            thread.start();
        }
    }

    /**
     * 初始化 检测网络状态 检测sdcard状态 完成准备工作
     */
    private void init(Context context, String url) {
        // Stored first because checkEnviroment and isOnline read mContext.
        mContext = context;
        checkEnviroment();
        // Only the offline case stops the download here; an unwritable card sets SdcardError but
        // leaves SUCCEED true.
        if (errorType == ERRORTYPE.EnviromentError) {
            SUCCEED = false;
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            // Rebuilds the storage path from its parent and name, so "/storage/emulated/0" becomes
            // "/storage/emulated/0/download".
            root = sdcard.getParent() + "/" + sdcard.getName() + "/" + "download";
            this.url = url;
            // notification初始化

            notificationIcon = android.R.drawable.stat_sys_download;
            notification = new Notification(notificationIcon, title + "更新中...", 1);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            RemoteViews mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.v_download_apk_notification);
            // The maximum of 100 matches the percentage that saveToSdCard computes.
            mRemoteView.setProgressBar(R.id.exchange_progress_bar, 100, 0, false);
            mRemoteView.setTextViewText(R.id.exchange_progress_text, "0%");
            mRemoteView.setTextViewText(R.id.exchange_title, title);
            mRemoteView.setTextViewText(R.id.exchange_description, content);
            mRemoteView.setImageViewResource(R.id.exchange_appIcon, notificationIcon);
            notification.contentView = mRemoteView;
            // 设置点击事件
            Intent mIntent = new Intent();
            // Targets the class of the context passed in, so tapping the notification launches
            // that class as an activity.
            mIntent.setClassName(mContext.getPackageName(), mContext.getClass().getName());
            PendingIntent pend = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pend;
            notificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        }
    }

    /**
     * 保存文件到sdcard 并实时更新通知栏进度条
     */
    private void saveToSdCard() {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // Names the file after the current time in milliseconds, as root + "/" + millis +
            // ".apk".
            fileName = root + "/" + String.valueOf(System.currentTimeMillis() + ".apk");
            File files = new File(fileName);
            // An existing file is removed only if it has the very same millisecond name;
            // createNewFile then makes an empty one.
            if (files.exists()) {
                files.delete();
            }
            files.createNewFile();
            fos = new FileOutputStream(files);
            URL myURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(5 * 1000);
            conn.setUseCaches(false);
            conn.connect();
            if (!SUCCEED) {
                notificationManager.cancel(0);
            } else {
                int notifycationIndex = 0;
                // The status code is only logged. For error statuses getInputStream throws, and
                // the catch below records that as a failure.
                int response = conn.getResponseCode();
                Logger.e("response : " + response);
                is = conn.getInputStream();
                // Shows the notification at 0% under id 0, the same id that the finally block
                // cancels.
                notificationManager.notify(notifycationIndex, notification);
                byte[] buffer = new byte[1024];
                int len;
                int index = 0;
                int accLen = 0;
                // getContentLength returns -1 when the length is unknown, and then the
                // Accept-Length header is tried. If the header is missing, totalLength stays 0 and
                // progress stays at 0%. If it is not a number, parseInt throws and the download
                // fails.
                int totalLength = conn.getContentLength();
                if (totalLength <= 0) {
                    String t = conn.getHeaderField("Accept-Length");
                    if (Tools.isEmptyString(t))
                        totalLength = 0;
                    else
                        totalLength = Integer.parseInt(t);
                }
                Logger.e("totalLength: " + totalLength);
                while ((len = is.read(buffer)) > 0) {
                    accLen += len;
                    fos.write(buffer, 0, len);
                    // index counts reads, not bytes, and starts at 0, so reads 0, 50, 100 and so
                    // on update the notification; with full 1024-byte reads that is about every
                    // 51,200 bytes.
                    if (index % STEP == 0) {
                        // Losing the network at a check point ends the loop as a failure; bytes
                        // already written stay in the file.
                        if (!isOnline()) {
                            SUCCEED = false;
                            break;
                        } else {
                            // Float math avoids int overflow: 30,000,000 bytes times 100 would
                            // exceed Integer.MAX_VALUE, while 512,000 of 1,024,000 bytes gives 50.
                            int progress = totalLength > 0 ? (int) ((accLen) * 100.0f / totalLength) : 0;
                            notification.contentView.setProgressBar(R.id.exchange_progress_bar, 100, progress, false);
                            notification.contentView.setTextViewText(R.id.exchange_progress_text, String.valueOf(progress) + "%");
                            notificationManager.notify(notifycationIndex, notification);
                        }
                    }
                    index++;
                }
                if (SUCCEED) {
                    // The install step runs on mHandler's thread, not on this worker thread.
                    mHandler.sendEmptyMessage(0);
                }

            }
        } catch (Exception e) {
            // Any I/O, URL or parse failure lands here and only sets SUCCEED false; callers see it
            // through isDownloadSuccedd.
            Logger.w(e);
            SUCCEED = false;
        } finally {
            // Removes the progress notification in every outcome, including success.
            notificationManager.cancel(0);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that runs this
     * initializer, which is the constructor's thread, so that thread must have a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // saveToSdCard sets fileName before it sends the message, so the path here is the
                // file just written.
                String path = "file://" + fileName;
                Logger.e("Path : " + path);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(path), MIME_TYPE);
                mContext.startActivity(i);
            } catch (Exception e) {
                Log.e("can not install", e.getMessage());
                SUCCEED = false;
            }
        }
    };

    /**
     * 检测环境 联网状态 sdcard是否可写
     */
    private void checkEnviroment() {
        // Only the offline case shows a toast; an unwritable card is recorded silently.
        if (!isOnline()) {
            Toast.makeText(mContext, getLocaleNetworkBreak(), Toast.LENGTH_SHORT).show();
            errorType = ERRORTYPE.EnviromentError;
        } else if (!isSdCardWrittenable()) {
            errorType = ERRORTYPE.SdcardError;
        } else
            errorType = ERRORTYPE.None;

    }

    /**
     * 检测文件保存路径是否存在 不存在即创建
     */
    private void checkRoot(String rootName) {
        File rootFile = new File(rootName);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

    }

    /**
     * 检测网络状态
     */
    private boolean isOnline() {
        // Starts true, so if the ConnectivityManager query throws, the device is treated as
        // online.
        boolean online = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is still connecting already counts as online.
            online = (info != null ? info.isConnectedOrConnecting() : false);
        } catch (Exception e) {
        }
        return online;
    }

    /**
     * 检测sdcard是否可读写
     */
    private boolean isSdCardWrittenable() {
        // Only the MEDIA_MOUNTED state counts as writable; a read-only mount does not.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取网络连接中断提示 中文版/英文版
     */
    private String getLocaleNetworkBreak() {
        // 获取系统语言
        Resources resources = mContext.getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        // Only the exact locale string "zh_CN" selects the Chinese text; "zh_TW" or plain "zh" get
        // the English one.
        return locale.toString().equals("zh_CN") ? BREAK_NETWORK_CN : BREAK_NETWORK_EN;
    }

    private enum ERRORTYPE {
        None, EnviromentError, SdcardError
    }

    static private String MIME_TYPE = "application/vnd.android.package-archive";
}
