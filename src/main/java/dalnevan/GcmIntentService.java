/*
 * Turns an incoming GCM message into a system notification. onHandleWork filters by message type,
 * parses the "message" extra as JSON and passes it to showMessage only when push alarms are
 * enabled and the current time is outside do-not-disturb. showMessage copies the fields into
 * instance state, asks the server whether this push index was already handled, fetches the unread
 * count for the icon badge, and hands a map to setNotification. setNotification builds and posts
 * the notification. Depending on the popup setting and screen state, it may first wake the screen
 * with a static wake lock that a timer releases 15 seconds later.
 */
package dalnevan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.galritro.doznut.ClsLang;
import com.galritro.doznut.ClsSetting;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GcmIntentService extends JobIntentService {

    /**
     * JobIntentService groups this service's queued work under this id, which is passed by
     * enqueueWork.
     */
    public  static final int JOB_ID = 1;
    /**
     * This field is static so that a lock taken in onScreen can be released by offScreen from the
     * timer and before any later push, and it refers to at most one lock at a time.
     */
    private static PowerManager.WakeLock sCpuWakeLock;

    ClsDn dn;
    ClsDnApi dnApi;

    /**
     * These fields hold the current push. showMessage fills them and setNotification reads them,
     * and they keep their values between pushes, so showMessage must run first.
     */
    private String pushMsgLongTitle = "";
    private String pushMsgLongBody = "";
    private String pushImage = "";
    private String pushUrl = "";
    private String pushIdx = "";

    private Bitmap pushImgBitmap = null;
    /**
     * Holds the server's push count, which is shown in the icon badge, the pushCount extra and the
     * summary text.
     */
    private int pushCnt = 0;

    ClsSetting setting = null;

    @Override
    public void onCreate() {
        // The helpers are built here, so they exist before onHandleWork runs.
        super.onCreate();
        setting = new ClsSetting(this);
        dn = new ClsDn(this);
        dnApi = new ClsDnApi(this);
    }

    /**
     * Callers queue push intents here, and JobIntentService later delivers each one to
     * onHandleWork on a background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, JOB_ID, work);
    }

    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE can lead to a notification, while send errors and server-side
        // deletions are only logged.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
                dn.dnLog("e", "Send error : " + extras.toString());
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
                dn.dnLog("e", "Deleted messages on server : " + extras.toString());
            else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                dn.dnLog("e", "onHandleIntent");
                String is_message = extras.getString("message");
                dn.dnLog("e", "is_message : " + is_message);
                // When the message extra is absent or empty, handling ends and nothing is shown.
                if(is_message == null || is_message == "") {
                    return;
                } else {
                    try {

                        JSONObject jsonObj = new JSONObject(is_message);
                        if( jsonObj != null ) {
                            // Two gates must both pass: the push alarm setting must be on and the
                            // do-not-disturb window must not cover the current time.
                            if(setting.getPushAlarm() && !checkDoNotDisturbTime())
                                showMessage(this, jsonObj);
                        }

                    } catch (JSONException e) {
                        // A message that is not valid JSON is logged and dropped.
                        e.printStackTrace();
                        dn.dnLog("e", "error : " + e.getMessage());
                    }
                }
            }
        }
    }

    private void showMessage(Context context, JSONObject jsonObj) {
        try {
            // Every key must be present. A missing one throws JSONException, which ends the method
            // with no notification, although the fields read before it have already been
            // overwritten.
            pushMsgLongTitle = jsonObj.getString("title");
            pushMsgLongBody = jsonObj.getString("body");
            pushImage = jsonObj.getString("img");
            pushUrl = jsonObj.getString("url");
            // The URL arrives with HTML-escaped ampersands. Only "&amp;" is unescaped.
            pushUrl = pushUrl.replace("&amp;" , "&");
            pushIdx = jsonObj.getString("push_idx");
            // When checkReceiveAlarm is true for this index, processing stops. Otherwise the index
            // is reported through updateReceivePush before the notification is built.
            if(dnApi.checkReceiveAlarm(pushIdx)) {
                return;
            } else {
                dnApi.updateReceivePush(pushIdx);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        GcmMethod gcm = new GcmMethod(context);
        // The count is requested with the registration id that GcmMethod stored, and the same
        // number drives the icon badge.
        pushCnt = new ClsDnApi(context).getPushCnt(gcm.getRegistrationId());
        dn.updateIconBadge("alarm", context, pushCnt);

        // ActMain receives this map as the pushData extra when the notification is tapped.
        HashMap<String, String> mapMessage = new HashMap<String, String>();
        mapMessage.put("pushMsg", pushMsgLongBody);
        mapMessage.put("pushMsgTitle", pushMsgLongTitle);
        mapMessage.put("pushMsgUrl", pushUrl);
        mapMessage.put("pushCount", String.valueOf(pushCnt));
        mapMessage.put("push_Idx", pushIdx);

        setNotification(context, mapMessage);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNotification(Context context, HashMap<String, String> mapMessage) {

        // The instance is not kept, so only what its constructor does matters here.
        new ClsLang(context);

        final Intent notificationIntent = new Intent(context, ActMain.class);
        final Context cn_context = getApplicationContext();
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP // 이미 생성된 최상위 액티비티가 있으면 그 위에 있는 액티비티를 모두 지움
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK // 서비스에서 실행하므로 새 태스크로 시작
        );
        // isPushOn marks the launch of ActMain as coming from a notification.
        notificationIntent.putExtra("isPushOn", true);
        notificationIntent.putExtra("pushData", mapMessage);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent, and
        // its extras are replaced by those of the latest push.
        PendingIntent pendingI = PendingIntent.getActivity(cn_context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        int defaultNotice;
        // From Oreo on, the builder needs a channel id, and sound and vibration follow the
        // channel's settings. Below Oreo, defaultNotice is built from the user's settings; for
        // example, sound on and vibrate off gives DEFAULT_SOUND alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, getString(R.string.notification_channel_id));
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            defaultNotice = 0;
        } else {
            builder = new Notification.Builder(this);
            defaultNotice = 0;
            if (setting.getPushSound())
                defaultNotice |= Notification.DEFAULT_SOUND;
            if (setting.getPushVibrate())
                defaultNotice |= Notification.DEFAULT_VIBRATE;
        }

        Drawable res;
        BitmapDrawable bitmapDrawable;
        int drawableId;
        // getDrawable with a Theme argument exists from Lollipop on, so older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            res = getResources().getDrawable(R.mipmap.ic_launcher, null);
            bitmapDrawable =((BitmapDrawable) res);
        } else {
            res = getResources().getDrawable(R.mipmap.ic_launcher);
            bitmapDrawable =((BitmapDrawable) res);
        }

        if(bitmapDrawable != null)
            builder.setLargeIcon(bitmapDrawable.getBitmap());

        String pkg = getPackageName();
        // The ic_alarm mipmap is looked up by name at runtime. getIdentifier returns 0 when it
        // does not exist, and then the launcher icon becomes the small icon.
        drawableId = getResources().getIdentifier("ic_alarm", "mipmap", pkg);
        if(drawableId > 0) {
            builder.setSmallIcon(drawableId);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Constructing the style with the builder attaches it. It then carries the full body as
        // expanded text and a summary such as "3 +" when pushCnt is 3.
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);

        builder.setTicker(pushMsgLongTitle);
        builder.setContentTitle(pushMsgLongTitle);
        builder.setContentText(pushMsgLongBody);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingI);
        builder.setAutoCancel(true);
        builder.setDefaults(defaultNotice);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setStyle((bigTextStyle.bigText(pushMsgLongBody)));
        builder.setStyle((bigTextStyle.setSummaryText(pushCnt + " +")));

        pushImgBitmap = null;
        // The image is downloaded synchronously on this worker thread. An empty img field or a
        // failed download leaves the big-text style in place.
        if(pushImage != null && pushImage.length() > 0) {
            pushImgBitmap = new ClsDnApi(cn_context).imgDownload(pushImage);
        }

        if(pushImgBitmap != null) {

            // When an image is present, the picture style replaces the text style and shows the
            // title, the body as summary, and the image.
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
            bigPictureStyle.setBigContentTitle(pushMsgLongTitle);
            bigPictureStyle.setSummaryText(pushMsgLongBody);
            bigPictureStyle.bigPicture(pushImgBitmap);
            builder.setStyle(bigPictureStyle);

        }

        // The popup value "off" posts nothing at all, "onscreen_receive" posts only while the
        // screen is already on, and any other value wakes a dark screen before posting.
        String KEY_PUSH_POPUP = setting.getPushAlarmPopup();


        if("setting_alarm_alarm_popup_off".contentEquals(KEY_PUSH_POPUP)) {
            return;
        } else {
            if(isOnScreen()) {
                // Notification id 0 means each push replaces the previous notification instead of
                // stacking.
                notificationManager.notify(0, builder.build());
            } else {
                if("setting_alarm_alarm_popup_onscreen_receive".contentEquals(KEY_PUSH_POPUP)) {
                    return;
                } else {
                    onScreen(cn_context);
                    notificationManager.notify(0, builder.build());

                    // A task runs only once, so each push schedules its own, and the timer's thread
                    // ends with it.
                    final Timer timer = new Timer();
                    // After 15000 ms the shared timerTask releases the wake lock taken just above.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timerTask.run();
                            timer.cancel();
                        }
                    }, 15000);
                }
            }
        }
    }

    /**
     * Tells setNotification whether the screen is on now, which decides between posting directly
     * and waking the screen first.
     */
    private Boolean isOnScreen() {
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    // 알림 수신 시 화면을 켜기 위한 wake lock 획득
    @SuppressLint("Wakelock")
    static void onScreen(Context context) {
        // A lock still held for an earlier push is released first, so none is left held.
        offScreen();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock keeps the screen bright, turns it on at acquire time, and lets it stay lit for
        // a short while after release.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        sCpuWakeLock = pm.newWakeLock(flags, "hello");
        // The lock is acquired with no timeout, so it is released only through offScreen.
        sCpuWakeLock.acquire();
        return;
    }

    /**
     * Every timer scheduled by this instance calls this task's run directly instead of scheduling
     * it, because a TimerTask can be scheduled only once.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            offScreen();
        }
    };

    static void offScreen() {
        if(sCpuWakeLock != null) {
            // Clearing the reference after release makes any second call a no-op.
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    /**
     * Settings hold 12-hour "h:mm" plus AM/PM. PM adds 12 to the hour below 12, e.g. "9:30" PM
     * becomes "21:30" and "12:30" PM stays "12:30". All three times are parsed with the same HH:mm
     * pattern, so they fall on one day; a window whose end comes before its start spans midnight.
     * Both ends count as inside. Returns false when do-not-disturb is off or a time fails to parse.
     */
    private Boolean checkDoNotDisturbTime() {
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String curTime = sdf.format(currentTime);
        String dndStartTime = setting.getDoNotDisturbStartTime();
        String dndStartTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
        String dndEndTime = setting.getDoNotDisturbEndTime();
        String dndEndTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();

        if("PM".contentEquals(dndStartTimeAmPm)) {
            String[] tmpTime = dndStartTime.split(":");
            tmpTime[0] = String.valueOf(Integer.valueOf(tmpTime[0]) % 12 + 12);
            dndStartTime = tmpTime[0] + ":" + tmpTime[1];
        }

        if("PM".contentEquals(dndEndTimeAmPm)) {
            String[] tmpTime = dndEndTime.split(":");
            tmpTime[0] = String.valueOf(Integer.valueOf(tmpTime[0]) % 12 + 12);
            dndEndTime = tmpTime[0] + ":" + tmpTime[1];
        }

        Date cTime;
        Date dndST;
        Date dndET;
        try {
            cTime = sdf.parse(curTime);
            dndST = sdf.parse(dndStartTime);
            dndET = sdf.parse(dndEndTime);

            if(setting.getDoNotDisturb()) {
                // With a window of 13:00 to 18:00 and a current time of 15:30, this branch
                // matches. With a window of 22:00 to 07:00, no time is both after 22:00 and before
                // 07:00, so the later midnight branch handles it.
                if(cTime.after(dndST) && cTime.before(dndET)) {
                    return true;
                } else if(cTime.equals(dndST) || cTime.equals(dndET)) {
                    return true;
                } else if(dndST.after(dndET) && (cTime.after(dndST) || cTime.before(dndET))) {
                    // A window that ends before it starts runs past midnight, e.g. 10 PM to 7 AM.
                    return true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }
}
