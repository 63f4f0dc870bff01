package com.calromex.moabebe.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeUpScreen {

	/**
	 * A single shared lock. Each acquire releases the lock held before it, so release() ends the
	 * one lock still held.
	 */
	private static PowerManager.WakeLock wakeLock;

	/**
	 * 즉시 화면이 백라이트를 킨다.
	 * 
	 * @param context
	 */
	public static void acquire(Context context) {
		// A timeout of 0 means the lock is held until release().
		acquire(context, 0);  // timeout 없음
	}

	/**
	 * 지정한 시간에 화면이 백라이트를 킨다.
	 * 
	 * @param context
	 * @param timeout
	 */
	public static void acquire(Context context, long timeout) {
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (wakeLock != null) {
			release();
		}

		int flag = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
		wakeLock = pm.newWakeLock(flag, context.getClass().getName());

		// The timeout is in milliseconds. A positive value makes the system release the lock after
		// that time.
		if(timeout > 0) {
			wakeLock.acquire(timeout);
		} else {
			wakeLock.acquire();
		}
	}
	
	/**
	 * WakeLock으로 깨어있는 백라이트를 끈다.
	 */
	public static void release() {
		// The isHeld check matters because a timed lock may already have expired.
		if(wakeLock.isHeld()){
			wakeLock.release();
		}
	}
}
