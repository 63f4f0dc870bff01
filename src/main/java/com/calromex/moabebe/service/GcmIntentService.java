package com.calromex.moabebe.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.MoabebeApplication;
import com.calromex.moabebe.R;
import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.model.PushMessage;
import com.calromex.moabebe.receiver.GcmBroadcastReceiver;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.StringUtil;
import com.calromex.moabebe.util.WakeUpScreen;

/**
 * Handles each push on IntentService's worker thread, one intent at a time; the wake lock held by
 * GcmBroadcastReceiver is released only after the intent is fully handled.
 */
public class GcmIntentService extends IntentService {
    public static final String TAG = "GcmIntentService";
    /**
     * Every push posts under this same id, so a new push replaces the one already in the status
     * bar instead of stacking.
     */
    public static final int NOTIFICATION_ID = 3;
    private NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void showNotification(PushMessage pushMessage, Bitmap bitmap) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Constants.EXTRA_PUSH_MESSAGE, pushMessage);
        // The mask keeps the low 28 bits of the clock, so the request code is always non-negative
        // (0 to 268435455) and differs per push. This keeps each push's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT never rewrites another push's extras.
        int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        LogUtil.d(TAG, "iUniqueId : " + iUniqueId);
        PendingIntent pIntent = PendingIntent.getActivity(this, iUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIconResId;
        String title = pushMessage.getTitle();
        String message = pushMessage.getMessage();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallIconResId = R.drawable.icon_push_noti;
        } else {
            smallIconResId = R.drawable.icon_play_noti;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.player_top_bg_color))
                .setSmallIcon(smallIconResId)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND);
        // Null means type 100, an empty image URL, or an image that failed to load; the message
        // then expands as plain text.
        if (bitmap == null) { // image url 없음
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .setBigContentTitle(title)
                            .setSummaryText(message)
                            .bigPicture(bitmap)
            );
        }

        // Setting a priority is only done from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setContentIntent(pIntent);

        // Wake the screen before posting so the notification is seen on a dark device.
        WakeUpScreen.acquire(getApplicationContext(), 10000L);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Builds a notification from the push extras and posts it.
     */
    private void sendNotification(String msg, final Bundle extras) {
        // extras must be non-null here; onHandleIntent only calls this with a non-empty Bundle.
        LogUtil.d(TAG, "sendNotification, extras.toString : " + extras.toString());
        // showNotification relies on this assignment, so it must only be reached through this
        // method.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final PushMessage pushMessage = new PushMessage(getApplicationContext(), extras);
        LogUtil.d(TAG, "sendNotification receive PushMessage.toString() : " + pushMessage.toString());

        // Type 100 is always posted as text, even when an image URL is present.
        if (pushMessage.getType() == 100) {
            showNotification(pushMessage, null);
        }
        else {
            if (StringUtil.isEmpty(pushMessage.getImageUrl())) {
                showNotification(pushMessage, null);
            } else {
                // The ImageLoader singleton must be configured before getInstance() is used.
                MoabebeApplication.initImageLoader(this);
                // Loading is asynchronous; the notification is posted from onLoadingComplete, or
                // as text from onLoadingFailed, after this method has returned.
                ImageLoader.getInstance().loadImage(
                        pushMessage.getImageUrl(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                showNotification(pushMessage, loadedImage);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                showNotification(pushMessage, null);
                            }
                        });
            }
        }

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM will be
             * extended in the future with new message types, just ignore any message types you're
             * not interested in, or that you don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), extras);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), extras);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // This loop represents the service doing some work.

                for (int i = 0; i < 2; i++) {
                    Log.i(TAG, "Receieving... " + (i + 1) + "/" + 2 + " @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                sendNotification("Received: " + extras.toString(), extras);

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
