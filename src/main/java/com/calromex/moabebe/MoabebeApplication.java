/*
 * Sets up process-wide services. A static method configures the Universal Image Loader singleton,
 * which must run before ImageLoader is used. getTracker lazily builds one Analytics Tracker per
 * enum key and caches it. onCreate loads two Montserrat fonts from assets, and the setters apply
 * them to TextViews.
 */
package com.calromex.moabebe;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

public class MoabebeApplication extends MultiDexApplication {

    private static final String TAG = "MoabebeApplication";

    private static final String TRACKING_ID = "UA-00000000-0";

    /**
     * Cache filled by getTracker, which guards it with the instance lock.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public static void initImageLoader(Context context) {

        final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

        // Priority 5 - 2 = 3, so loader threads yield to the UI thread.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.diskCacheSize(50 * 1024 * 1024);
        // Newest requests load first, so the images asked for most recently come before older
        // queued ones.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoader.getInstance().init(builder.build());

    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Synchronized so two threads cannot both create a tracker for the same key. A null key is
     * allowed by HashMap and ends up mapped to an ecommerce tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {

        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(TRACKING_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);

    }

        /**
         * Null until onCreate runs, so the setters must not be called earlier.
         */
        private Typeface montserratHairline, montserratUltraLight;

        @Override
        public void onCreate() {
                super.onCreate();

                // createFromAsset throws if the font file is missing from assets, which fails app
                // start.
                montserratHairline = Typeface.createFromAsset(getAssets(),
                        "Montserrat-Hairline.otf");
                montserratUltraLight=Typeface.createFromAsset(getAssets(),"Montserrat-UltraLight.otf");
        }

        /**
         * Zero arguments do nothing, and a null element throws NullPointerException.
         */
        public void setMontserratHairlineToView(TextView... views){
                for(TextView t:views){
                        t.setTypeface(montserratHairline);
                }
        }

        public void setMontserratUltraLightToView(TextView... views){
                for(TextView t:views){
                        t.setTypeface(montserratUltraLight);
                }
        }

}
