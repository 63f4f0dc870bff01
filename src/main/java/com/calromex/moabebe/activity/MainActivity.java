/*
 * Runs the app's web screens inside a WebView and connects them to native features: login-token
 * sync through cookies, push messages, GCM registration, SMS verification codes, ad popups, image
 * upload and JavaScript dialogs. onCreate picks a start URL from the cached token or an intent
 * extra, sets up the WebView with PageViewClient and FileChooserClient, and loads it.
 * PageViewClient.onPageFinished then calls checkCookies, which can chain requestUserInfo,
 * requestBabyInfo and registerGcm, each storing its results through PrefManager. Shared fields
 * such as pageError, retryLoad, logoutFlag, firstMainPage and adPopupCheck carry state between the
 * WebView callbacks and these requests. Within this class, script calls into the page go through
 * callJavascript, which posts onto the WebView's own queue.
 */
package com.calromex.moabebe.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.PushMessage;
import com.calromex.moabebe.model.UserInfo;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.service.ScreenLockService;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PermissionUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메인 화면.<br>
 * MainActivity 에서의 모든 javascript 호출은 callJavascript() 메소드로 한다.<br><br>
 * !! 메소드 내에서 웹뷰 데이터를 처리 할 때에는 javascript 가 비동기로 처리되므로 WebView 의 post 등을 사용해야 함.
 * @see com.calromex.moabebe.activity.BaseActivity
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request code passed by cropImage; onActivityResult has no branch for it, so its result
     * reaches super.onActivityResult.
     */
    private static final int REQUEST_CODE_CROP = 100;

    /**
     * Request code for the Play services error dialog shown by checkPlayServices; like the crop
     * code, its result falls through to super.onActivityResult.
     */
    private static final int REQUEST_CODE_PLAY_SERVICES = 9000;

    /**
     * for sms received
     */
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Created once by registerSmsReceiver and unregistered in onDestroy only when it is non-null,
     * which is the case only after the receiver was registered.
     */
    BroadcastReceiver smsReceiver;
    /**
     * Doubles as the "already registered" marker: registerSmsReceiver builds and registers the
     * receiver only while this is null, so the calls from onCreate and from
     * onRequestPermissionsResult register at most one receiver.
     */
    IntentFilter smsFilter;

    /**
     * WebView
     */
    private WebView webView;
    private LinearLayout loadingLayout;
    /**
     * Pending callback from one of the openFileChooser overloads; onActivityResult answers it and
     * clears it under REQUEST_CODE_FILE_BEFORE_KITKAT.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser; onActivityResult answers it under
     * REQUEST_CODE_FILE_LOLLIPOP, and onShowFileChooser answers an older one with null before
     * replacing it.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Last dialog built by onJsAlert or onJsConfirm; onDestroy dismisses it if still showing,
     * which fires its dismiss listener and cancels the JsResult.
     */
    private AlertDialog alertDialog;

    /**
     * for gcm
     */
    private GoogleCloudMessaging gcm;

    /**
     * upload file
     */
    private final int REQUEST_CODE_FILE_BEFORE_KITKAT = 5010;
    /**
     * Used by onShowFileChooser, whose result is turned into a Uri array in onActivityResult.
     */
    private final int REQUEST_CODE_FILE_LOLLIPOP = 5020;

    /**
     * onBackPressed
     */
    private long lastBackPressTime = 0;

    /**
     * error flag check variable
     */
    private boolean pageError = false;
    /**
     * Set by the retry button of the network error dialog, together with clearing pageError;
     * onPageFinished hides the error layout and clears this flag only when the reload finishes
     * with pageError still false.
     */
    private boolean retryLoad = false;

    /**
     * 최초 접속시 메인페이지 체크
     */
    private boolean firstMainPage = true;

    /**
     * Exposed to page script under the name "android" by initWebView; also receives
     * storage-permission results from onRequestPermissionsResult.
     */
    private MainJSInterface jsInterface = null;

    /**
     * Built lazily by showNetworkErrorDialog and reused, so repeated load errors show the same
     * dialog instance instead of stacking new ones.
     */
    private AlertDialog errorDialog = null;

    /**
     * Set in shouldOverrideUrlLoading when a logout URL is followed; the next checkCookies call
     * clears the token, WebView history and music playback, then resets it to false.
     */
    boolean logoutFlag = false;

    /**
     * 광고 팝업 체크 flag
     */
    private boolean adPopupCheck = false;

    /**
     * Webview 에서 사용될 이동 시작 url 리턴
     * @return 설정값에 따른 Start Url 리턴
     */
    private String getStartUrl() {
        // 토큰이 없으면 로그인으로 이동
        String startUrl;
        // Only the cached token decides the page: without a valid one the login URL is used,
        // otherwise the main URL. onCreate may clear the cache just before this runs, which sends
        // non-auto-login users to login.
        if (!AccessToken.createFromCache(this).hasValidAccessToken()) {
            // 로그인이 안되어 있는 상태
            startUrl = APIUtil.getURL(APIUtil.URL_LOGIN);
        } else {
            // 로그인 되어 있을때는 userInfo 로 이동
            startUrl = APIUtil.getURL(APIUtil.URL_MAIN);
        }

        return startUrl;
    }

    /**
     * 웹뷰에 로드할 url 이 앱 서버(scheme, host)의 주소인지 확인
     * @param url 확인할 url
     * @return 앱 서버 주소이면 true
     */
    private boolean isAppServerUrl(String url) {
        // Null or empty input is rejected before parsing, so callers may pass intent extras
        // directly.
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Only scheme, host and port are compared; path and query are ignored, and a match against
        // either the current base from getURL("") or the one from getPrevURL("") is enough.
        return isSameOrigin(uri, Uri.parse(APIUtil.getURL("")))
                || isSameOrigin(uri, Uri.parse(APIUtil.getPrevURL("")));
    }

    private boolean isSameOrigin(Uri uri, Uri base) {
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Hands the URI to whatever app handles ACTION_VIEW, in a new task; requestOtpLogin uses it to
     * open the OTP login URL outside the WebView.
     */
    private void openUri(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Push Message 수신 처리
     * @param pushMessage
     */
    private void handlePushMessage(PushMessage pushMessage) {
        // Type 101 is only shown as a non-cancelable dialog whose confirm button does nothing
        // beyond closing it.
        if (pushMessage.getType() == 101) {
            new AlertDialog.Builder(this).setTitle(pushMessage.getTitle()).setMessage(pushMessage.getMessage())
                    .setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
        } else if (pushMessage.getType() == 120) {
            // Type 120 loads its URL in this WebView, but only when the URL has the app server's
            // origin; any other URL is ignored with no message.
            if (isAppServerUrl(pushMessage.getUrl())) {
                webView.loadUrl(pushMessage.getUrl());
            }
        } else {
            // Remaining types are routed by gubun: "webview" opens NotiDetailActivity, "browser"
            // opens the URL outside the app, and any other value does nothing.
            if ("webview".equals(pushMessage.getGubun())) {
                // webview 에 표시하기
                Intent intent = new Intent(this, NotiDetailActivity.class);
                // REORDER_TO_FRONT brings an existing NotiDetailActivity instance forward instead
                // of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("title", pushMessage.getTitle());
                intent.putExtra("push_id", pushMessage.getId());
                intent.putExtra(Constants.EXTRA_URL, pushMessage.getUrl());
                startActivity(intent);
            } else if ("browser".equals(pushMessage.getGubun())) {
                // browser 에 표시하기
                if (pushMessage.isOtplogin()) {
                    // With the OTP flag the browser does not get the push URL itself but an OTP_GO
                    // address carrying a one-time code and the target URL, built in
                    // requestOtpLogin after a server round trip.
                    requestOtpLogin(pushMessage.getUrl());
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(pushMessage.getUrl());
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Keeps the cached AccessToken in step with the "accessToken" cookie that web pages set, then
     * handles login, logout and main-page history. Called from onPageFinished only for URLs under
     * the app base, so each finished app page can start user-info or baby-info requests.
     */
    private void checkCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(url);

        LogUtil.e(TAG, "cookieCheck(), ============= START =================");
        LogUtil.e(TAG, "cookieCheck(), url : " + url);

        boolean haveCookie = false;
        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                // Cookie segments are split on ";" and then on "=": for " accessToken=abc" the
                // parts are " accessToken" and "abc", so index 1 is the value; a segment with no
                // value has a single part and is skipped.
                if (cookie.contains("accessToken") && cookie.split("=").length > 1) {
                    haveCookie = true;
                    String cookieToken = cookie.split("=")[1];
                    String existToken = AccessToken.createFromCache(this).getAccessTokenString();

                    if (StringUtil.isEmpty(existToken)) {
                        // 토큰이 첫 세팅
                        LogUtil.e(TAG, "cookieCheck(), 최초 로그인");
                        // appToken 세팅
                        AccessToken.createFromResponse(MainActivity.this, cookieToken);
                        // No cached token means first sign-in: the cookie token is stored first
                        // because requestUserInfo reads it back from the cache.
                        requestUserInfo();
                    } else {
                        if (existToken.equals(cookieToken)) {
                            // 기존 토큰이 있고 값이 같음
                            LogUtil.e(TAG, "cookieCheck(), 기존 토큰이 있고 값이 같음 - 재 호출 하지 않음");
                            // Same token means the user is unchanged, so only a page under the
                            // baby-info-update URL triggers a refresh of the stored baby info.
                            if (url.startsWith(APIUtil.getURL(APIUtil.URL_BABY_INFO_UPDATE))) {
                                LogUtil.e(TAG, "cookieCheck(), 기존 토큰이 있고 값이 같음 - 아기정보 수정되어 아기정보 갱신");
                                requestBabyInfo();
                            }
                        } else {
                            // 기존과 값이 다름
                            LogUtil.e(TAG, "cookieCheck(), 기존 토큰과 cookie 토큰의 값이 다름 - new create? 정보 다시 받아오기?");
                            // A different token replaces the cached one and refetches user info,
                            // which also refetches baby info and reruns GCM registration.
                            AccessToken.createFromResponse(this, cookieToken);
                            requestUserInfo();
                        }
                    }
                }
            }
        }

        LogUtil.e(TAG, "cookieCheck(), haveCookie : " + haveCookie);
        // A page without an accessToken cookie drops the cached token, so the next getStartUrl
        // call chooses the login page.
        if (!haveCookie) {
            AccessToken.clearAccessTokenFromCache(this);
        }

        // On the login page or right after a logout link, everything tied to the signed-in user is
        // reset: token, WebView history (so the back key finds no earlier page) and music playback
        // through MusicService.ACTION_STOP.
        if (url.startsWith(APIUtil.getURL(APIUtil.URL_LOGIN)) || logoutFlag) {
            logoutFlag = false;
            AccessToken.clearAccessTokenFromCache(this);
            webView.clearHistory();

            Intent intent = new Intent(this, MusicService.class);
            intent.setAction(MusicService.ACTION_STOP);
            startService(intent);
        } else {
            // main history clear!
            if (url.startsWith(APIUtil.getURL(APIUtil.URL_MAIN)) && !pageError) {
                LogUtil.e(TAG, "onPageFinished(), 메인 페이지라서 clearHistory ! mWebView.canGoBack() : " + webView.canGoBack());
                webView.clearHistory();

                // GCM registration from this path runs only on the first main-page load of this
                // activity instance; requestUserInfo calls registerGcm separately after a fresh
                // sign-in.
                if(firstMainPage) {
                    firstMainPage = false;
                    registerGcm();
                }
            }
        }

        LogUtil.e(TAG, "cookieCheck() ========= ENDED =============== ");
    }

    /**
     * Webview 초기화
     */
    private void initWebView() {
        // Must run before anything else touches webView; onCreate calls it before appendUserAgent
        // and the first loadUrl.
        webView = (WebView)findViewById(R.id.webview);

        loadingLayout = (LinearLayout)findViewById(R.id.layout_webview_loading);

        jsInterface = new MainJSInterface(this, webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript has to be enabled for both the interface and callJavascript to work; page
        // script reaches MainJSInterface as window.android.
        webView.addJavascriptInterface(jsInterface, "android");

        // PageViewClient handles loading, errors, SSL and link routing; FileChooserClient handles
        // file inputs and JavaScript alert and confirm dialogs.
        webView.setWebViewClient(new PageViewClient());
        webView.setWebChromeClient(new FileChooserClient());

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, HTTP resources inside HTTPS pages are blocked; older versions
            // keep the WebView default.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Fixed at 100 percent so the system font scale does not resize page text.
        webView.getSettings().setTextZoom(100);

    }

    /**
     * 크롭 이미지 기능 요청
     * @param imageUri
     */
    private void cropImage(Uri imageUri) {
        try {
            // The crop activity returns its image as data ("return-data"), arriving in
            // onActivityResult with REQUEST_CODE_CROP.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(imageUri, "image/*");
            // set crop properties
            cropIntent.putExtra("scale", true);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, REQUEST_CODE_CROP);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "your device doesn't support the crop action!";
            // Devices with no activity for the crop action get a toast instead of a crash.
            showToast(errorMessage);
        }
    }

    /**
     * Asks the OTP endpoint on the getPrevURL base for a one-time login code, sending OS type, app
     * version and the cached token, then opens the OTP_GO address outside the app. A failed result
     * shows the server's message as a toast.
     */
    private void requestOtpLogin(final String targetUrl) {
        LogUtil.e(TAG, "apiGetOtp(String) targetUrl : " + targetUrl);

        String url = APIUtil.getPrevURL(APIUtil.URL_GET_OTP);
        Map<String, String> map = new HashMap<String, String>();
        map.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
        map.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
        map.put(APICode.Key.AUTH_TOKEN, AccessToken.createFromCache(this).getAccessTokenString());

        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                handleResponse(url, json, status);
            }

            public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                // Hides the generic loading layout of the base activity, a separate view from
                // loadingLayout used for page loads.
                mAq.find(R.id.layout_loading).gone();

                // the response carries the login OTP, so only its presence is logged
                LogUtil.e(TAG, "apiGetOtp(), json received : " + (json != null));

                if (json != null) {
                    try {
                        ApiResult result = new ApiResult(json);
                        if (result.isSuccess()) {
                            Uri.Builder uriBuilder = Uri.parse(APIUtil.getPrevURL(APIUtil.URL_OTP_GO)).buildUpon();
                            uriBuilder.appendQueryParameter(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
                            // getString throws JSONException when "login_otp" is missing; the
                            // catch below then only prints the trace, so nothing opens.
                            uriBuilder.appendQueryParameter("otp", json.getString("login_otp"));
                            uriBuilder.appendQueryParameter("url", targetUrl);
                            Uri uri = uriBuilder.build();

                            // Logs only the base endpoint, not the built URI, so the OTP is kept
                            // out of the log.
                            LogUtil.e(TAG, "apiGetOtp(), OTP Login URI : " + APIUtil.getPrevURL(APIUtil.URL_OTP_GO));

                            // The resulting URI has the form OTP_GO?os_type&otp&url, with
                            // targetUrl percent-encoded by appendQueryParameter.
                            openUri(uri);
                        } else {
                            showToast(result.getResultMsg());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "ajax callback is null, json : " + json);
                }
            }
        };

        //@formatter:off
        mAq.ajax(url,
                map,
                JSONObject.class,
                ajaxCallback);
        //@formatter:on

    }

    /**
     * Appends " moaApp/" and the app version to the WebView's default User-Agent, e.g. "<default
     * agent> moaApp/<version>". onCreate calls it after initWebView and before the first loadUrl,
     * so the very first request already carries the marker.
     */
    private void appendUserAgent() {
        String defaultUserAgent = webView.getSettings().getUserAgentString();
        LogUtil.d(TAG, "before User-Agent : " + defaultUserAgent);
        StringBuilder sb = new StringBuilder();
        sb.append(defaultUserAgent).append(" moaApp/").append(CommonUtil.getAppVersion(this));

        webView.getSettings().setUserAgentString(sb.toString());
    }

    /**
     * Sends the push token with the stored user's idx and id to the push-insert API, and stores
     * the token locally only when the server reports success. registerGcmInBackground compares
     * against that stored value, so a failed send is retried on the next registration.
     */
    private void registerPushToken(final String pushToken) {
        String url = APIUtil.getApiURL(APIUtil.URL_PUSH_INSERT);
        UserInfo userInfo = PrefManager.getUserInfo(this);

        // Without cached user info nothing is sent and the stored token stays as it was.
        if (userInfo == null) {
            LogUtil.e(TAG, "apiSetGcm(), userInfo is null, gcm_id insert cancel");  //TODO : userInfo or pushToken is null, push token delete!
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
        map.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
        map.put(APICode.Key.USER_IDX, userInfo.getIdx());
        map.put(APICode.Key.USER_ID, userInfo.getId());
        map.put(APICode.Key.GCM_ID, pushToken);

        LogUtil.d(TAG, "apiSetGcm(), map : " + map.toString());

        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                handleResponse(url, json, status);
            }

            public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                LogUtil.d(TAG, "apiSetGcm(), callback == APIUtil.URL_PUSH_INSERT == BEGIN ====================================");
                LogUtil.d(TAG, "apiSetGcm(), url : " + url);
                LogUtil.d(TAG, "apiSetGcm(), json : " + json);
                LogUtil.d(TAG, "apiSetGcm(), status.code : " + status.getCode() + ", message : " + status.getMessage());
                LogUtil.d(TAG, "apiSetGcm(), callback == APIUtil.URL_PUSH_INSERT == END ====================================");


                if (json != null) {
                    LogUtil.d(TAG, "apiSetGcm(), ajax callback json : " + json.toString());
                    try {
                        ApiResult apiResult = new ApiResult(json);
                        LogUtil.d(TAG, "apiSetGcm(), result : " + apiResult.isSuccess());

                        if (apiResult.isSuccess()) {
                            // After logout registerPushToken("") succeeds, the stored token
                            // becomes "", so the next GCM id differs from it and is sent to the
                            // server again.
                            PrefManager.setPushToken(MainActivity.this, pushToken);
                        } else {
                            LogUtil.e(TAG, "apiSetGcm(), insert gcm_id fail!");
                        }
                    } catch (JSONException e) {
                        LogUtil.e(TAG, "apiSetGcm(), insert gcm_id fail!");
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "apiSetGcm(), insert gcm_id fail!, ajax callback is null");
                }
            }
        };

        //@formatter:off
        mAq.ajax(url,
                map,
                JSONObject.class,
                ajaxCallback);
        //@formatter:on
    }

    /**
     * Registers a receiver for incoming SMS that picks a verification code out of messages from
     * one fixed sender and writes it into the page's #reg_code field.
     */
    private void registerSmsReceiver() {
        if (smsFilter == null) {
            smsFilter = new IntentFilter();
            smsFilter.addAction(ACTION_SMS_RECEIVED);
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
                        String senderNo = "";
                        String messageBody = "";

                        Bundle bundle = intent.getExtras();
                        SmsMessage[] msgs = null;

                        if (bundle != null) {
                            // The "pdus" extra holds the raw message parts; each is converted with
                            // SmsMessage.createFromPdu.
                            Object[] objs = (Object[]) bundle.get("pdus");
                            msgs = new SmsMessage[objs.length];
                            for (int i = 0; i < objs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) objs[i]);
                            }

                            // After this loop senderNo and messageBody hold the values of the last
                            // part only, and both stay "" when the intent has no extras.
                            for (SmsMessage msg : msgs) {
                                senderNo = msg.getDisplayOriginatingAddress();
                                messageBody = msg.getDisplayMessageBody();
                                LogUtil.i(TAG, "" + messageBody);
                            }
                        }

                        LogUtil.d("fromCS", senderNo);
                        LogUtil.d("message", messageBody);

                        // Only messages from Constants.SMS_SENDER_NO that contain the app pattern
                        // string are used; both pattern texts are stripped before the code is
                        // searched for.
                        if (Constants.SMS_SENDER_NO.equals(senderNo)) {
                            String patternWeb = MainActivity.this.getResources().getString(R.string.sms_pattern_web);
                            String patternApp = MainActivity.this.getResources().getString(R.string.sms_pattern_app);

                            if (messageBody.contains(patternApp)) {
                                messageBody = messageBody.replace(patternWeb, "");
                                messageBody = messageBody.replace(patternApp, "");

                                // The code is the text between the first '[' and the first ']':
                                // for a remaining body "... [482913] ..." the substring from after
                                // '[' up to ']' is "482913".
                                int startIndex = messageBody.indexOf('[');
                                int endIndex = messageBody.indexOf(']');

                                String authCode = messageBody.substring(startIndex + 1, endIndex);

                                // Passes the code to setAuthCode, which escapes it and fills the
                                // page field through callJavascript.
                                MainActivity.this.setAuthCode(authCode);
                            }
                        }
                    }
                }
            };
            this.registerReceiver(smsReceiver, smsFilter);
        }
    }

    /**
     * Fetches the signed-in user with the cached token; on success it may start the lock-screen
     * service, stores the user and then requests baby info and GCM registration.
     */
    private void requestUserInfo() {
        String url = APIUtil.getURL(APIUtil.URL_USER_INFO);
        String token = AccessToken.createFromCache(this).getAccessTokenString();

        Map<String, String> map = new HashMap<String, String>();
        map.put(APICode.Key.AUTH_TOKEN, token);

        // the map holds the access token, so only its keys are logged
        LogUtil.e(TAG, "apiGetUserInfo(), map : " + map.keySet());

        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                handleResponse(url, json, status);
            }

            public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                LogUtil.d(TAG, "callback ==============================");
                LogUtil.d(TAG, "url : " + url);
                LogUtil.d(TAG, "json : " + json);
                LogUtil.d(TAG, "status.code : " + status.getCode() + ", message : " + status.getMessage());
                LogUtil.d(TAG, "callback ==============================");

                if (json != null) {
                    LogUtil.d(TAG, "json.toString : " + json.toString());

                    try {
                        ApiResult result = new ApiResult(json);

                        if (result.isSuccess()) {
                            UserInfo userInfo = result.getUserInfo();

                            LogUtil.e(TAG, "userInfo.getName : " + userInfo.getName());
                            LogUtil.e(TAG, "userInfo.getBirthday : " + userInfo.getBirthday());
                            LogUtil.e(TAG, "userInfo.getNickname : " + userInfo.getNickname());
                            LogUtil.e(TAG, "userInfo.isAutoLogin : " + userInfo.isAutoLogin());

                            // Auto-login users get the lock-screen state switched on and
                            // ScreenLockService started; shouldOverrideUrlLoading switches both
                            // off again on logout.
                            if (userInfo.isAutoLogin()) {
                                PrefManager.setLockScreenState(MainActivity.this, true);
                                Intent serviceIntent = new Intent(MainActivity.this, ScreenLockService.class);
                                startService(serviceIntent);
                            }

                            // init userInfo
                            PrefManager.setUserInfo(MainActivity.this, userInfo.toJSONString());

                            // init babyInfo
                            requestBabyInfo();

                            // registerGcm
                            registerGcm();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        //@formatter:off
        mAq.ajax(url,
                map,
                JSONObject.class,
                ajaxCallback);
        //@formatter:on

    }

    /**
     * Requests the baby record for the stored user and stores it in PrefManager; without stored
     * user info no request is made.
     */
    private void requestBabyInfo() {
        Map<String, String> map;        //api send parameter
        String url = APIUtil.getURL(APIUtil.URL_BABY_INFO);
        UserInfo userInfo = PrefManager.getUserInfo(this);

        if (userInfo != null) {
            map = new HashMap<String, String>();
            // A null family code is sent as "", and an invite id holding the text "null" is sent
            // as "", so the server never receives the word "null" for it.
            map.put(APICode.Key.FAMILY_CODE, userInfo.getFamilyCode() == null ? "" : userInfo.getFamilyCode());
            map.put(APICode.Key.USER_IDX, userInfo.getIdx());
            map.put(APICode.Key.INVITE_ID, "null".equals(userInfo.getInviteId()) ? "" : userInfo.getInviteId());

            LogUtil.d(TAG, "param map : " + map.toString());

            AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    handleResponse(url, json, status);
                }

                public void handleResponse(String url, JSONObject json, AjaxStatus status) {
                    LogUtil.d(TAG, "callback ==============================");
                    LogUtil.d(TAG, "url : " + url);
                    LogUtil.d(TAG, "json : " + json);
                    LogUtil.d(TAG, "status.code : " + status.getCode() + ", message : " + status.getMessage());
                    LogUtil.d(TAG, "callback ==============================");

                    if (json != null) {
                        LogUtil.d(TAG, "json.toString : " + json.toString());

                        try {
                            ApiResult result = new ApiResult(json);

                            // Success here is decided by comparing the result code with
                            // APICode.ResultCode.SUCCESS instead of ApiResult.isSuccess.
                            if (APICode.ResultCode.SUCCESS.equals(result.getResultCode())) {
                                BabyInfo babyInfo = result.getBabyInfo();

                                LogUtil.e(TAG, "userInfo.getName : " + babyInfo.getName());
                                LogUtil.e(TAG, "userInfo.getBirthday : " + babyInfo.getBirthday());
                                LogUtil.e(TAG, "userInfo.getNickname : " + babyInfo.getIdx());

                                // set babyInfo
                                PrefManager.setBabyInfo(MainActivity.this, babyInfo.toJSONString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            //@formatter:off
            mAq.ajax(url,
                    map,
                    JSONObject.class,
                    ajaxCallback);
            //@formatter:on
        }
    }

    private void showLoading() {
        // Already-visible overlays are left alone, since onPageStarted can fire several times for
        // redirects.
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * GCM registration runs only when checkPlayServices passes; otherwise nothing is registered
     * and the device may get a Play services dialog.
     */
    private void registerGcm() {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registerGcmInBackground();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // A user-recoverable problem shows the Play services dialog; any other problem closes this
        // activity, and both cases return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, REQUEST_CODE_PLAY_SERVICES).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Sends the registration ID to the server when it differs from the stored one.
     */
    private void registerGcmInBackground() {
        // gcm.register blocks on the network, so it runs in doInBackground; the new id is sent to
        // the server only when it differs from the one stored by registerPushToken.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }

                    String alreadyRegisteredPushToken = PrefManager.getPushToken(MainActivity.this);
                    String registrationId = gcm.register(Constants.GCM_SENDER_ID);
                    msg = "Device registered, registration ID=" + registrationId;

                    // Example: the stored token is "" after logout and register returns a real id,
                    // so the ids differ and registerPushToken runs again.
                    if(alreadyRegisteredPushToken.equals(registrationId)) {
                        LogUtil.d(TAG, "setPushToken(), 기존에 등록완료된 푸시토큰 값과 동일하여 서버 등록 패스");
                    } else {
                        LogUtil.d(TAG, "setPushToken(), 기존에 등록한 푸시토큰과 값이 다름, 다시 서버 등록");
                        registerPushToken(registrationId);
                        LogUtil.d(TAG, msg);
                    }
                } catch (IOException ex) {
                    LogUtil.e(TAG, "setPushToken(), 푸시 토큰 조회 및 서버 등록 오류");
                    // An IOException ends this attempt without a retry; the next attempt happens
                    // on the next registerGcm call.
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute hands the message to onRegistered, which has an empty body.
                onRegistered(msg);
            }

            protected void onRegistered(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Requests the ad popup unless today's date, formatted with FORMAT_DATE_TYPE_3, equals the
     * hide date stored under KEY_MAIN_AD_DAY_HIDE; a match suppresses the popup for the rest of
     * that date.
     */
    private void showAdPopupIfNeeded() {
        String nowDate = DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_3, new Date());
        String hideDate = PrefManager.getValueString(this, PrefManager.KEY_MAIN_AD_DAY_HIDE);

        if(!nowDate.equals(hideDate)) {
            requestAdPopup();
        }
    }

    /**
     * Writes WebView cookies to persistent storage: CookieManager.flush on Lollipop and later,
     * CookieSyncManager.sync before; onPageFinished calls it after every page.
     */
    public static void loadCookies() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().flush();
        else
            CookieSyncManager.getInstance().sync();

    }

    /**
     * Asks the ad endpoint for popup entries with OS type, app version and token, and opens
     * MainPopupActivity with the list when the result succeeds.
     */
    private void requestAdPopup() {
        String url = APIUtil.getPrevURL(APIUtil.URL_AD);
        Map<String, String> map = new HashMap<String, String>();
        map.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
        map.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
        map.put(APICode.Key.AUTH_TOKEN, AccessToken.createFromCache(this).getAccessTokenString());

        // the map holds the access token, so only its keys are logged
        LogUtil.d(TAG, "apiGetADPopup(), map : " + map.keySet());

        AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {
            public void callback(String url, JSONObject json, AjaxStatus status) {
                handleResponse(url, json, status);
            }

            public void handleResponse(String url, JSONObject object, AjaxStatus status) {
                // Cleared when a response arrives, so later main-page loads in this activity do
                // not request the popup again.
                adPopupCheck = false;

                LogUtil.d(TAG, "callback == APIUtil.URL_PUSH_INFO == BEGIN ====================================");
                LogUtil.d(TAG, "url : " + url);
                LogUtil.d(TAG, "json : " + object);
                LogUtil.d(TAG, "status.code : " + status.getCode() + ", message : " + status.getMessage());
                LogUtil.d(TAG, "callback == APIUtil.URL_PUSH_INFO == END ====================================");

                if (object != null) {
                    LogUtil.d(TAG, "ajax callback json : " + object.toString());
                    try {
                        ApiResult result = new ApiResult(object);
                        // COUNT is read before the success check; a response without it throws
                        // JSONException and no popup is shown.
                        int count = object.getInt(APICode.Key.COUNT);

                        LogUtil.d(TAG, "result : " + result.isSuccess());
                        LogUtil.d(TAG, "count : " + count);

                        if (result.isSuccess()) {
                            ArrayList<ADPopup> popupList = result.getADPopupList();

                            for(ADPopup popup : popupList) {
                                LogUtil.d(TAG, "getType : " + popup.getType());
                                LogUtil.d(TAG, "isOtpLogin : " + popup.isOtpLogin());
                                LogUtil.d(TAG, "getImgUrl : " + popup.getImgUrl());
                                LogUtil.d(TAG, "getUrl : " + popup.getUrl());
                                LogUtil.d(TAG, "getButtonText : " + popup.getButtonText());
                            }

                            Intent intent = new Intent(MainActivity.this, MainPopupActivity.class);
                            // ADPopup items travel as a parcelable list under
                            // Constants.EXTRA_POPUP_LIST.
                            intent.putParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST, popupList);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        //@formatter:off
        mAq.ajax(url,
                map,
                JSONObject.class,
                ajaxCallback);
        //@formatter:on
    }

    /**
     * Web 과 연동을 하기 위해 호출하는 메소드.<br>
     * @param script 실행할 javascript
     */
    public void callJavascript(final String script) {
        // Posting onto the WebView's queue means callers on other threads, such as the SMS
        // receiver or the JS interface, still run loadUrl on the WebView's own thread. The script
        // is inserted as-is, so callers must escape any data they embed in it, as setAuthCode
        // does.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + script);
            }
        });
    }

    public int exifOrientationToDegrees(int exifOrientation) {
        // Maps the EXIF rotation constants to degrees: ORIENTATION_ROTATE_90 gives 90, and every
        // other value, including normal, flipped and undefined, gives 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            return 270;

        return 0;
    }

    /**
     * Bitmap 을 MediaStore 에 저장하고 그 Uri 를 리턴
     * @param context
     * @param photoBitmap
     * @return
     */
    public Uri getImageUri(Context context, Bitmap photoBitmap) {
        // MediaStore.insertImage stores the bitmap in the gallery and returns a content URI
        // string, which is parsed into the Uri returned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                photoBitmap, "image", null);

        return Uri.parse(path);
    }

    public Bitmap rotate(Bitmap src, int degree) {
        // A zero angle or a null bitmap returns the input unchanged.
        if (degree == 0 || src == null) {
            return src;
        }

        // Matrix object
        Matrix matrix = new Matrix();

        // Setting rotate angle
        matrix.setRotate(degree, src.getWidth() / (float) 2, src.getHeight() / (float) 2);

        try {
            // Create a new Bitmap object from the original and matrix
            Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

            // The source is recycled only when createBitmap returned a new object, so callers must
            // use the returned bitmap and not the one they passed in.
            if (src != dest) {
                src.recycle();
                src = dest;
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError: keep the original bitmap
        }
        return src;
    }

    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Reads the file path from the MediaStore DATA column of the first row; the cursor is
            // closed in finally whether or not the read succeeds.
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult(), requestCode : " + requestCode + ", resultCode : " + resultCode);

        Uri result = null;

        // Lollipop and later: parseResult turns the picker intent into a Uri array. The callback
        // is answered on both OK and cancel (with null) and then cleared, since WebView shows no
        // further file chooser until the pending one is answered.
        if (requestCode == REQUEST_CODE_FILE_LOLLIPOP) {
            // 안드로이드 5.0+
            if (resultCode == RESULT_OK) {
                uploadMessageArray
                        .onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessageArray = null;
            } else {
                uploadMessageArray.onReceiveValue(null);
                uploadMessageArray = null;
            }
        } else if (requestCode == REQUEST_CODE_FILE_BEFORE_KITKAT) {
            // Before Lollipop the picked Uri comes from the intent's data first, and is then
            // replaced below.
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            LogUtil.d(TAG, "REQUEST_CODE_INPUT_FILE_BEFORE_KITKAT, Build.VERSION.SDK_INT : "
                    + Build.VERSION.SDK_INT + ", result : " + result);

            if (data != null) {
                result = Uri.parse("file://" + getRealPathFromURI(this, data.getData()));
            }

            LogUtil.d(TAG, "REQUEST_CODE_INPUT_FILE_BEFORE_KITKAT, result : " + result);
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else {
            // Crop and Play services results, and any other codes, are passed to the base
            // activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the WebView has history, some pages get their own back handling in page script;
        // without history, a second press within 2000 ms closes the activity.
        if (webView != null) {
            LogUtil.d(TAG, "onBackPressed() mWebView.canGoBack : " + webView.canGoBack());
            if (webView.canGoBack() == true) {
                // Checks run top down, so the first matching substring wins: a URL containing both
                // an editor path and URL_COMMUNITY takes the back_key_board() branch.
                if (webView.getUrl().contains(APIUtil.URL_COMMUNITY_WRITE)
                        || webView.getUrl().contains(APIUtil.URL_COMMUNITY_UPDATE)
                        || webView.getUrl().contains(APIUtil.URL_DIARY_WRITE)) {
                    callJavascript("back_key_board();");
                } else if (webView.getUrl().contains(APIUtil.URL_SETTING_PUSH)) {
                    callJavascript("back_key('/set/set_main');");
                } else if (webView.getUrl().contains(APIUtil.URL_COMMUNITY)
                        || webView.getUrl().contains(APIUtil.URL_SET_MAIN)
                        || webView.getUrl().contains(APIUtil.URL_NOTE_MAIN)
                        || webView.getUrl().contains(APIUtil.URL_NOTE_REFRESH)) {
                    // Community, settings main and note pages send the page's back_key function to
                    // the user-info main path instead of stepping back through history.
                    callJavascript("back_key('/userInfo/main');");
                } else if (webView.getUrl().contains(APIUtil.URL_DIARY_MAIN)) {
                    callJavascript("back_key('/note/note_main');");
                } else {
                    // Pages without special handling use the WebView's own history.
                    webView.goBack();
                }
            } else {
                // Example: a press at t=10000 ms stores 10000 and shows the exit toast; a press at
                // 11500 is within 12000 and finishes; a press at 12500 instead shows the toast
                // again and restarts the window.
                if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                    lastBackPressTime = System.currentTimeMillis();
                    showToast(getResources().getString(R.string.msg_exit));
                } else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
                    finish(); // 종료
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String targetUrl = null;

        Intent intent = getIntent();

        targetUrl = intent.getStringExtra(Constants.EXTRA_URL);    //push intent

        LogUtil.d(TAG, "onCreate(), url : " + targetUrl);

        // validate access token
        if(AccessToken.createFromCache(this).hasValidAccessToken()) {
            UserInfo userInfo = PrefManager.getUserInfo(this);

            if (userInfo != null && !userInfo.isAutoLogin()) {
                // 자동로그인이 아닌 경우 토큰을 제거
                AccessToken.clearAccessTokenFromCache(this);
            }
        }

        // An intent URL is used only if it has the app server's origin; otherwise the token-based
        // start page is loaded.
        if (StringUtil.isEmpty(targetUrl) || !isAppServerUrl(targetUrl)) {
            // default start url
            targetUrl = getStartUrl();
        }

        // initWebView has to run before appendUserAgent, since the latter reads and writes
        // webView's settings.
        initWebView();
        appendUserAgent();

        // When the SMS permission check passes, the code receiver is registered now; otherwise a
        // dialog explains the need and asks again, and a grant arrives in
        // onRequestPermissionsResult.
        if (PermissionUtil.validateReceiveSMS(this, true)) {
            registerSmsReceiver();
        } else {
            DialogUtil.showOkDialog(MainActivity.this, R.string.msg_require_permission_common, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionUtil.validateReceiveSMS(MainActivity.this, false);
                }
            });
        }

        //광고 팝업 체크 여부
        adPopupCheck = getIntent().getBooleanExtra(Constants.EXTRA_AD_POPUP_CHECK, false);

        webView.loadUrl(targetUrl);

        PushMessage pushMessage = getIntent().getParcelableExtra(Constants.EXTRA_PUSH_MESSAGE);
        LogUtil.e(TAG, "pushMessage : " + (pushMessage != null ? pushMessage.toString() : pushMessage));
        if(pushMessage != null) {
            handlePushMessage(pushMessage);
            // Removed after handling, so later reads of getIntent() no longer find the message.
            getIntent().removeExtra(Constants.EXTRA_PUSH_MESSAGE);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        if (smsReceiver != null) {
            // Only a registered receiver is unregistered, since smsReceiver stays null until
            // registerSmsReceiver runs.
            unregisterReceiver(smsReceiver);
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if(webView != null) {
            // The WebView is destroyed and the field nulled; onBackPressed checks for null before
            // using it.
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            PushMessage pushMessage = intent.getParcelableExtra(Constants.EXTRA_PUSH_MESSAGE);
            LogUtil.e(TAG, "onNewIntent, pushMessage : " + (pushMessage != null ? pushMessage.toString() : pushMessage));

            if(pushMessage != null) {
                handlePushMessage(pushMessage);
                getIntent().removeExtra(Constants.EXTRA_PUSH_MESSAGE);
            }

            String targetUrl = intent.getStringExtra(Constants.EXTRA_URL);    //push intent

            // Only app-server URLs are loaded; any other URL in the intent leaves the current page
            // in place.
            if(!StringUtil.isEmpty(targetUrl) && isAppServerUrl(targetUrl)) {
                webView.loadUrl(targetUrl);
            }
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause()");
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process; onResume calls
        // resumeTimers to undo it.
        webView.pauseTimers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Storage permission results go to the JS interface; an SMS grant registers the code
        // receiver, and a cancelled request arrives with empty arrays, which the length check
        // covers.
        if (requestCode == PermissionUtil.REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE) {
            if (jsInterface != null) {
                jsInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (requestCode == PermissionUtil.REQUEST_CODE_RECEIVE_SMS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerSmsReceiver();
            }
        }
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume()");
        super.onResume();
        webView.resumeTimers();
    }

    /**
     * Escapes the code so it stays inside the single-quoted JavaScript literal: backslashes are
     * doubled first, so the ones added for quotes and newlines are not doubled again. For it's the
     * script becomes $('#reg_code').val('it\'s'); a null code yields the literal null inside the
     * quotes.
     */
    public void setAuthCode(final String authCode) {
        // escape the code so it stays inside the javascript string literal
        String safeCode = authCode == null ? null : authCode.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String script = "$('#reg_code').val('" + safeCode + "');";

        callJavascript(script);
    }

    /**
     * Drives the WebView page lifecycle: loading overlay, cookie and token sync, ad popups,
     * network and SSL error handling, and routing of tel:, mailto:, logout and open-in-browser
     * links.
     */
    private class PageViewClient extends WebViewClient {
        boolean pageLoaded = false;

        /**
         * Network 의 문제가 있을 때 재시도 / 종료를 선택하는 Dialog 표시.
         */
        private void showNetworkErrorDialog() {
            // Built once per activity; both buttons are set up here and the dialog is reused on
            // later errors.
            if (errorDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.error_network_webview)
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // pageError is cleared before reloading so onPageFinished
                                        // can tell a clean reload from one that fails again.
                                        pageError = false;
                                        retryLoad = true;
                                        webView.reload();
                                    }
                                })
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                errorDialog = builder.create();
            }
            errorDialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The error layout is hidden only after a retry reload finished without a new error; a
            // plain page finish leaves it as it is.
            if(!pageError && retryLoad) {
                retryLoad = false;
                mAq.id(R.id.layout_webview_error).gone();
            }

            hideLoading();
            pageLoaded = true;

            LogUtil.d(TAG, "onPageFinished(), url : " + url);

            // A prefix check against the app base, unlike the origin check in isAppServerUrl; only
            // pages under it run the cookie sync.
            if (url.startsWith(APIUtil.getURL(""))) {
                checkCookies(url);
            }

            loadCookies();

            // The ad popup is checked on main-page loads only while adPopupCheck is still set and
            // the activity is not finishing; the response handler clears the flag.
            if(url.contains(APIUtil.URL_MAIN)) {
                if(adPopupCheck && !isFinishing()) {
                    showAdPopupIfNeeded();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.e(TAG, "onReceivedError(), errorCode : " + errorCode + ", description : " + description
                    + ", failingUrl : " + failingUrl);

            // Marks the failure so checkCookies skips the main-page history clear and
            // onPageFinished keeps the error layout visible.
            pageError = true;

            mAq.id(R.id.layout_webview_error).visible();

            hideLoading();

            showNetworkErrorDialog();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Only main-frame failures are forwarded to the older overload; failed images or
            // scripts inside a page do not show the error dialog.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        /**
         * The SSL load is cancelled on both buttons: confirm turns it into a network error with
         * the retry dialog, cancel shows a final dialog that closes the activity.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            LogUtil.d(TAG, "onReceivedSslError(), error.getPrimaryError() : " + error.getPrimaryError());
            hideLoading();

            String message = getString(R.string.msg_webview_ssl_warning);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
            alertDialog.setMessage(message);

            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            // ERROR_FAILED_SSL_HANDSHAKE is the WebViewClient constant, so the
                            // retry dialog and error layout treat it like any other load error.
                            onReceivedError(view, ERROR_FAILED_SSL_HANDSHAKE, error.toString(), error.getUrl());
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            DialogUtil.showOkDialog(MainActivity.this, R.string.app_name, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.this.finish();
                                }
                            });
                        }
                    });
            final AlertDialog dialog = alertDialog.create();
            dialog.show();
        }

        /**
         * web 페이지 내에서 링크 연결을 통해서 해야 하는 작업을 구현 함.
         * 외부 Browser 로 열기
         * 스마트폰 내장 Dialer 전화연결
         * 이메일 전송
         * 로그아웃 처리
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to the fixed open-in-browser page leave the WebView and go to an external
            // viewer.
            if (url.contains("https://www.babyapp.example/was/mobile/page_open_browser.asp")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only fills in the dialer; the user still starts the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(mail);
            } else {
                // A logout link clears the server-side push token, marks logoutFlag for the next
                // checkCookies call and switches the lock-screen service off, while the WebView
                // still loads the logout page itself.
                if (url.contains(APIUtil.URL_LOGOUT)) {
                    registerPushToken("");      //registration ID Delete

                    // logout: 잠금화면 서비스 중지
                    logoutFlag = true;
                    if (PrefManager.getLockScreenState(MainActivity.this)) {
                        PrefManager.setLockScreenState(MainActivity.this, false);
                        Intent serviceIntent = new Intent(MainActivity.this, ScreenLockService.class);
                        stopService(serviceIntent);
                    }
                }
                // super returns false here, so the WebView loads the URL itself; the handled cases
                // above return true to stop that load.
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true;
        }
    }

    private class FileChooserClient extends WebChromeClient {
        private String chooserTitle = "Image Chooser";

        // For Android 3.0+
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            LogUtil.d(TAG, "openFileChooser(ValueCallback<Uri>) - for android 3.0 before");
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, chooserTitle), REQUEST_CODE_FILE_BEFORE_KITKAT);
        }

        // For Android 3.0+
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            LogUtil.d(TAG, "openFileChooser(ValueCallback, String) - for android 3.0");
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, chooserTitle), REQUEST_CODE_FILE_BEFORE_KITKAT);
        }

        //For Android 4.1+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            LogUtil.d(TAG, "openFileChooser(ValueCallback<Uri>, String, String) - for android 4.1");
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, chooserTitle), REQUEST_CODE_FILE_BEFORE_KITKAT);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console messages are copied to the app log.
            LogUtil.d(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
            // A native dialog replaces the browser alert; OK confirms the result, and returning
            // true tells WebView the app handles the dialog.
            alertDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.confirm();
                        }
                    })
                    .setCancelable(false).create();

            // Answers the JsResult when the dialog is closed some other way, such as onDestroy
            // dismissing it, so the page script is not left waiting.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });

            alertDialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {

            // OK maps to confirm and Cancel to cancel, which the page sees as true and false from
            // confirm().
            alertDialog = new AlertDialog.Builder(view.getContext(), R.style.DialogStyle)
                    .setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.cancel();
                        }
                    })
                    .setCancelable(false).create();

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });

            alertDialog.show();
            return true;
        }

        /**
         * Empty: the loading overlay follows page start and finish only, not progress.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            LogUtil.d(TAG, "onShowFileChooser() - For Android 5.0+ (lollipop)");
            // covers the case where a second call occurs before the first one is answered
            if (uploadMessageArray != null) {
                // A callback still pending from an earlier chooser is answered with null before
                // being replaced, so WebView does not wait on it forever.
                uploadMessageArray.onReceiveValue(null);
            }
            uploadMessageArray = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // Unlike the older overloads, the picker intent is started directly, without a chooser
            // wrapper.
            startActivityForResult(intent, REQUEST_CODE_FILE_LOLLIPOP);
            return true;
        }
    }


}
