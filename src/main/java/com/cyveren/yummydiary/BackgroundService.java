/*
 * Runs a polling loop that asks the web API, one request per pass, for the unread-message count,
 * push messages and the home list's new-diary count. A ServiceHandler on its own HandlerThread
 * drives the loop. Its single start message keeps looping until stopLoop is called, and it waits
 * between passes. Results arrive through protocol callbacks and are posted to handler, which runs
 * on the thread that created the service. There they are compared with stored state before
 * notifications are shown, MessageRepository is updated and broadcasts are sent. Push ids are kept
 * in SharePersistent per push type, so a repeated push is not notified twice.
 */
package com.cyveren.yummydiary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.yummydiary.bean.HomeNewCountBean;
import com.cyveren.yummydiary.bean.PushObjectBeans;
import com.cyveren.yummydiary.bean.UnreadMessagesBean;
import com.cyveren.yummydiary.common.MessagesManager;
import com.cyveren.yummydiary.repository.MessageRepository;

import java.util.Random;

public class BackgroundService extends Service {

    /**
     * Supplies the notification id and PendingIntent request code for push notifications.
     */
    private static Random random = new Random();
    public static final int NOTIFYCATION_ID = 1034821;
    /**
     * Copied from Logger.DEBUG when the service is constructed. When true it shortens the wait,
     * fakes the new-diary count and notifies every push, even repeats.
     */
    private boolean DEBUG = Logger.DEBUG;
    private NotificationManager mNM;

    /**
     * Created without a looper, so it binds to the thread that constructs the service, which is
     * the main thread. Every network callback result passes through it before touching
     * notifications or repositories.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MESSAGE_UNREAD_COUNT){
                UnreadMessagesBean unreadBean = (UnreadMessagesBean) msg.obj;
                UnreadMessagesBean current = MessageRepository.getInstance(getApplicationContext()).getUnreadMessageBean();
                // Acts only when a message is present and its id differs from the stored one, so
                // polling the same unread message again does nothing. A missing stored bean or
                // stored message counts as new.
                if(unreadBean!=null&&unreadBean.message!=null&&(current==null||current.message==null||current.message.id!=unreadBean.message.id)) {
                    MessageRepository.getInstance(getApplicationContext()).setUnreadMessageBean(unreadBean);
                    showNotification(unreadBean);
                    sendBroadcast(unreadBean);
                    MessagesManager.showNewMessage();
                }
            }else if(msg.what==MESSAGE_PUSH_MESSAGE){
                handlePushMessages((PushObjectBeans)msg.obj);
            }else if(msg.what==MESSAGE_TOP_DIARIES_COUNT){
                HomeNewCountBean homeNewCountBean = (HomeNewCountBean) msg.obj;
                // A zero popular_num sends no broadcast, so listeners hear only about actual new
                // diaries.
                if (homeNewCountBean != null&&homeNewCountBean.popular_num!=0) {
                    sendBroadcast(homeNewCountBean);
                }
            }

        }
    };
    /**
     * Receivers read the bean from the "home_unread_content" extra.
     */
    private void sendBroadcast(HomeNewCountBean homeNewCountBean) {
        Intent intent = new Intent("com.cyveren.yummydiary.Intent.ACTION_ACTION_HOME_UNREAD_NOTIFICATION");
        intent.putExtra("home_unread_content", homeNewCountBean);
        sendBroadcast(intent);
    }

    /**
     * These values double as Message.what codes for handler, and MESSAGE_TOP_DIARIES_COUNT is also
     * the last index of the polling cycle.
     */
    private static final int MESSAGE_UNREAD_COUNT=0;
    private static final int MESSAGE_PUSH_MESSAGE=1;
    private static final int MESSAGE_TOP_DIARIES_COUNT = 2;
    /**
     * Each push object is checked against the last id saved for its type. For example, with "42"
     * saved for type 3, an incoming type-3 id 42 is skipped, while id 43 is saved and notified.
     */
    private void handlePushMessages(PushObjectBeans objs){
        for(int i=0;i<objs.pushObjects.size();i++){
            PushObjectBeans.PushObjectBean obj = objs.pushObjects.get(i);
            int id = getSavedPushObjectId(obj.type);
            if(DEBUG||id==0||id!=obj.id){
                savePushObject(obj.type,obj.id);
                showNotification(obj);
            }
        }
    }

    private int getSavedPushObjectId(int type){
        String idString = SharePersistent.getInstance().getPerference(getApplicationContext(),getSaveObjectKey(type));
        // An empty or absent preference gives 0, which handlePushMessages treats as nothing saved;
        // a non-numeric value makes parseInt throw.
        return Tools.isEmptyString(idString)?0:Integer.parseInt(idString);
    }

    private void savePushObject(int type,int id){
        SharePersistent.getInstance().savePerference(getApplicationContext(),getSaveObjectKey(type),""+id);
    }

    private String getSaveObjectKey(int type){
        return "push_object_type_"+type;
    }
    /**
     * Runs only for a logged-in user; request failures are dropped silently, and the next cycle
     * tries again.
     */
    private void requestUnreadMessage() {
        if(UserInfo.getInstance(getApplicationContext()).hasLogin()) {
            Protocol p = WebAPI.getUnreadMsgsCount(getApplicationContext());
            p.startTrans(new Protocol.OnJsonProtocolResult(UnreadMessagesBean.class) {
                @Override
                public void onResult(Bean bean) {
                    handler.sendMessage(Message.obtain(handler, MESSAGE_UNREAD_COUNT, bean));
                }

                @Override
                public void onException(Exception ex) {

                }
            });
        }
    }

