/*
 * Drives the lock screen, its settings page and the screen-lock service through Robolectric
 * against the shared test backend, checking what each screen shows and which activity, service or
 * server call each control triggers. Each test starts from the @Before state of 1,000,000 free
 * space and a music service from bindableMusicService. It then signs in or not through signIn,
 * which writes the token, user and optional baby straight into PrefManager. lock() and settings()
 * build a fresh activity that reads those preferences, so a test always signs in first and then
 * opens the screen.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import com.calromex.moabebe.activity.BabyLetterActivity;
import com.calromex.moabebe.activity.LockScreenActivity;
import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.model.UserInfo;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.service.ScreenLockService;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.PrefManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class LockScreenTest extends AppTest {

    /**
     * The application context serves every PrefManager, string and shadow lookup below, so
     * preferences written in one step are what the next built activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test; playback assertions read isPlaying and getSongInfo from this
     * instance and expect the lock-screen player to drive it.
     */
    private MusicService service;

    @Before
    public void deviceWithSpaceAndAService() {
        freeSpace(1_000_000);
        service = bindableMusicService();
    }

    /**
     * Stores a fixed auth token and the first backend user. With withBaby it also stores the first
     * backend baby, its birthday moved to daysToBirth days from today. Calling it again overwrites
     * these values, but it never removes a baby stored earlier when withBaby is false.
     */
    private void signIn(boolean withBaby, int daysToBirth) throws Exception {
        PrefManager.setAuthToken(app, "token-auto");
        PrefManager.setUserInfo(app, new UserInfo(new JSONObject(BackendServer.json(server.users.get(0)))).toJSONString());
        if (withBaby) {
            BabyInfo baby = new BabyInfo(new JSONObject(BackendServer.json(server.babies.get(0))));
            // The birthday is midnight today plus daysToBirth days of 86,400,000 ms plus one hour.
            // For 10 that is 01:00 ten days ahead and for -3 it is 01:00 three days ago; the extra
            // hour keeps the instant off the midnight boundary so formatting gives that day's
            // date.
            baby.setBirthday(DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_1,
                    new Date(DateUtil.getDateTimeClear(new Date()).getTime() + daysToBirth * 86400000L + 3600000L)));
            PrefManager.setBabyInfo(app, baby.toJSONString());
        }
    }

    /**
     * Returns the text of the TextView with this id under root; a missing id or a view of another
     * type fails the test with an exception rather than an assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds and fully sets up a new lock screen, then waits until the notice list has at least
     * one row, which shows its server data has arrived, so callers can read dates, notices and the
     * baby view without racing the load.
     */
    private ActivityController<LockScreenActivity> lock() {
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        waitFor(() -> ((LinearLayout) controller.get().findViewById(R.id.notice_layout)).getChildCount() > 0);
        settle();
        return controller;
    }

    @Test
    public void lockScreenShowsTheDaysAndTwoNoticesThatOpenTheirPage() throws Exception {
        signIn(true, 10);
        LockScreenActivity activity = lock().get();
        // The date under week_container is today's date in FORMAT_DATE_TYPE_2.
        assertEquals(DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_2, new Date()), text(activity.findViewById(R.id.week_container), R.id.tv_date));
        assertEquals("D-10", text(activity.getWindow().getDecorView(), R.id.tv_dday));
        // Ten days before the birthday the screen counts 280 - 10 = 270 days, shown in the tenth
        // month, and 270 days is 38 full weeks (266 days) plus 4.
        assertEquals("10개월 | 270일째", text(activity.getWindow().getDecorView(), R.id.tv_info_month));
        assertEquals("38주+4일", text(activity.getWindow().getDecorView(), R.id.tv_info_week));

        LinearLayout notices = (LinearLayout) activity.findViewById(R.id.notice_layout);
        // The backend offers two notices; only the first carries a type label, and the second
        // hides its label with GONE.
        assertEquals(2, notices.getChildCount());
        assertEquals("이벤트", text(notices.getChildAt(0), R.id.tv_type));
        assertEquals(View.GONE, notices.getChildAt(1).findViewById(R.id.tv_type).getVisibility());
        notices.getChildAt(0).findViewById(R.id.tv_title).performClick();
        // Clicking the first notice's title opens the board detail address with idx=11 as the url
        // extra.
        assertEquals(APIUtil.getURL("/board/board_detail") + "?idx=11", nextStarted(activity).getStringExtra("url"));

        // A birthday of today reads "D-day", and one three days past reads "4 Day", counting the
        // birth day itself as day one.
        signIn(true, 0);
        assertEquals("D-day", text(lock().get().getWindow().getDecorView(), R.id.tv_dday));
        signIn(true, -3);
        assertEquals("4 Day", text(lock().get().getWindow().getDecorView(), R.id.tv_dday));
    }

    @Test
    public void menuOpensMainOnItsPagesWithTheUrlOnlyWhenLoggedIn() throws Exception {
        signIn(true, 10);
        // Buttons and pages are paired by position; the baby letter page carries d_idx=270, the
        // same day count the screen shows for a birthday ten days out.
        int[] buttons = {R.id.ib_menu_video, R.id.ib_menu_commu, R.id.btn_baby_letter};
        String[] pages = {APIUtil.getURL("/note/note_mov_list"), APIUtil.getURL("/board/board_main"), APIUtil.getURL("/grown/grown_up") + "?d_idx=270"};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh lock screen for each button, because each click finishes the activity it was
            // made on.
            LockScreenActivity activity = lock().get();
            activity.findViewById(buttons[i]).performClick();
            Intent main = nextStarted(activity);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(pages[i], main.getStringExtra("url"));
            assertTrue(activity.isFinishing());
        }
        // Without a token the menu still opens MainActivity but passes no url extra.
        PrefManager.removeAuthToken(app);
        LockScreenActivity activity = lock().get();
        activity.findViewById(R.id.ib_menu_video).performClick();
        assertNull(nextStarted(activity).getStringExtra("url"));

        activity = lock().get();
        // The settings button opens SettingsLockActivity rather than MainActivity.
        activity.findViewById(R.id.ib_settings).performClick();
        assertEquals(SettingsLockActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /**
     * Sends one drag to the slider's indicator: press at x=100, move to x, release at x, all at
     * y=10. The tests expect x=0, left of the start, to open MainActivity, and x=5000, far to the
     * right, to finish without opening anything.
     */
    private static void slide(View unlock, float x) {
        View indicator = unlock.findViewById(R.id.view_indicator);
        indicator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 10, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void unlockSliderGoesHomeOrUnlocksAndBackDoesNothing() {
        LockScreenActivity activity = lock().get();
        // Both halves of a Back key press are delivered, and the lock screen must stay open
        // afterwards.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        slide(activity.findViewById(R.id.horizontal_unlock), 0);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        View indicator = activity.findViewById(R.id.view_indicator);
        // A tap with no movement, after the slide has already finished the activity, must start
        // nothing further.
        indicator.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 10, 0));
        indicator.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 10, 0));
        assertNull("a tap after the slide opens nothing again", nextStarted(activity));

        activity = lock().get();
        // Dragging far right finishes the lock screen without starting any activity.
        slide(activity.findViewById(R.id.horizontal_unlock), 5000);
        assertNull(nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void babyViewShowsTheWeeksBabyAndSpeaksByLoginState() throws Exception {
        // Signed out, the baby image is the first week-40 drawable, and a tap shows the logged-out
        // bubble text.
        LockScreenActivity activity = lock().get();
        ImageView baby = (ImageView) activity.findViewById(R.id.ib_baby);
        assertEquals(R.drawable.baby_40_1, shadowOf(baby.getDrawable()).getCreatedFromResId());
        baby.performClick();
        assertEquals(app.getString(R.string.text_lock_state_logout), text(activity.getWindow().getDecorView(), R.id.tv_baby_speech));

        // Signed in without a baby, the tap shows the no-baby text instead.
        signIn(false, 0);
        activity = lock().get();
        activity.findViewById(R.id.ib_baby).performClick();
        assertEquals(app.getString(R.string.text_lock_state_nobaby), text(activity.getWindow().getDecorView(), R.id.tv_baby_speech));

        signIn(true, 10);
        activity = lock().get();
        baby = (ImageView) activity.findViewById(R.id.ib_baby);
        // Ten days before the birthday the image changes to week 39. The bubble can be any line
        // from the common array or the week-39 array, so the check accepts either.
        assertEquals(R.drawable.baby_39_1, shadowOf(baby.getDrawable()).getCreatedFromResId());
        baby.performClick();
        List<String> speech = new java.util.ArrayList<>(Arrays.asList(app.getResources().getStringArray(R.array.baby_common_bubble)));
        speech.addAll(Arrays.asList(app.getResources().getStringArray(R.array.baby_week_bubble_39)));
        assertTrue(speech.contains(text(activity.getWindow().getDecorView(), R.id.tv_baby_speech)));
    }

    /**
     * Writes a 64-byte letter.wav into the letter directory and tells the media shadow it decodes
     * as a 60,000 ms track. It then inserts a record, whose directory and file name are split from
     * that same File, so the recorder button finds one letter to play.
     */
    private void letter() throws Exception {
        File file = new File(FileManager.getInstance().getLetterDirPath(app), "letter.wav");
        Files.write(file.toPath(), new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        BabyRecordModel model = new BabyRecordModel();
        model.setTitle("사랑하는 아가에게");
        model.setFilePath(file.getParent());
        model.setFileName(file.getName());
        model.setRegDate("2026-12-01 10:00:00");
        DBHelper.getInstance(app).insertBabyRecordData(model);
    }

    @Test
    public void recorderButtonPlaysLettersOrOpensTheLetterScreenOrTheBabyPage() throws Exception {
        // Signed in without a baby, the recorder opens the baby-settings page.
        signIn(false, 0);
        LockScreenActivity activity = lock().get();
        activity.findViewById(R.id.ib_menu_recorder).performClick();
        assertEquals(APIUtil.getURL("/set/set_baby"), nextStarted(activity).getStringExtra("url"));

        // With a baby but no letter, it opens BabyLetterActivity.
        signIn(true, 10);
        activity = lock().get();
        activity.findViewById(R.id.ib_menu_recorder).performClick();
        assertEquals(BabyLetterActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        letter();
        // With a stored letter, it plays in the music service and the lock-screen player becomes
        // visible with the letter's title.
        ActivityController<LockScreenActivity> controller = lock();
        controller.get().findViewById(R.id.ib_menu_recorder).performClick();
        waitFor(service::isPlaying);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.player_layout).getVisibility());
        assertEquals("사랑하는 아가에게", service.getSongInfo().getTitle());
        // Tearing down the lock screen here stops MusicService, unlike the music-list case below,
        // where the service keeps running.
        controller.pause().stop().destroy();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lockPlayerPlaysTheMusicListAndItsButtonsDriveTheService() throws Exception {
        // The decoder: every source is a three-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        signIn(true, 10);
        // Music played earlier and was paused (the decoder of this host fails on a player that never had a source).
        java.util.ArrayList<com.calromex.moabebe.model.Song> earlier = new java.util.ArrayList<>();
        earlier.add(new com.calromex.moabebe.model.Song(9, "예전 곡", "", server.baseUrl() + "/files/song2.mp3", "", 7000));
        service.setList(earlier);
        service.playSong();
        waitFor(service::isPlaying);
        // The service is left paused on a different song, and the music button must still start
        // the first song of its own list rather than resume this one.
        service.pausePlayer();
        ActivityController<LockScreenActivity> controller = lock();
        View player = controller.get().findViewById(R.id.player_layout);
        // The player panel starts INVISIBLE; the first music click shows it and starts playing
        // from the first song.
        assertEquals(View.INVISIBLE, player.getVisibility());
        controller.get().findViewById(R.id.ib_menu_music).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        waitFor(service::isPlaying);
        assertEquals("아기 자장가", service.getSongInfo().getTitle());

        // Next and previous step through that list, each change awaited until playback resumes;
        // play then toggles pause and resume synchronously.
        player.findViewById(R.id.ib_next).performClick();
        waitFor(service::isPlaying);
        assertEquals("숲속의 아침", service.getSongInfo().getTitle());
        player.findViewById(R.id.ib_prev).performClick();
        waitFor(service::isPlaying);
        assertEquals("아기 자장가", service.getSongInfo().getTitle());
        player.findViewById(R.id.ib_play).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.ib_play).performClick();
        assertTrue(service.isPlaying());

        // A second music click hides the panel with GONE but keeps the music playing, and
        // destroying the lock screen then stops no service.
        controller.get().findViewById(R.id.ib_menu_music).performClick();
        assertEquals(View.GONE, player.getVisibility());
        assertTrue(service.isPlaying());
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());

        // With only 10 free space, the music button shows the no-space toast instead of playing.
        freeSpace(10);
        LockScreenActivity activity = lock().get();
        activity.findViewById(R.id.ib_menu_music).performClick();
        waitFor(() -> true);
        assertEquals(app.getString(R.string.msg_no_space_music), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenLockServiceOpensTheLockScreenWhenTheScreenGoesOff() {
        // Creating the service and delivering one start command puts it in the foreground with a
        // notification.
        org.robolectric.android.controller.ServiceController<ScreenLockService> controller =
                Robolectric.buildService(ScreenLockService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
        // A screen-off broadcast makes the running service start the lock screen with
        // FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity from outside an
        // activity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> true);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // After destroy the service no longer reacts to screen-off, so no activity is started.
        controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds a fully set-up settings activity and lets its posted work finish before the test
     * reads the toggle or the theme grid.
     */
    private SettingsLockActivity settings() {
        SettingsLockActivity activity = Robolectric.buildActivity(SettingsLockActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void settingShowsTheServiceStateAndSwitchesItThroughTheServerWhenLoggedIn() throws Exception {
        View toggle = settings().findViewById(R.id.ib_setting_lock);
        // Signed out with no running service, the toggle starts unselected. Turning it on saves
        // the preference and starts ScreenLockService; turning it off clears the preference and
        // stops the service.
        assertFalse(toggle.isSelected());
        toggle.performClick();
        assertTrue(toggle.isSelected());
        assertTrue(PrefManager.getLockScreenState(app));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        toggle.performClick();
        assertFalse(PrefManager.getLockScreenState(app));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The shadow ActivityManager now reports ScreenLockService as running, and the toggle is
        // drawn selected from that even though the stored preference is false.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScreenLockService.class);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        signIn(false, 0);
        View onToggle = settings().findViewById(R.id.ib_setting_lock);
        assertTrue(onToggle.isSelected());
        onToggle.performClick();
        // Signed in, switching off goes through the server: the test waits for the toggle to
        // clear, then checks that the backend stored "N" under 101/004 and that the preference is
        // false.
        waitFor(() -> !onToggle.isSelected());
        assertEquals("N", server.pushSettings.get("101/004"));
        assertFalse(PrefManager.getLockScreenState(app));

        // The backend does not know a user whose m_idx is 999 and answers with its no-member
        // message. The toast shows that text and the toggle stays selected.
        JSONObject stranger = new JSONObject(BackendServer.json(server.users.get(0))).put("m_idx", "999");
        PrefManager.setUserInfo(app, new UserInfo(stranger).toJSONString());
        View refused = settings().findViewById(R.id.ib_setting_lock);
        refused.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("회원 정보가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isSelected());
    }

    @Test
    public void themePreviewSavesTheThemeThatTheLockScreenFollows() {
        SettingsLockActivity activity = settings();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The grid holds two themes, Space then Winter, and marks the first as selected while the
        // stored theme code is 0.
        assertEquals(2, grid.getChildCount());
        assertEquals("Space", text(grid.getChildAt(0), R.id.tv_theme_name));
        assertEquals("Winter", text(grid.getChildAt(1), R.id.tv_theme_name));
        assertTrue(grid.getChildAt(0).findViewById(R.id.ib_selected_item).isSelected());

        // Previewing Winter opens a dialog drawn with scr_bg3; cancel closes it and leaves the
        // stored code at 0.
        grid.getChildAt(1).findViewById(R.id.ib_preview).performClick();
        Dialog preview = latestDialog();
        assertEquals(R.drawable.scr_bg3, shadowOf(preview.findViewById(R.id.bg_container).getBackground()).getCreatedFromResId());
        preview.findViewById(R.id.btn_cancel).performClick();
        assertFalse(preview.isShowing());
        assertEquals(0, PrefManager.getScreenLockThemeCode(app));

        grid.getChildAt(1).findViewById(R.id.ib_preview).performClick();
        // Save stores code 1, updates the selected-theme label and moves the selection mark to
        // Winter.
        latestDialog().findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals(1, PrefManager.getScreenLockThemeCode(app));
        assertEquals("Winter", text(activity.getWindow().getDecorView(), R.id.tv_select_bg));
        assertTrue(grid.getChildAt(1).findViewById(R.id.ib_selected_item).isSelected());

        // A lock screen opened afterwards uses the Winter background, hides bg_bottom and shows
        // the winter variant of the baby drawable.
        LockScreenActivity lock = lock().get();
        assertEquals(R.drawable.scr_bg3, shadowOf(lock.findViewById(R.id.bg_container).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, lock.findViewById(R.id.bg_bottom).getVisibility());
        assertEquals(R.drawable.baby_40_1_winter, shadowOf(((ImageView) lock.findViewById(R.id.ib_baby)).getDrawable()).getCreatedFromResId());
    }
}
