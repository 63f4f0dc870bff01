/*
 * Checks that each activity builds under Robolectric and shows its key views, and that a first
 * launch moves from the splash screen to the walkthrough. Each screen is opened through one helper
 * that points an intent at the class, runs setup, and waits before its views are looked up.
 * Screens that need data get it from extras pointing at files and pages on the shared test server.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.calromex.moabebe.activity.BabyLetterActivity;
import com.calromex.moabebe.activity.BabyRecordActivity;
import com.calromex.moabebe.activity.LockScreenActivity;
import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.MainPopupActivity;
import com.calromex.moabebe.activity.MusicListActivity;
import com.calromex.moabebe.activity.MusicPlayerActivity;
import com.calromex.moabebe.activity.NotiDetailActivity;
import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.activity.SplashActivity;
import com.calromex.moabebe.activity.UltraPhotoActivity;
import com.calromex.moabebe.activity.UltraPlayerActivity;
import com.calromex.moabebe.activity.WalkthroughActivity;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.view.BabyView;
import com.calromex.moabebe.view.LockMusicPlayer;
import com.calromex.moabebe.view.UnlockView;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends AppTest {

    @Test
    public void launchGoesOnToTheWalkthroughOnAFirstRun() {
        // On a first run the splash screen starts WalkthroughActivity only after some time, so the
        // next started intent is polled for. The one-slot array lets the lambda hand that intent
        // out.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        assertNotNull(next[0]);
        assertEquals(WalkthroughActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Setting the class makes the intent name the activity, as it would if the activity were
        // started normally, while keeping any extras the caller added.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The wait lets work the screen starts while opening run before its views are checked.
        waitFor(() -> false);
        return activity;
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        // The phone-state permission and a bindable music service are set up once, before the
        // first screen of the run opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        bindableMusicService();
        assertTrue(open(WalkthroughActivity.class, new Intent()).findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(open(MainActivity.class, new Intent()).findViewById(R.id.webview) instanceof WebView);

        // One popup in the JSON form ADPopup reads, passed as "popup_list". The pager shows one
        // page per popup, so the count is 1.
        JSONObject popup = new JSONObject().put("typeCode", "webview").put("otpLogin", false)
                .put("imgUrl", server.baseUrl() + "/files/popup.png").put("url", server.baseUrl() + "/userInfo/main").put("textBtn", "보기");
        ArrayList<ADPopup> popups = new ArrayList<>();
        popups.add(new ADPopup(popup));
        Activity popupScreen = open(MainPopupActivity.class, new Intent().putParcelableArrayListExtra("popup_list", popups));
        assertEquals(1, ((ViewPager) popupScreen.findViewById(R.id.pager)).getAdapter().getCount());

        // The notice screen takes its title and page URL from the "title" and "url" extras.
        assertTrue(open(NotiDetailActivity.class, new Intent().putExtra("title", "공지").putExtra("url", server.baseUrl() + "/notice"))
                .findViewById(R.id.webview) instanceof WebView);
        assertTrue(open(BabyLetterActivity.class, new Intent()).findViewById(android.R.id.list) instanceof ActionSlideExpandableListView);
        assertNotNull(open(BabyRecordActivity.class, new Intent()).findViewById(R.id.ib_record));

        Activity lock = open(LockScreenActivity.class, new Intent());
        assertTrue(lock.findViewById(R.id.player_layout) instanceof LockMusicPlayer);
        assertTrue(lock.findViewById(R.id.horizontal_unlock) instanceof UnlockView);
        // The baby image button must sit directly inside a BabyView.
        assertTrue(lock.findViewById(R.id.ib_baby).getParent() instanceof BabyView);

        assertNotNull(open(SettingsLockActivity.class, new Intent()).findViewById(R.id.gridview));
        assertTrue(open(MusicListActivity.class, new Intent()).findViewById(R.id.lv_music) instanceof ListView);
        assertNotNull(open(MusicPlayerActivity.class, new Intent()).findViewById(R.id.SeekBar01));
        // The photo and video screens get server file URLs through "ultra_url" and
        // "EXTRA_VIDEO_URL".
        assertTrue(open(UltraPhotoActivity.class, new Intent().putExtra("ultra_url", server.baseUrl() + "/files/ultra.jpg"))
                .findViewById(R.id.ultraphotoview) instanceof ImageView);
        assertTrue(open(UltraPlayerActivity.class, new Intent().putExtra("EXTRA_VIDEO_URL", server.baseUrl() + "/files/ultra.mp4"))
                .findViewById(R.id.video_player) instanceof VideoView);
    }
}