    /**
     * Unlike the other two requests, this one does not check login.
     */
    private void requestPushMessage(){
        Protocol p=WebAPI.getPushMessage(getApplicationContext());
        p.startTrans(new Protocol.OnJsonProtocolResult(PushObjectBeans.class) {
            @Override
            public void onResult(Bean bean) {
                handler.sendMessage(Message.obtain(handler,MESSAGE_PUSH_MESSAGE,bean));
            }

            @Override
            public void onException(Exception ex) {

            }
        });
    }

    /**
     * Static so setTopId can be called without a service instance; 0 until someone sets it.
     */
    private static int topId = 0;
    public static void setTopId(int id) {
        topId = id;
    }
    /**
     * 获取当前diary 比 置顶diary id 最大的个数
     */
    private void requestNewDiariesCount() {
        if (UserInfo.getInstance(getApplicationContext()).hasLogin()) {
            // The fake count of 2 passes the non-zero check in handler, so a broadcast goes out
            // without any network call.
            if(DEBUG){
                HomeNewCountBean unread=new HomeNewCountBean();
                unread.popular_num=2;
                handler.sendMessage(Message.obtain(handler, MESSAGE_TOP_DIARIES_COUNT, unread));
            } else {
                Protocol p = WebAPI.getNewcount(getApplicationContext(), topId);
                p.startTrans(new Protocol.OnJsonProtocolResult(HomeNewCountBean.class) {
                    @Override
                    public void onResult(Bean bean) {
                        handler.sendMessage(Message.obtain(handler, MESSAGE_TOP_DIARIES_COUNT, bean));
                    }

                    @Override
                    public void onException(Exception ex) {
                        Logger.w(ex);
                    }
                });
            }
        }
    }

    private void sendBroadcast(UnreadMessagesBean unreadMessagesBean) {
        Intent intent = new Intent("com.cyveren.yummydiary.Intent.ACTION_NEW_MESSAGE_NOTIFICATION");
        intent.putExtra("new_message_content", unreadMessagesBean);
        sendBroadcast(intent);
    }

    private void showNotification(PushObjectBeans.PushObjectBean obj){
        Notification notification = new Notification(R.drawable.icon_f, obj.alert, System.currentTimeMillis());//图标
        Intent intent = new Intent(this, PushNotifyActivity.class);
        intent.putExtra("goto",obj);
        try {
            // The request code is the id the push is notified under, so with FLAG_UPDATE_CURRENT
            // each push's PendingIntent keeps its own obj.
            int id = random.nextInt();
            // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
            // request code.
            PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(getText(R.string.app_name)).setContentText(obj.alert).setContentIntent(contentIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNM.notify(id, notification);
        } catch (Exception e) {
            Logger.w(e);
        }
    }

    /**
     * 显示notification
     */
    private void showNotification(UnreadMessagesBean unreadBean) {
        // The unread count is embedded in the ticker and content text.
        String msg = "您有"+unreadBean.unread_count+"条新消息";
        Notification notification = new Notification(R.drawable.icon_f, msg, System.currentTimeMillis());//图标
        Intent intent = new Intent(this, MessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("go_to", "HomeActivity");
        intent.putExtra("not_read_message_type", unreadBean.message_type);
        // Request code 0 and the fixed NOTIFYCATION_ID make each new unread notification replace
        // the previous one, with its PendingIntent extras updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(getText(R.string.app_name)).setContentText(msg).setContentIntent(contentIntent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(NOTIFYCATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The polling loop blocks this thread for the service's lifetime, so it cannot run on the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Thread.MAX_PRIORITY);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // This single empty message starts ServiceHandler's loop, which then occupies the
        // HandlerThread.
        mServiceHandler.sendEmptyMessage(0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED");
        filter.addAction("com.cyveren.yummydiary.Intent.DELETE_DEARY");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_START");
        filter.addAction("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START");
        registerReceiver(receiver, filter);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopLoop only clears the flag; the loop ends the next time it checks isAlive, after its
        // current wait returns.
        mServiceHandler.stopLoop();
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    /**
     * Holds the cycle position in index and the run flag in isAlive; both are touched only inside
     * handleMessage and stopLoop.
     */
    private final class ServiceHandler extends Handler {
        private boolean isAlive=true;
        private int index;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void stopLoop(){
            isAlive=false;
        }
        @Override
        public void handleMessage(Message msg) {
            // Each pass sends one request: index 0 for unread messages, 1 for push messages, 2 for
            // the new-diary count, then it wraps to 0. The wait is 300000 ms outside DEBUG, so
            // each request repeats every 15 minutes, or every 150 seconds in DEBUG. The
            // synchronized block holds the monitor that wait requires, and any exception,
            // including an interrupt, is swallowed so the loop continues.
            while(isAlive) {
                synchronized (this) {
                    try {
                        if(isAlive) {
                            if (index == 0) {
                                requestUnreadMessage();
                            } else if (index == 1) {
                                requestPushMessage();
                            } else if (index == MESSAGE_TOP_DIARIES_COUNT) {
                                requestNewDiariesCount();
                            }
                            index++;
                            if (index > MESSAGE_TOP_DIARIES_COUNT) {
                                index = 0;
                            }
                        }
                        Logger.e("Logger.DEBUG: "+Logger.DEBUG);
                        if(DEBUG){
                            wait(50000);
                        }else{
                            wait(300000);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_SUCCESS")
                    || intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_FAILED")
                    || intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_SUCCESS")
                    || intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_IMAGE_UPLOAD_START")) {
            } else if (intent.getAction().equals("com.cyveren.yummydiary.Intent.ACTION_UPLOAD_START")) {
            }
        }
    };
}
