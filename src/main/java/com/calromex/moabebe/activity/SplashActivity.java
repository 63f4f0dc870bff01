/*
 * Launch screen that asks the server for the latest registered app version and then routes onward.
 * checkAppVersion posts the OS type and compares the returned dotted version with the installed
 * one; it then shows an upgrade dialog that opens the store listing, shows an error dialog that
 * closes this screen, or calls openNextScreen. launchNextScreen waits 500 ms, then opens the
 * walkthrough on first launch or the main screen otherwise, forwarding a deep-link URL from the
 * launching intent when one is present.
 */
package com.calromex.moabebe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 실행 시 처음으로 나오는 스플래시 화면
 *
 */
public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The screen view is reported to analytics before the version request starts.
		GAManager.sendActivity(getApplication(), getString(R.string.ga_activity_splash));

		checkAppVersion();
	}

	/**
	 * 앱의 안드로이드 버전(AndroidManifest.xml)과 서버상에 등록된 버전을 체크
	 * 서버에 등록된 버전보다 낮을 경우 업데이트를 유도.
	 */
	private void checkAppVersion() {
		String apiURL = APIUtil.getURL(APIUtil.URL_APP_VERSION);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);

		LogUtil.d(TAG, "param map : " + map.toString());

		// ajax
		mAq.ajax(apiURL, map, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				//에러확인용 - 서버에서 받은 내용
				LogUtil.d(TAG, "callback ==============================");
				LogUtil.d(TAG, "url : " + url);
				LogUtil.d(TAG, "json : " + json);
				LogUtil.d(TAG, "status.code : " + status.getCode() + ", message : "+status.getMessage());
				LogUtil.d(TAG, "callback ==============================");
				// A null body means no usable response and shows the network error, while a
				// non-success result shows the version-check error; each of these dialogs finishes
				// the activity on OK.
				if (json != null) {
					LogUtil.d(TAG, "json.toString : " + json.toString());

					try {
						ApiResult result = new ApiResult(json);
						if(result.isSuccess()) {
							// The version string is read from apiData. A missing field throws
							// JSONException and a non-numeric segment later throws
							// NumberFormatException; both are caught below and shown as a
							// version-check error.
							JSONObject data = json.getJSONObject("apiData");
							String version = data.getString("version");
							LogUtil.e(TAG, "version : " + version);

							// 서버 업데이트 버전이 null 이 아닐 경우 (admin 에서 등록한 버전이 있을 경우)
							if (version != null) {

								// Check app version
								String currVer = CommonUtil.getAppVersion(SplashActivity.this);
								boolean isNeedUpgradeVersion = false;

								String[] currVerArray = currVer.split("\\.");
								String[] recentVersionArray = version.split("\\.");

								LogUtil.d(TAG, "currVerArray.length : " + currVerArray.length);
								LogUtil.d(TAG, "recentVersionArray.length : " + recentVersionArray.length);

								// Segments are compared left to right, only up to the shorter
								// array. A segment that is not lower passes, and a lower one still
								// passes if an earlier segment is higher. Example: installed 1.2.0
								// against server 1.3.0 fails at index 1 and asks for an upgrade;
								// installed 2.0.0 against server 1.5.0 passes index 1 because 2 >
								// 1. Installed 1.2 against server 1.2.1 compares two segments and
								// needs no upgrade.
								for(int i=0; i<recentVersionArray.length && i<currVerArray.length; i++) {
									if (Integer.valueOf(currVerArray[i]) >= Integer.valueOf(recentVersionArray[i])) {
										continue;
									}
									// 상위 자리 버전이 이미 높으면 하위 자리는 비교하지 않는다
									if (i == 1 && Integer.valueOf(currVerArray[0]) > Integer.valueOf(recentVersionArray[0])) {
										continue;
									}
									if (i == 2 && 
											(Integer.valueOf(currVerArray[0]) > Integer.valueOf(recentVersionArray[0]) ||
											Integer.valueOf(currVerArray[1]) > Integer.valueOf(recentVersionArray[1]))) {
										continue;
									}
									isNeedUpgradeVersion = true;
									break;
								}

								// Ask user to upgrade the app
								if (isNeedUpgradeVersion) {
									//버전을 체크해서 예전 버전을 쓰고 있는 경우 인트로에서  업데이트 유도 팝업창을 띄워주고 업데이트 버튼을 클릭하면 playstore 화면으로 넘어간다
									DialogUtil.showOkDialog(SplashActivity.this, R.string.msg_upgrade_newversion, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
											startActivity(intent);
											finish();
										}
									});
									// Returning here keeps openNextScreen from running while the
									// upgrade dialog is showing.
									return;
								}
							}

							openNextScreen();

						} else {
							DialogUtil.showOkDialog(SplashActivity.this, R.string.msg_error_checkversion, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						DialogUtil.showOkDialog(SplashActivity.this, R.string.msg_error_checkversion, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				} else {

					DialogUtil.showOkDialog(SplashActivity.this, R.string.error_network, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}

			}
		});
	}

	/**
	 * 다음 화면을 실행한다.
	 */
	private void openNextScreen() {

		// 다음화면을 실행한다.
		launchNextScreen(null);
	}

	/**
	 * 다음화면을 실행한다.
	 */
	private void launchNextScreen(final ArrayList<ADPopup> popupList) {

		// The 500 ms delay keeps the splash visible before routing. popupList is null on the
		// openNextScreen path, so the popup-list extra is added only when a list is given, while
		// the ad-popup check flag is always set.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// When getFirstLoad reports a first launch, setFirstLoad is called and the
				// walkthrough opens instead of the main screen.
				if (PrefManager.getFirstLoad(SplashActivity.this)) {

					PrefManager.setFirstLoad(SplashActivity.this);
					//최초 실행의 경우 Walkthrough 화면으로 이동
					Intent introIntent = new Intent(SplashActivity.this, WalkthroughActivity.class);
					introIntent.putExtra(Constants.EXTRA_AD_POPUP_CHECK, true);

					if(popupList != null) {
						introIntent.putParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST, popupList);
					}

					startActivity(introIntent);

					//Walkthrough 실행후 인트로 화면 종료
					finish();
				} else {
					Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
					mainIntent.putExtra(Constants.EXTRA_AD_POPUP_CHECK, true);

					if(popupList != null) {
						mainIntent.putParcelableArrayListExtra(Constants.EXTRA_POPUP_LIST, popupList);
					}

					// A launching URI with a non-empty grown_url query parameter is forwarded as
					// EXTRA_URL, and the NEW_TASK and CLEAR_TOP flags are added to the main
					// intent.
					Intent intent = getIntent();
					if(intent != null) {
						Uri uri = intent.getData();
						if(uri != null) {
							String grownUrl = uri.getQueryParameter("grown_url");
							if(!StringUtil.isEmpty(grownUrl)) {
								mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainIntent.putExtra(Constants.EXTRA_URL, grownUrl);
							}
						}
					}

					startActivity(mainIntent);
					
					//메인 실행후 인트로 화면 종료
					finish();
				}
			}
		}, 500);
	}
}
