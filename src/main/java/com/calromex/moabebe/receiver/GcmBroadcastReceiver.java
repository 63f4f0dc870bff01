/*
 * Takes each GCM receive broadcast and hands it to GcmIntentService, holding a wake lock so the
 * device stays awake until the service releases it.
 */
package com.calromex.moabebe.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calromex.moabebe.service.GcmIntentService;

/**
 * GCM 메시지(com.google.android.c2dm.intent.RECEIVE)를 wake lock 과 함께 GcmIntentService 로 넘긴다.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is aimed at the service by an explicit component in this app's own package.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Reports success back to the sender of the broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
