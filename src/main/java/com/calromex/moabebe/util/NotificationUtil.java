/*
 * Builds ongoing notifications and posts them by moving the calling Service to the foreground: one
 * for the player, with a circular artist image, and one low-priority screen-lock notice. Both
 * methods cast context to Service, so they must be called from a Service. Each uses its own fixed
 * notification ID, and both build a PendingIntent that opens the given activity intent.
 */
package com.calromex.moabebe.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calromex.moabebe.R;

public class NotificationUtil {
    private static final int PLAYER_NOTI_ID = 1;
    private static final int SCREEN_LOCK_NOTI_ID = 2;


    /**
     * Crops bm to a square of its shorter side, taken from the top-left corner, then masks it to a
     * circle. The red oval sets the coverage, and SRC_IN keeps source pixels only where the oval
     * was drawn. A 200x150 input gives a 150x150 output. bm is recycled, so callers must not use
     * it afterwards.
     */
    private static Bitmap makeCircleBitmap(Bitmap bm) {
        int width = bm.getWidth() < bm.getHeight() ? bm.getWidth() : bm.getHeight();
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, width);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);

        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);
        bm.recycle();

        return output;
    }

    public static void showPlayerForegroundNoti(Context context, int artistImgRes, String title, String artist, Intent intent) {

        // Masking to the low 28 bits of the current time gives a non-negative request code that
        // changes between calls. Each PendingIntent is then distinct rather than matching an
        // earlier one.
        final int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        LogUtil.d("NotificationUtil", "showPlayerForegroundNoti(), iUniqueId : " + iUniqueId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, iUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = R.drawable.icon_play_noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.icon_push_noti;
        }

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), artistImgRes);
        Bitmap bmpCircle = makeCircleBitmap(bmp);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setLargeIcon(bmpCircle)
                .setColor(context.getResources().getColor(R.color.player_top_bg_color))
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(artist);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(artist);

        builder.setStyle(bigTextStyle);

        builder.setWhen(0);
        builder.setContentIntent(contentIntent);

        // The cast throws ClassCastException unless context is a Service. startForeground with
        // PLAYER_NOTI_ID shows the notification and keeps the service in the foreground.
        Notification notification = builder.build();
        ((Service) context).startForeground(PLAYER_NOTI_ID, notification);
    }

    /**
     * Unlike the player notice, this shows the app name and a fixed screen-lock message, with no
     * large icon or big-text style.
     */
    public static void showScreenLockForegroundNoti(Context context, int artistImgRes, Intent intent) {

        final int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
        LogUtil.d("NotificationUtil", "showPlayerForegroundNoti(), iUniqueId : " + iUniqueId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, iUniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = R.drawable.icon_play_noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.drawable.icon_push_noti;
        }

        String title = context.getResources().getString(R.string.app_name);
        String text = context.getResources().getString(R.string.msg_noti_screenlock);
        BitmapFactory.decodeResource(context.getResources(), artistImgRes);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setColor(context.getResources().getColor(R.color.player_top_bg_color))
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text);

        builder.setWhen(0);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();

        // priority is set on the already-built Notification and only above API 16. PRIORITY_MIN
        // marks it lowest priority before it is passed to startForeground.
        if (Build.VERSION.SDK_INT > 16) {
            notification.priority = Notification.PRIORITY_MIN;
        }

        ((Service) context).startForeground(SCREEN_LOCK_NOTI_ID, notification);
    }

}
