/*
 * Covers ultrasound photo and video viewing, saving them to Downloads, the ad popup on leaving the
 * video, SNS sharing, and analytics hits. Screens are reached the way the web page reaches them:
 * through openUltra(kind, action, url) on MainActivity's "android" JavaScript interface, then by
 * building the activity from the intent MainActivity started. Kind 0 is video and 1 is photo;
 * action 0 shows and 1 downloads. Caching is judged by the file in FileManager's ultra directory,
 * and changes to the shared server (an extra chunked context, edited videoPopups) are undone in
 * finally blocks.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import backend.BackendServer;
import com.calromex.moabebe.activity.BabyLetterActivity;
import com.calromex.moabebe.activity.BabyRecordActivity;
import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.MainJSInterface;
import com.calromex.moabebe.activity.SplashActivity;
import com.calromex.moabebe.activity.UltraPhotoActivity;
import com.calromex.moabebe.activity.UltraPlayerActivity;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.ShareSNS;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class UltraShareTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * On the server ultra.mp4 is 9000 bytes and ultra.jpg is 95 bytes; the size checks below rely
     * on these figures.
     */
    private final String video = server.baseUrl() + "/files/ultra.mp4";
    private final String photo = server.baseUrl() + "/files/ultra.jpg";

    @Before
    public void deviceWithSpace() {
        // Each test starts with 1_000_000 free. The download test lowers it to 10 to reach the
        // no-space messages.
        freeSpace(1_000_000);
    }

    private MainJSInterface bridge(MainActivity activity) {
        // MainActivity registers this object on its WebView under "android", so calling it stands
        // in for the page's JavaScript.
        return (MainJSInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("android");
    }

    /**
     * Opens the player as the page would. The wait accepts either a URI or a path, because a
     * cached file is played by path and anything else is streamed by URI.
     */
    private UltraPlayerActivity videoScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).openUltra(0, 0, video);
        UltraPlayerActivity activity = Robolectric.buildActivity(UltraPlayerActivity.class, nextStarted(main)).setup().get();
        waitFor(() -> shadowOf((VideoView) activity.findViewById(R.id.video_player)).getVideoURIString() != null
                || shadowOf((VideoView) activity.findViewById(R.id.video_player)).getVideoPath() != null);
        return activity;
    }

    private File cachedVideo() {
        // The cached copy keeps the last segment of the URL as its name.
        return new File(FileManager.getInstance().getUltraDirPath(app), "ultra.mp4");
    }

    @Test
    public void videoPlaysTheCachedFileOfTheRightSizeElseStreamsWhileItDownloads() throws Exception {
        // A cached file of the server's size (9000) is played from its path. Once prepared, the
        // video starts.
        Files.write(cachedVideo().toPath(), new byte[9000]);
        ShadowVideoView shown = shadowOf((VideoView) videoScreen().findViewById(R.id.video_player));
        assertEquals(cachedVideo().getPath(), shown.getVideoPath());
        shown.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());

        // A 10-byte cache does not match, so playback streams the URL first. It switches to the
        // path once the download has replaced the file with all 9000 bytes.
        Files.write(cachedVideo().toPath(), new byte[10]);
        shown = shadowOf((VideoView) videoScreen().findViewById(R.id.video_player));
        assertEquals(video, shown.getVideoURIString());
        ShadowVideoView streaming = shown;
        waitFor(() -> streaming.getVideoPath() != null);
        assertEquals(cachedVideo().getPath(), shown.getVideoPath());
        assertEquals(9000, cachedVideo().length());

        // A file the server lacks is streamed by URL and never switches to a path, since nothing
        // is downloaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).openUltra(0, 0, server.baseUrl() + "/files/missing.mp4");
        UltraPlayerActivity missing = Robolectric.buildActivity(UltraPlayerActivity.class, nextStarted(main)).setup().get();
        waitFor(() -> false);
        assertEquals(server.baseUrl() + "/files/missing.mp4", shadowOf((VideoView) missing.findViewById(R.id.video_player)).getVideoURIString());
        assertNull(shadowOf((VideoView) missing.findViewById(R.id.video_player)).getVideoPath());

        // Without a length from the server there is no size to compare, and the player still
        // streams the chunked URL.
        withoutLength(() -> {
            bridge(main).openUltra(0, 0, server.baseUrl() + "/chunked/ultra.mp4");
            UltraPlayerActivity chunked = Robolectric.buildActivity(UltraPlayerActivity.class, nextStarted(main)).setup().get();
            waitFor(() -> shadowOf((VideoView) chunked.findViewById(R.id.video_player)).getVideoURIString() != null);
            assertEquals(server.baseUrl() + "/chunked/ultra.mp4", shadowOf((VideoView) chunked.findViewById(R.id.video_player)).getVideoURIString());
        });
    }

    @Test
    public void guidePausesTheVideoAndClosingItResumes() {
        UltraPlayerActivity activity = videoScreen();
        ShadowVideoView shown = shadowOf((VideoView) activity.findViewById(R.id.video_player));
        // The info button opens a guide with 12 entries and pauses the video. Closing it resumes
        // playback once queued work has run.
        activity.findViewById(R.id.ib_info).performClick();
        Dialog guide = latestDialog();
        assertEquals(12, ((LinearLayout) guide.findViewById(R.id.content_container)).getChildCount());
        assertEquals(ShadowVideoView.PAUSE, shown.getCurrentVideoState());
        guide.findViewById(R.id.ib_popup_close).performClick();
        settle();
        assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());
    }

    @Test
    public void backShowsTheVideoPopupUntilClosedForTheDayAndFinishesWithoutOne() {
        UltraPlayerActivity activity = videoScreen();
        // Back shows the popup from server.videoPopups with its image loaded. Its detail button
        // opens a browser at the popup URL, and the close-for-today button finishes the screen and
        // stores today's date, in FORMAT_DATE_TYPE_3, under "ultra_ad_popup_day_hide".
        activity.onBackPressed();
        waitFor(() -> latestDialog().findViewById(R.id.iv_ad_img) != null);
        Dialog popup = latestDialog();
        waitFor(() -> ((ImageView) popup.findViewById(R.id.iv_ad_img)).getDrawable() != null);
        assertNotNull(((ImageView) popup.findViewById(R.id.iv_ad_img)).getDrawable());
        assertEquals(app.getString(R.string.text_go_detail), ((Button) popup.findViewById(R.id.btn_detail)).getText().toString());
        popup.findViewById(R.id.btn_detail).performClick();
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/video", browser.getDataString());
        popup.findViewById(R.id.btn_day_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_3, new Date()),
                PrefManager.getValueString(app, "ultra_ad_popup_day_hide"));

        activity = videoScreen();
        // On the same day back finishes at once. The preference is cleared afterwards so later
        // steps see the popup again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        PrefManager.setValueString(app, "ultra_ad_popup_day_hide", "");

        // With no popups on the server, back finishes with no dialog. The copy is restored in
        // finally so the server list is whole for other tests.
        List<Map<String, Object>> popups = new java.util.ArrayList<>(server.videoPopups);
        server.videoPopups.clear();
        try {
            UltraPlayerActivity none = videoScreen();
            none.onBackPressed();
            waitFor(none::isFinishing);
            assertTrue(none.isFinishing());
        } finally {
            server.videoPopups.addAll(popups);
        }
        // A "webview" popup placed first makes the detail button open MainActivity. Its "url"
        // extra is the relative URL prefixed with the server's base URL.
        Map<String, Object> webview = new java.util.LinkedHashMap<>(popups.get(0));
        webview.put("typeCode", "webview");
        webview.put("url", "/userInfo/main?video=1");
        server.videoPopups.add(0, webview);
        try {
            UltraPlayerActivity shown = videoScreen();
            shown.onBackPressed();
            waitFor(() -> latestDialog().findViewById(R.id.btn_detail) != null);
            latestDialog().findViewById(R.id.btn_detail).performClick();
            Intent main = nextStarted(shown);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(server.baseUrl() + "/userInfo/main?video=1", main.getStringExtra("url"));
        } finally {
            server.videoPopups.remove(webview);
        }
    }

    @Test
    public void photoIsDownloadedOnceShownAndScanned() throws Exception {
        // The photo is downloaded into the ultra directory (95 bytes) and shown as a bitmap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge(main).openUltra(1, 0, photo);
        Intent open = nextStarted(main);
        assertEquals(UltraPhotoActivity.class.getName(), open.getComponent().getClassName());
        UltraPhotoActivity activity = Robolectric.buildActivity(UltraPhotoActivity.class, open).setup().get();
        ImageView view = (ImageView) activity.findViewById(R.id.ultraphotoview);
        waitFor(() -> view.getDrawable() != null);
        File cached = new File(FileManager.getInstance().getUltraDirPath(app), "ultra.jpg");
        assertEquals(95, cached.length());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);

        // Marking the timestamp shows that reopening with a file of the right size leaves it
        // unwritten (lastModified stays 1000). A media-scanner broadcast for the cached file's URI
        // must also have been sent.
        cached.setLastModified(1000);
        UltraPhotoActivity again = Robolectric.buildActivity(UltraPhotoActivity.class, open).setup().get();
        waitFor(() -> ((ImageView) again.findViewById(R.id.ultraphotoview)).getDrawable() != null);
        assertNotNull(((ImageView) again.findViewById(R.id.ultraphotoview)).getDrawable());
        assertEquals(1000, cached.lastModified());
        boolean scanned = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && Uri.fromFile(cached).equals(sent.getData());
        }
        assertTrue(scanned);

        // A 10-byte file is the wrong size, so opening again downloads it back to 95 bytes.
        Files.write(cached.toPath(), new byte[10]);
        Robolectric.buildActivity(UltraPhotoActivity.class, open).setup();
        waitFor(() -> cached.length() == 95);
        assertEquals(95, cached.length());

        // Even without a length from the server, the chunked download still leaves the full
        // 95-byte file.
        Files.write(cached.toPath(), new byte[10]);
        withoutLength(() -> {
            bridge(main).openUltra(1, 0, server.baseUrl() + "/chunked/ultra.jpg");
            UltraPhotoActivity chunked = Robolectric.buildActivity(UltraPhotoActivity.class, nextStarted(main)).setup().get();
            waitFor(() -> ((ImageView) chunked.findViewById(R.id.ultraphotoview)).getDrawable() != null);
            assertEquals(95, cached.length());
        });
    }

    /** The server's part when it sends a file of files/ without its length, in chunks. */
    private static void withoutLength(Runnable test) {
        server.http.createContext("/chunked/", exchange -> {
            // substring(9) drops the 9-character "/chunked/" prefix, so "/chunked/ultra.jpg"
            // serves files/ultra.jpg.
            byte[] body = Files.readAllBytes(server.dir.resolve("files").resolve(exchange.getRequestURI().getPath().substring(9)));
            // For the JDK HttpServer, a length of 0 means chunked transfer, so no Content-Length
            // header is sent.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            test.run();
        } finally {
            // The context exists only while the wrapped test runs.
            server.http.removeContext("/chunked/");
        }
    }

    @Test
    public void downloadsGoToTheDownloadsFolderAfterThePermissionIsGranted() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainJSInterface bridge = bridge(main);
        // Saving a photo first explains the storage permission in a dialog. The positive button
        // requests it with code 100, and once granted the 95-byte file reaches Downloads and the
        // photo toast shows.
        bridge.openUltra(1, 1, photo);
        assertEquals(app.getString(R.string.msg_require_permission_download),
                ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermissions(main, 100, android.content.pm.PackageManager.PERMISSION_GRANTED);
        waitFor(() -> new File(downloads, "ultra.jpg").length() == 95);
        assertEquals(95, new File(downloads, "ultra.jpg").length());
        assertEquals(app.getString(R.string.msg_download_complete_photo), ShadowToast.getTextOfLatestToast());

        // A video with a full 9000-byte cache is saved to Downloads at that size, with its own
        // completion toast.
        Files.write(cachedVideo().toPath(), new byte[9000]);
        bridge.openUltra(0, 1, video);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(9000, new File(downloads, "ultra.mp4").length());
        assertEquals(app.getString(R.string.msg_download_complete), ShadowToast.getTextOfLatestToast());

        // With only 10 bytes free, both saving and playing are refused, each with its own toast.
        freeSpace(10);
        bridge.openUltra(0, 1, video);
        waitFor(() -> true);
        assertEquals(app.getString(R.string.msg_no_space_ultra), ShadowToast.getTextOfLatestToast());
        bridge.openUltra(0, 0, video);
        waitFor(() -> true);
        assertEquals(app.getString(R.string.msg_no_space_ultra_play), ShadowToast.getTextOfLatestToast());
    }

    /** Installs an app with a launcher activity and one that takes shared text. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package and resolves both its launcher intent and a text/plain ACTION_SEND
        // to it, so lookups by package and share lookups both find it.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolve);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolve);
    }

    private List<Map<String, String>> hits() {
        // Hits recorded by the app's APP_TRACKER, in the order they were sent.
        Tracker tracker = ((MoabebeApplication) app).getTracker(MoabebeApplication.TrackerName.APP_TRACKER);
        return tracker.sentHits;
    }

    private String lastToast() {
        // Settles first so that toasts posted as queued work are visible.
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void shareSendsEachNetworksMessageOrSaysTheAppIsMissing() throws Exception {
        // The shared messages below carry the baby name from this record (튼튼이).
        PrefManager.setBabyInfo(app, new BabyInfo(new JSONObject(BackendServer.json(server.babies.get(0)))).toJSONString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainJSInterface bridge = bridge(main);
        String grownUrl = server.baseUrl() + "/grown/grown_up?d_idx=5";

        // The second argument picks the network: 100 KakaoTalk, 101 Line, 102 Facebook and 103
        // KakaoStory, 104 a plain text send, 105 the clipboard. The first argument picks the
        // page's message, and the URL is added for page 2. Before any install, each network
        // reports its app as missing.
        bridge.shareSNS(0, 100, "");
        assertEquals("카카오톡이 설치되어있지 않습니다.", lastToast());
        bridge.shareSNS(2, 101, grownUrl);
        assertEquals("라인이 설치되어있지 않습니다.", lastToast());
        bridge.shareSNS(0, 102, "");
        assertEquals("페이스북이 설치되어있지 않습니다.", lastToast());
        bridge.shareSNS(1, 103, "");
        assertEquals("카카오스토리가 설치되어있지 않습니다.", lastToast());

        install("com.kakao.talk");
        install("jp.naver.line.android");
        install("com.facebook.katana");
        install("com.kakao.story");
        // Each installed network gets an intent for its app or scheme carrying the page message: a
        // text query parameter, a line or storylink URI, or EXTRA_TEXT.
        bridge.shareSNS(0, 100, "");
        Intent kakao = nextStarted(main);
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals(ShareSNS.getMessageForPage(app, 0), kakao.getData().getQueryParameter("text"));
        bridge.shareSNS(2, 101, grownUrl);
        Uri line = nextStarted(main).getData();
        assertEquals("line", line.getScheme());
        assertTrue(java.net.URLDecoder.decode(line.toString(), "UTF-8").contains("사랑하는 튼튼이"));
        bridge.shareSNS(1, 101, "");
        assertTrue(java.net.URLDecoder.decode(nextStarted(main).getData().toString(), "UTF-8").contains("/text/튼튼이 이의 성장을"));
        bridge.shareSNS(0, 102, "");
        Intent facebook = nextStarted(main);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("https://www.babycare.example/v2", facebook.getStringExtra(Intent.EXTRA_TEXT));
        bridge.shareSNS(2, 103, grownUrl);
        assertEquals("storylink", nextStarted(main).getData().getScheme());
        bridge.shareSNS(1, 103, "");
        assertTrue(java.net.URLDecoder.decode(nextStarted(main).getData().toString(), "UTF-8").contains("post=튼튼이 이의 성장을"));
        bridge.shareSNS(1, 104, "");
        assertTrue(nextStarted(main).getStringExtra(Intent.EXTRA_TEXT).startsWith("튼튼이 이의 성장을 축하해주세요!"));
        bridge.shareSNS(2, 105, grownUrl);
        assertEquals(app.getString(R.string.msg_share_sns_copy), lastToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        // The clipboard gets the page message and the URL, joined by a newline.
        assertEquals(ShareSNS.getMessageForPage(app, 2) + "\n" + grownUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        String[] labels = {"카카오톡", "라인", "페이스북", "카카오스토리"};
        // The first four hits come from the four calls made while the apps were missing, so their
        // labels follow that order. The second used page 2, hence the grown-up share action.
        List<Map<String, String>> events = hits();
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], events.get(i).get("&el"));
        }
        assertEquals(app.getString(R.string.ga_action_share_grown), events.get(1).get("&ea"));
        assertEquals("클립보드", events.get(events.size() - 1).get("&el"));
    }

    @Test
    public void screensSendTheirScreenHits() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(BabyLetterActivity.class).setup();
        Robolectric.buildActivity(BabyRecordActivity.class).setup();
        // With "except_ga" set, BabyLetterActivity sends no hit, so the three screens above give
        // exactly three screenview hits, with their names in "&cd" in opening order.
        Robolectric.buildActivity(BabyLetterActivity.class, new Intent(app, BabyLetterActivity.class).putExtra("except_ga", true)).setup();
        List<Map<String, String>> hits = hits();
        assertEquals(3, hits.size());
        String[] screens = {app.getString(R.string.ga_activity_splash), app.getString(R.string.ga_activity_baby_letter),
                app.getString(R.string.ga_activity_baby_record)};
        for (int i = 0; i < screens.length; i++) {
            assertEquals("screenview", hits.get(i).get("&t"));
            assertEquals(screens[i], hits.get(i).get("&cd"));
        }
    }
}
