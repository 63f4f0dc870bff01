/*
 * Drives the app's screens end to end under Robolectric: the splash launch with its version check,
 * the walkthrough buttons, the main web view's login handling, its error and certificate handling,
 * the back key, the ad popups and the JavaScript bridge. Each test builds an activity, acts on it
 * as a user or the WebView client would, then checks the next started intent, the newest dialog or
 * toast, the values kept by PrefManager, or the server object inherited from AppTest. Several
 * tests change shared state (server.version, cookies, the stored token), and the version test puts
 * server.version back to "1.2.3" in a finally block so later launches see the normal version
 * again.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.calromex.moabebe.activity.BabyLetterActivity;
import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.MainJSInterface;
import com.calromex.moabebe.activity.MainPopupActivity;
import com.calromex.moabebe.activity.MusicListActivity;
import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.activity.SplashActivity;
import com.calromex.moabebe.activity.WalkthroughActivity;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.service.ScreenLockService;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WebShellTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of the newest dialog's android.R.id.message view, or gives null when
     * latestDialog returns none; a dialog without that view fails with a NullPointerException on
     * getText.
     */
    private static String dialogMessage() {
        Dialog dialog = latestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Starts the splash screen with the given intent and waits until it either starts another
     * activity or shows a dialog other than the one present beforehand, so an older dialog cannot
     * end the wait. Returns the started intent, or null when a dialog ended the wait instead; the
     * one-element array lets the lambda hand the intent out.
     */
    private Intent launch(Intent intent) {
        Dialog before = latestDialog();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null || latestDialog() != before);
        return next[0];
    }

    @Test
    public void launchOpensTheWalkthroughThenMainAndStopsOnAnOldOrRefusedVersion() {
        assertEquals(WalkthroughActivity.class.getName(), launch(new Intent()).getComponent().getClassName());

        // Uri.encode keeps the page URL's own ? and = from being read as part of the deep link's
        // query, and MainActivity must get the URL back unchanged in its url extra.
        String grown = APIUtil.getURL("/grown/grown_up?d_idx=3");
        Intent main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("moabebe://open?grown_url=" + Uri.encode(grown))));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(grown, main.getStringExtra("url"));

        try {
            server.version = "9.0.0";
            assertNull(launch(new Intent()));
            assertEquals(app.getString(R.string.msg_upgrade_newversion), dialogMessage());
            server.version = "1.2.3.4";
            assertNotNull(launch(new Intent()));
            server.version = "1.2.x";
            assertNull(launch(new Intent()));
            assertEquals(app.getString(R.string.msg_error_checkversion), dialogMessage());
            server.version = null;
            assertNull(launch(new Intent()));
            assertEquals(app.getString(R.string.msg_error_checkversion), dialogMessage());
        } finally {
            // Restored even when an assertion fails, so the changed version never leaks into later
            // launches.
            server.version = "1.2.3";
        }
    }

    @Test
    public void walkthroughButtonsOpenLoginAndJoinWithThePopups() {
        // An empty popup list is enough: the login intent only has to carry the list on and set
        // ad_popup_check to true.
        ArrayList<ADPopup> popups = new ArrayList<>();
        Intent intent = new Intent(app, WalkthroughActivity.class).putParcelableArrayListExtra("popup_list", popups);
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, intent).setup().get();
        walkthrough.findViewById(R.id.btn_login).performClick();
        Intent next = nextStarted(walkthrough);
        assertEquals(APIUtil.getURL("/login"), next.getStringExtra("url"));
        assertNotNull(next.getParcelableArrayListExtra("popup_list"));
        assertTrue(next.getBooleanExtra("ad_popup_check", false));

        // A fresh walkthrough without extras covers the join button, which opens the first join
        // step.
        walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        walkthrough.findViewById(R.id.btn_join).performClick();
        assertEquals(APIUtil.getURL("/userInfo/join_step1"), nextStarted(walkthrough).getStringExtra("url"));
    }

    /**
     * setClass points the passed intent at MainActivity whatever it held before, and it changes
     * the caller's intent object too.
     */
    private MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /**
     * Calls the client's onPageFinished directly, so each test decides which URL counts as loaded
     * and when.
     */
    private static void finishPage(Activity activity, String url) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void mainKeepsTheLoginStateFromTheServer() {
        // A url extra outside the API host is not loaded; the view opens the login page instead.
        MainActivity activity = main(new Intent().putExtra("url", "https://elsewhere.example/page"));
        assertEquals(APIUtil.getURL("/login"), shadowOf(webView(activity)).getLastLoadedUrl());

        String mainUrl = APIUtil.getURL("/userInfo/main");
        // An accessToken cookie on the main page, read when that page finishes, becomes the stored
        // auth token and leads to the user and baby info being saved; the wait ends once the baby
        // info is there.
        CookieManager.getInstance().setCookie(mainUrl, "accessToken=token-auto");
        finishPage(activity, mainUrl);
        waitFor(() -> PrefManager.getBabyInfo(app) != null);
        assertEquals("token-auto", PrefManager.getAuthToken(app));
        assertEquals("101", PrefManager.getUserInfo(app).getIdx());
        assertEquals("튼튼이", PrefManager.getBabyInfo(app).getName());
        assertTrue(PrefManager.getLockScreenState(app));
        boolean lockServiceStarted = false;
        // Drains every started service, since other services may start too; only the lock-screen
        // service has to be among them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            lockServiceStarted |= ScreenLockService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(lockServiceStarted);

        // With a token stored, a new MainActivity without a url extra opens the main page instead
        // of the login page.
        assertEquals(mainUrl, shadowOf(webView(main(new Intent()))).getLastLoadedUrl());

        // An accessToken cookie with an empty value clears the stored token.
        CookieManager.getInstance().setCookie(mainUrl, "accessToken=");
        finishPage(activity, mainUrl);
        assertNull(PrefManager.getAuthToken(app));

        // With no cookies at all, finishing on the login page clears the token, user and baby
        // info, and the next started service intent must carry MusicService's stop action.
        CookieManager.getInstance().removeAllCookies(null);
        finishPage(activity, APIUtil.getURL("/login"));
        assertNull(PrefManager.getAuthToken(app));
        assertNull(PrefManager.getUserInfo(app));
        assertNull(PrefManager.getBabyInfo(app));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void onlyAMainPageErrorShowsTheErrorScreenAndABadCertificateNeverLoads() {
        MainActivity activity = main(new Intent());
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The web view must refuse mixed content outright.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host"; }
        };
        // The same host-lookup error leaves the error screen hidden for an image sub-request but
        // shows it, with the network error dialog, for a main-frame request.
        client.onReceivedError(webView, request(APIUtil.getURL("/img/a.png"), false), error);
        View errorScreen = activity.findViewById(R.id.layout_webview_error);
        assertEquals(View.GONE, errorScreen.getVisibility());
        client.onReceivedError(webView, request(APIUtil.getURL("/userInfo/main"), true), error);
        assertEquals(View.VISIBLE, errorScreen.getVisibility());
        assertEquals(app.getString(R.string.error_network_webview), dialogMessage());

        // The handler records which answer it got: even the dialog's positive button must end in
        // cancel, so a certificate error never lets the page load.
        final String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        };
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, APIUtil.getURL("/userInfo/main")));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks so the click's handling has finished before the
        // answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);
    }

    /**
     * A request where only the URL and the main-frame flag vary; the other methods return fixed
     * values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void backCallsThePagesBackFunctionAndTwiceOnTheFirstPageLeaves() {
        MainActivity activity = main(new Intent());
        WebView webView = webView(activity);
        // With history the back key does not go back in the web view; it loads a javascript: call
        // to the page's back_key with the main page path. The wait uses a condition that never
        // holds, letting queued work run before the check.
        webView.loadUrl(APIUtil.getURL("/board/board_main"));
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        waitFor(() -> false);
        assertEquals("javascript:back_key('/userInfo/main');", shadowOf(webView).getLastLoadedUrl());

        // Without history the first press only shows the exit toast and leaves the activity open;
        // the second press finishes it.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adPopupOpensFromTheMainPageAndItsButtonsFollowTheirType() throws Exception {
        // With ad_popup_check set, finishing on the main page must start MainPopupActivity with
        // the fetched popups.
        final MainActivity activity = main(new Intent().putExtra("ad_popup_check", true));
        finishPage(activity, APIUtil.getURL("/userInfo/main"));
        final Intent[] popupIntent = new Intent[1];
        waitFor(() -> (popupIntent[0] = nextStarted(activity)) != null);
        assertEquals(MainPopupActivity.class.getName(), popupIntent[0].getComponent().getClassName());

        MainPopupActivity popup = Robolectric.buildActivity(MainPopupActivity.class, popupIntent[0]).setup().get();
        ViewPager pager = (ViewPager) popup.findViewById(R.id.pager);
        // The server's list holds two popups; the first one's image arrives asynchronously, hence
        // the wait before checking its drawable.
        assertEquals(2, pager.getAdapter().getCount());
        ImageView image = (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
        // The first popup's button reopens MainActivity on its event URL on the test server.
        popup.findViewById(R.id.btn_view_detail).performClick();
        Intent webview = nextStarted(popup);
        assertEquals(MainActivity.class.getName(), webview.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/userInfo/main?event=1", webview.getStringExtra("url"));

        // A second popup screen with a token stored: the second popup's button goes through the
        // OTP page, whose otp parameter must map to that token in server.otps while its url
        // parameter keeps the shop destination.
        popup = Robolectric.buildActivity(MainPopupActivity.class, popupIntent[0]).setup().get();
        PrefManager.setAuthToken(app, "token-auto");
        ((ViewPager) popup.findViewById(R.id.pager)).setCurrentItem(1);
        popup.findViewById(R.id.btn_view_detail).performClick();
        final MainPopupActivity shown = popup;
        final Intent[] browser = new Intent[1];
        waitFor(() -> (browser[0] = nextStarted(shown)) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        Uri otpUri = browser[0].getData();
        assertEquals("/api_otp_go.asp", otpUri.getPath());
        assertEquals("token-auto", server.otps.get(otpUri.getQueryParameter("otp")));
        assertEquals("https://shop.example/event", otpUri.getQueryParameter("url"));

        // A browser popup with otpLogin false opens its url straight in the browser, with no OTP
        // step.
        ArrayList<ADPopup> plain = new ArrayList<>();
        plain.add(new ADPopup(new org.json.JSONObject().put("typeCode", "browser").put("otpLogin", false)
                .put("imgUrl", server.baseUrl() + "/files/popup.png").put("url", "https://shop.example/plain").put("textBtn", "")));
        MainPopupActivity plainPopup = Robolectric.buildActivity(MainPopupActivity.class,
                new Intent(app, MainPopupActivity.class).putParcelableArrayListExtra("popup_list", plain)).setup().get();
        plainPopup.findViewById(R.id.btn_view_detail).performClick();
        assertEquals("https://shop.example/plain", nextStarted(plainPopup).getDataString());

        // Clicking box_mainpopup_close3 finishes the popup; afterwards a new MainActivity with
        // ad_popup_check must not ask for the popup list again. Counting from asked checks only
        // the requests made after the close.
        popup.findViewById(R.id.box_mainpopup_close3).performClick();
        assertTrue(popup.isFinishing());
        int asked = server.requests.size();
        MainActivity again = main(new Intent().putExtra("ad_popup_check", true));
        finishPage(again, APIUtil.getURL("/userInfo/main"));
        waitFor(() -> false);
        for (String request : server.requests.subList(asked, server.requests.size())) {
            assertFalse(request, request.startsWith("/api_popup_list.asp"));
        }
    }

    @Test
    public void javascriptBridgeOpensScreensTheBrowserAndToasts() {
        MainActivity activity = main(new Intent());
        // The bridge registered under the name android is called directly: codes 100, 101 and 103
        // open BabyLetterActivity, SettingsLockActivity and MusicListActivity, and openBrowser
        // starts a VIEW intent on the given URL.
        MainJSInterface bridge = (MainJSInterface) shadowOf(webView(activity)).getJavascriptInterface("android");
        bridge.openActivity(100);
        assertEquals(BabyLetterActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        bridge.openActivity(101);
        assertEquals(SettingsLockActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        bridge.openActivity(103);
        assertEquals(MusicListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        bridge.openBrowser("https://shop.example/");
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/", browser.getDataString());
        // The wait gives the toast time to be shown before the latest toast is read.
        bridge.toast("안녕");
        waitFor(() -> false);
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
    }
}
