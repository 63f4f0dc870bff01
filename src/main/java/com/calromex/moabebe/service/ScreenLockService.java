/*
 * Runs a foreground service that listens for the screen turning off through a ScreenLockReceiver
 * registered at runtime, showing a notification that opens SettingsLockActivity. Each start
 * registers the receiver and shows the notification, and onDestroy unregisters the receiver.
 */
package com.calromex.moabebe.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.calromex.moabebe.R;
import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.receiver.ScreenLockReceiver;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.NotificationUtil;

public class ScreenLockService extends Service {
    private static final String TAG = "ScreenLockService";

    /**
     * Latest start id, used only in the log written by onDestroy.
     */
    private int mServiceStartId = 0;
    private BroadcastReceiver screenLockReceiver = new ScreenLockReceiver();
    private Context mContext;

    /**서비스가 처음으로 호출될 때 호출. 서비스를 시작하는데 필요한 메서드
     * */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = ScreenLockService.this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartComman, startId : " + startId + ", intent : " + intent + ", flags : " + flags);
        mServiceStartId = startId;

        // Screen-off broadcasts reach only receivers registered at runtime, not ones declared in
        // the manifest, so the service must stay alive to keep receiving them.
        registerScreenLockReceiver();

        /* foreground service setting */
        int resId = R.drawable.baby_40_1;
        Intent actionIntent = new Intent(mContext, SettingsLockActivity.class);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        NotificationUtil.showScreenLockForegroundNoti(this, resId, actionIntent);
        // START_REDELIVER_INTENT makes the system restart the service with the last intent if it
        // is killed, so the receiver and notification are set up again.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 서비스 종료 시 호출
     */
    @Override
    public void onDestroy() {
        LogUtil.e(TAG, "onDestroy, mServiceStartId : " + mServiceStartId);

        unregisterScreenLockReceiver();
        super.onDestroy();
    }

    /** 1. screen lock service 생성 시 receiver 등록 */
    private void registerScreenLockReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Priority ranks this receiver among receivers of ordered broadcasts; higher values are
        // delivered first.
        intentFilter.setPriority(9999);
        this.registerReceiver(screenLockReceiver, intentFilter);
    }

    /** 2. screen lock service 중지 시 receiver 해제 */
    private void unregisterScreenLockReceiver() {
        if (screenLockReceiver != null) {
            unregisterReceiver(screenLockReceiver);
        }
    }
}
