/*
 * Runs push notifications, push-token upload and the SMS code reader end to end under Robolectric
 * against the shared test server. An incoming push is simulated as a GCM RECEIVE broadcast. The
 * receiver hands it to GcmIntentService, which the test runs by hand, and the posted notification
 * is read back from the notification manager's shadow. An opened push reaches MainActivity as a
 * PushMessage parcelable extra, as the notification's content intent carries it. Token upload is
 * checked through the server's pushTokens map, and SMS handling through a hand-built PDU broadcast
 * whose effect shows as the WebView's last loaded URL.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.NotiDetailActivity;
import com.calromex.moabebe.model.PushMessage;
import com.calromex.moabebe.model.UserInfo;
import com.calromex.moabebe.service.GcmIntentService;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.WakeUpScreen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the manager GcmIntentService posts to, so its shadow exposes the notification by
     * GcmIntentService.NOTIFICATION_ID.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    /**
     * Builds the extras of one push as the receiver gets them: push_id is always "7" and
     * push_message always "오늘의 소식", so tests vary only type, gubun, title, url and image. A null
     * url or image still puts the key, mapped to null.
     */
    private static Bundle push(String type, String gubun, String title, String url, String image) {
        Bundle extras = new Bundle();
        extras.putString("push_id", "7");
        extras.putString("push_type", type);
        extras.putString("push_title", title);
        extras.putString("push_message", "오늘의 소식");
        extras.putString("push_url", url);
        extras.putString("push_image", image);
        extras.putString("push_gubun", gubun);
        return extras;
    }

    /** The network's part: a RECEIVE broadcast, then the service the receiver handed it to runs. */
    private Notification receive(Bundle extras) {
        // setPackage limits the broadcast to this app's own receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(message);
        // The condition never turns true, so the whole wait passes before the started service is
        // looked for.
        waitFor(() -> false);
        // The receiver posts nothing itself; it starts a service, and the test checks that the
        // started intent names GcmIntentService.
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the service is built from the
        // handed intent and given the start command the system would send.
        Robolectric.buildIntentService(GcmIntentService.class, handed).create().startCommand(0, 1);
        // Picture pushes fetch their image before posting, so the notification may appear only
        // after some delay.
        waitFor(() -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        Notification posted = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        // Clearing here makes the next receive call wait for a fresh notification instead of
        // returning this one again.
        notifications.cancelAll();
        return posted;
    }

    @Test
    public void receivedPushIsNotifiedAsTextOrPictureAndOpensMain() throws Exception {
        // Type "100" with an empty title: the app name becomes the title and the style stays
        // BigTextStyle even though an image URL is given. The content intent opens MainActivity,
        // and the parcel's id 7 comes from push_id.
        Notification text = receive(push("100", "webview", "", null, server.baseUrl() + "/files/popup.png"));
        assertEquals(app.getString(R.string.app_name), text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.app.Notification$BigTextStyle", text.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent open = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, ((PushMessage) open.getParcelableExtra("push_message_parcelable")).getId());

        // Type "110" with an image the server has gives BigPictureStyle and keeps the push's own
        // title.
        Notification picture = receive(push("110", "webview", "사진 소식", null, server.baseUrl() + "/files/popup.png"));
        assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("사진 소식", picture.extras.getString(Notification.EXTRA_TITLE));

        // The same type with an image the server lacks (none.png) falls back to BigTextStyle.
        Notification missingPicture = receive(push("110", "webview", "사진 소식", null, server.baseUrl() + "/files/none.png"));
        assertEquals("android.app.Notification$BigTextStyle", missingPicture.extras.getString(Notification.EXTRA_TEMPLATE));

        // After a second acquire and one release, the lock taken by the first acquire is no longer
        // held.
        WakeUpScreen.acquire(app);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        WakeUpScreen.acquire(app);
        WakeUpScreen.release();
        assertFalse(first.isHeld());

        // A non-numeric type "abc" with an empty image still gives BigTextStyle, and the parcel's
        // type reads 0.
        Notification plain = receive(push("abc", "browser", "제목", null, ""));
        assertEquals("android.app.Notification$BigTextStyle", plain.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(0, ((PushMessage) shadowOf(plain.contentIntent).getSavedIntent().getParcelableExtra("push_message_parcelable")).getType());
    }

    /**
     * Wraps the extras in a PushMessage as the notification's content intent does, then runs
     * MainActivity through create, start and resume.
     */
    private ActivityController<MainActivity> openWith(Bundle extras) {
        PushMessage message = new PushMessage(app, extras);
        Intent intent = new Intent(app, MainActivity.class).putExtra("push_message_parcelable", message);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void openedPushFollowsItsTypeAndGubun() {
        // Type "101" shows the push message in a dialog.
        MainActivity activity = openWith(push("101", null, "알림", null, null)).get();
        Dialog dialog = latestDialog();
        assertEquals("오늘의 소식", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Type "120" loads a URL made by APIUtil.getURL in the WebView. A URL on another host
        // loads the login page instead.
        String board = APIUtil.getURL("/board/board_detail?idx=3");
        activity = openWith(push("120", null, "알림", board, null)).get();
        assertEquals(board, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        activity = openWith(push("120", null, "알림", "https://elsewhere.example/", null)).get();
        assertEquals(APIUtil.getURL("/login"), shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // Type "110" with gubun "webview" starts NotiDetailActivity. Built from that intent, it
        // shows the push title and loads the push URL.
        activity = openWith(push("110", "webview", "공지", board, null)).get();
        Intent detail = nextStarted(activity);
        assertEquals(NotiDetailActivity.class.getName(), detail.getComponent().getClassName());
        NotiDetailActivity notice = Robolectric.buildActivity(NotiDetailActivity.class, detail).setup().get();
        assertEquals("공지", ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(board, shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());

        // A push delivered to a running MainActivity through newIntent is handled too: gubun
        // "browser" starts an intent whose data is the push URL.
        ActivityController<MainActivity> controller = openWith(push("110", null, "알림", null, null));
        Bundle browser = push("110", "browser", "알림", "https://shop.example/", null);
        controller.newIntent(new Intent().putExtra("push_message_parcelable", new PushMessage(app, browser)));
        assertEquals("https://shop.example/", nextStarted(controller.get()).getDataString());

        // With an auth token saved and push_otplogin "true", the started intent points at
        // /api_otp_go.asp instead. Its otp query parameter is a key the server maps back to the
        // saved token. The one-slot array lets the lambda keep the intent it polled for.
        PrefManager.setAuthToken(app, "token-auto");
        browser.putString("push_otplogin", "true");
        final MainActivity otpActivity = openWith(browser).get();
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = nextStarted(otpActivity)) != null);
        assertEquals("/api_otp_go.asp", opened[0].getData().getPath());
        assertEquals("token-auto", server.otps.get(opened[0].getData().getQueryParameter("otp")));
    }

    @Test
    public void registrationStopsAtTheMissingPlayServicesAndLogoutSendsTheEmptyToken() throws Exception {
        // Logged-in state plus a stale "old-token" stored on the server under key "101", so any
        // upload would be visible as a change.
        PrefManager.setUserInfo(app, new UserInfo(new JSONObject(BackendServer.json(server.users.get(0)))).toJSONString());
        PrefManager.setAuthToken(app, "token-auto");
        server.pushTokens.put("101", "old-token");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        android.webkit.CookieManager.getInstance().setCookie(APIUtil.getURL("/"), "accessToken=token-auto");
        // A finished page load is what makes MainActivity attempt registration. Here it stops at a
        // dialog, and after the full wait the server still holds "old-token".
        shadowOf(webView).getWebViewClient().onPageFinished(webView, APIUtil.getURL("/userInfo/main"));
        assertTrue(latestDialog().isShowing());
        waitFor(() -> false);
        assertEquals("old-token", server.pushTokens.get("101"));

        // Following the logout URL sends an empty token, so the stored value turns into "".
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, APIUtil.getURL("/login/logout"));
        waitFor(() -> "".equals(server.pushTokens.get("101")));
        assertEquals("", server.pushTokens.get("101"));
    }

    /** The network's part: an SMS-DELIVER PDU in UCS-2 from the given number. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero-length service-centre field means no service-centre address follows.
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not octets.
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Reads the pair in swapped order as hex: for i = 0 it parses charAt(1) then
            // charAt(0).
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        // Data coding 0x08 selects UCS-2, matching the UTF_16BE bytes written below.
        out.write(0x08);
        out.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The user-data length is the octet count of the UTF-16BE text, so a 4-character body
        // gives 8.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private static void sms(String from, String body) {
        // The platform's SMS_RECEIVED broadcast carries the raw PDUs as an Object[] of byte arrays
        // under "pdus".
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, body)});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitFor(() -> false);
    }

    @Test
    public void smsCodeFillsThePageOnlyFromTheSenderWithThePattern() {
        // Opening MainActivity first asks, in a dialog, to read SMS. Pressing the positive button
        // requests the permission with code 101, and the test then grants it and delivers the
        // result by hand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Only the third message may change the page. The first comes from another number, and the
        // second comes from Constants.SMS_SENDER_NO but lacks the [모아베베] tag.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        sms("01012345678", "[모아베베] 인증번호 [111111]");
        sms(Constants.SMS_SENDER_NO, "인증번호 [222222]");
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
        sms(Constants.SMS_SENDER_NO, "[Web발신]\n[모아베베] 인증번호 [123456]");
        // The code is filled in by loading a javascript: URL that sets the #reg_code field.
        assertEquals("javascript:$('#reg_code').val('123456');", shadowOf(webView).getLastLoadedUrl());
    }
}
