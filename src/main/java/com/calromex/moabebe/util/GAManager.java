/*
 * Sends Google Analytics screen views and events through the application's app tracker, turning on
 * advertising ID collection before each hit.
 */
package com.calromex.moabebe.util;

import android.app.Application;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calromex.moabebe.MoabebeApplication;

public class GAManager {

	private static final String LOG_TAG = "GAManager";
	
	/**
	 * application must be a MoabebeApplication, otherwise the cast throws ClassCastException.
	 * screenName is set on the tracker so the screen-view hit is reported under it.
	 */
	public static void sendActivity(Application application, String screenName) {
		
		LogUtil.e(LOG_TAG, String.format("sendActivity(Application, String), %s, screenName[%s]", "trackingGoogleAnalytics", screenName));

		Tracker tracker = ((MoabebeApplication)application).getTracker(MoabebeApplication.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * category, action and label are string resource IDs, resolved to text before the event hit is
	 * built. The same cast rule applies.
	 */
	public static void sendEvent(Application application, int category, int action, int label) {
		
		String categoryText = application.getString(category);
		String actionText = application.getString(action);
		String labelText = application.getString(label);
		
		LogUtil.e(LOG_TAG, String.format("sendEvent(Application, int, int, int), %s, category[%s], action[%s], label[%s]", "trackingGoogleAnalytics", categoryText, actionText, labelText));

		Tracker tracker = ((MoabebeApplication)application).getTracker(MoabebeApplication.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.EventBuilder()
						.setCategory(categoryText)
						.setAction(actionText)
						.setLabel(labelText)
						.build());
	}	
}
