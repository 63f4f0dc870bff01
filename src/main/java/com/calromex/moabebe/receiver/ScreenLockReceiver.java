/*
 * Opens LockScreenActivity each time the screen turns off; any other action delivered here is
 * ignored.
 */
package com.calromex.moabebe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calromex.moabebe.activity.LockScreenActivity;

/**
 * 화면이 꺼지면 잠금화면을 새 태스크로 띄운다.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Intent lockIntent = new Intent(context, LockScreenActivity.class);
            // A receiver's context has no activity task, so starting an activity from it needs
            // NEW_TASK.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockIntent);
        }
    }
}
