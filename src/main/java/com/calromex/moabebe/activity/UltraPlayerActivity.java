/*
 * Plays one video whose URL comes from the launching intent, preferring a copy cached in the app's
 * ultra directory. onCreate fetches the server's Content-Length in the background, then playVideo
 * asks prepareVideoFile whether the cached file matches that size. If it does, the local file
 * plays; otherwise the remote URL streams while a download runs, and the download listener
 * switches to the file when it finishes. A back press stops playback and, unless it was hidden for
 * today, requests an ad popup whose buttons decide how the activity closes. A guide dialog of
 * fetal measurement terms pauses the video while open, and onPause/onPrepared together restore the
 * playback position.
 */
package com.calromex.moabebe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.model.ADPopup;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.model.Ultra;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.FileDownloader;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 영상 재생 화면
 * 
 *
 */
public class UltraPlayerActivity extends BaseActivity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{
	// Debugging
	private final String TAG = "UltraPlayerActivity";

	
	/**
	 * Assigned in onCreate and set to null in onDestroy, so callbacks that can arrive late check
	 * it or isFinishing() before use.
	 */
	private VideoView videoView;
	/**
	 * 영상 변수
	 */
	private ArrayList<Ultra> mUltraList;
	/**
	 * Read from EXTRA_VIDEO_URL; it is both the streaming source and, through its last path
	 * segment, the cached file's name.
	 */
	private String mVideoUrl;
	private int mUltraId;
	/**
	 * Server-reported byte count. It stays 0 if the size request fails, and then a cached file can
	 * never match, because prepareVideoFile also requires a length above 0.
	 */
	private long mVideoSize;
	
	// 측정 항목 도움말
	String [][] guideData = new String [][] {
			{ "BPD", "태아의 머리 둘레와 주수에 따른 평균크기를 바탕으로 체중을 추정하고 발육을 체크"},
			{ "HC", "태아의 머리둘레 수치.", "성장 발달정도를 확인할수있다"},
			{ "AC", "복부 둘레 수치 태아의 발육정도를 체크하는 기준이 된다"},
			{ "FL", "넙적다리 길이를 잰 수치", "체중을 추정하고 성장 정도를 알아볼수 있다" },
			{ "APTD", "복부, 배의 두께를 측정한 수치" },
			{ "TTD", "옆구리 폭을 측정한 수치", "체중을 추정할 때 사용하는데 기계마다 차이가 있을 수 있다" },
			{ "GS", "자궁 아기집의 크기", "태아형태가 거의 보이지 않는 임신 5주 정도까지만 많이 봄" },
			{ "CRL", "태아의 머리부터 엉덩이 까지 길이", "대부분 태아는 다리를 구부리고 있으므로 이길이가 여러가지 측정에서 기준이됨" },
			{ "GA", "추정하는 임신 주수 W는 주수를 나타내고 D는 날짜를 나타냄" },
			{ "EDD", "GA를 통해 산출한 출산 예정일" },
			{ "AFI", "양수양", "양수가 너무 적으면 태아성장속도가 느릴 수 있고 너무 많으면 조산의 위험이 있음" },
			{ "HR", "태아 심박동수", "태아의 맥박은 어른보다 약 2배 빠름" }
	};
	
	/**
	 * Set in onPause and cleared in onPrepared, which then seeks back instead of starting
	 * playback.
	 */
	boolean paused = false;
	
	/**
	 * Position in milliseconds captured in onPause and restored in onPrepared.
	 */
	int playbackPosition = 0;	
	AlertDialog guideDialog = null;
	
	/**
	 * Return codes of prepareVideoFile; playVideo only tests for stateReady, so stateError and
	 * stateDownloading both lead to streaming.
	 */
	final int stateReady = 100;
	final int stateError = 200;
	final int stateDownloading = 300;
	
	/**
	 * A cached copy is reused only when its length equals the server size. For example, a
	 * 3,000,000-byte partial file against a 5,000,000-byte server size is deleted, recreated empty
	 * and downloaded again.
	 */
	private int prepareVideoFile(String videoUrl, long curVideoSize) {
		String videoFileName = getFileName(videoUrl);
		// getFileName gives null for a malformed URL, and no file is touched in that case.
		if (videoFileName == null) {
			return stateError;
		}
		File thePath = FileManager.getInstance().getUltraDirPath(this);
		File videoFile = new File(thePath,videoFileName);
		if(videoFile.exists()) {
			long localVideoSize = videoFile.length();
			if(localVideoSize > 0 && localVideoSize == curVideoSize) {
				return stateReady;
			} else {
				// A length mismatch, such as a partial or outdated copy, is removed so the
				// download starts from an empty file.
				videoFile.delete();
			}
		}
		try {
			// If the empty file cannot be created, no download starts and the caller streams
			// instead.
			videoFile.createNewFile();
		} catch (IOException e) {
			return stateError;
		}
		
		FileDownloader fileDownloader = new FileDownloader(this);
		fileDownloader.setListener(new FileDownloader.FileDownloadListener() {
			
			@Override
			public void onComplete(boolean result) {
				LogUtil.d(TAG, "onComplete(), result : " + result);
				// Skips touching the view once the activity is finishing (onDestroy() sets
				// videoView to null), and after a failed download, so streaming goes on.
				if (isFinishing() == true || result == false) {
					return ;
				}
				File thePath = FileManager.getInstance().getUltraDirPath(UltraPlayerActivity.this);
				// Built from mVideoUrl, which is the same URL playVideo() passed in, so it names
				// the file that was just written.
				String videofilePath = thePath+"/"+ getFileName(mVideoUrl);
				try {
					videoView.setVideoPath(videofilePath);
					videoView.setOnPreparedListener(UltraPlayerActivity.this);
					videoView.requestFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		fileDownloader.download(videoUrl, videoFile);
		
		// This return does not mean the file is present. playVideo() streams the remote URL for
		// every state except stateReady, and the listener switches to the local file on
		// completion.
		return stateDownloading;
	}  
	
	
	/**
	 * Called once, from onCreate's background task after the size is known. It shows the loading
	 * overlay during the file check and hides it on every branch before playback is set up.
	 */
	private void playVideo() {	
		
		mAq.id(R.id.layout_loading).visible();
		
		int resultState = prepareVideoFile(this.mVideoUrl, this.mVideoSize);
		LogUtil.d(TAG, "file check state : " +resultState);
		
		
		// The controller is attached before either source is set, so local and streamed playback
		// get the same on-screen controls.
		MediaController mc = new MediaController(this);   
		videoView.setMediaController(mc);
		
		if (resultState == stateReady) {
			mAq.id(R.id.layout_loading).gone();  
			
			File thePath = FileManager.getInstance().getUltraDirPath(UltraPlayerActivity.this);
			// Uses the same path rule as prepareVideoFile: the ultra directory plus the last
			// segment of the URL.
			String videofilePath = thePath+"/"+ getFileName(mVideoUrl);
			LogUtil.d(TAG, "playVideo(), playUrl : " + videofilePath);
			
			try {
				videoView.setVideoPath(videofilePath);
				videoView.setOnPreparedListener(this);
				videoView.requestFocus(); 
			} catch (Exception e) {
				e.printStackTrace();
				
				mAq.id(R.id.layout_loading).gone();  
				
				// If the local path throws, playback falls back to the remote URL.
				playVideoUri(this.mVideoUrl);
			}
		} else {

			mAq.id(R.id.layout_loading).gone();  
			
			// 로컬 파일이 준비되지 않았으면 원격 URL로 재생
			playVideoUri(this.mVideoUrl);
		}
	} 
	
	
	/**
	 * Hands the URI to whichever app handles ACTION_VIEW, in a new task. Used for the OTP login
	 * link.
	 */
	private void openUri(Uri uri) { 
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(intent);
	}
	
	      /**
	       * Builds a non-cancelable ad dialog from popup_ultra_ad. The day-hide button, the close
	       * button and the back key each dismiss it and finish the activity. The detail button
	       * depends on the popup type.
	       */
	      private void showAdPopup (final ADPopup popup) { 
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = getLayoutInflater().inflate(R.layout.popup_ultra_ad,null);
		Button theBtnDetail = (Button)layout.findViewById(R.id.btn_detail);
		theBtnDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For "browser" the activity and dialog stay open while an external app opens the
				// URL, after an OTP login if the popup requires one. For "webview" the URL goes to
				// MainActivity and this activity finishes. Any other type does nothing.
				if ("browser".equals(popup.getType()) == true) {
					if (popup.isOtpLogin() == true) {
						requestOtpLogin(popup.getUrl());
					}
					else
					{
						Intent i = new Intent();
						
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse(popup.getUrl()));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						startActivity(i);
					}
					
				} 
				else if ("webview".equals(popup.getType()) == true) {
					adPopupDialog.dismiss();
					Intent intent = new Intent(UltraPlayerActivity.this, MainActivity.class);
					intent.putExtra(Constants.EXTRA_URL, popup.getUrl());
					startActivity(intent);
					finish();
				}  
			}
		}); 
		
		Button theBtnNo = (Button)layout.findViewById(R.id.btn_day_close);
		theBtnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        // Stores today's date; onBackPressed compares the current date in the same format and
        // skips the ad request while they are equal, so the hiding lasts until the formatted date
        // changes.
        String dateStr= DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_3, new Date());
        PrefManager.setValueString(UltraPlayerActivity.this, PrefManager.KEY_ULTRA_AD_DAY_HIDE, dateStr);
				adPopupDialog.dismiss();
				finish();
			}
		});
		
		ImageButton theBtnClose = (ImageButton)layout.findViewById(R.id.ib_popup_close);
		theBtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adPopupDialog.dismiss();
				finish();
			}
		});
		
		
		ImageView iv = (ImageView) layout.findViewById(R.id.iv_ad_img);
		
		// Fetched off the UI thread; the image shows when it arrives.
		mAq.id(iv).image(popup.getImgUrl());

		// This is the same view as theBtnDetail. An empty button text falls back to the
		// text_go_detail string.
		TextView theBtnDetailText = (TextView) layout.findViewById(R.id.btn_detail);
		if (StringUtil.isEmpty(popup.getButtonText()) == true) {
			theBtnDetailText.setText(getResources().getString(R.string.text_go_detail));
		}
		else
		{
			theBtnDetailText.setText(popup.getButtonText());
		}
			
		// Touching outside the dialog does not close it; the back key is handled by the listener
		// below.
		builder.setCancelable(false);
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	boolean result = false;
				// Only the back key is consumed; it both dismisses the dialog and ends the
				// activity. Other keys return false and pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					finish();
					result = true;
				}
				return result;
			}
		});
		
		builder.setView(layout); 
		adPopupDialog = builder.create();
		
		
		WindowManager.LayoutParams params = adPopupDialog.getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		// The ad arrives in an async callback, so the dialog is shown only if the activity is not
		// already finishing.
		if (isFinishing() == false) 
			adPopupDialog.show();
		adPopupDialog.getWindow().setAttributes(params);
	}
	
	/**
	 * Streams the URL directly. If setup throws, the error dialog's confirm button closes the
	 * activity.
	 */
	private void playVideoUri (String videoUrl) {
		try {
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.setOnPreparedListener(this);
			videoView.requestFocus();
			
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("재생할 수 없는 파일입니다.");
		}
	}
	
	
	/**
	 * True while the ad request is in flight; onBackPressed ignores presses during that time.
	 */
	boolean adPopupLoading = false; 
	/**
	 * The most recent ad dialog; onBackPressed dismisses it and finishes if it is showing.
	 */
	AlertDialog adPopupDialog = null;
	
	/**
	 * Sends OS type, app version and auth token. Only a successful result with at least one popup
	 * keeps the activity open, by pausing the video and showing the first popup. A null response,
	 * a failed result, an empty list or a JSONException all reach finish().
	 */
	private void requestAdPopup () {  
		mAq.id(R.id.layout_loading).visible();
		adPopupLoading = true;   
		
		String url =APIUtil.getPrevURL(APIUtil.URL_ULTRA_AD);
		Map<String, Object> params =new HashMap<String, Object>();
		params.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
		params.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
		params.put(APICode.Key.AUTH_TOKEN, PrefManager.getAuthToken(this));

    LogUtil.d(TAG, "apiGetADPopup(), map : "+ params.keySet());
    mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json,AjaxStatus status) {
				// The overlay and flag are reset before any parsing, so back presses work again
				// whatever the outcome.
				mAq.id(R.id.layout_loading).gone(); 
        adPopupLoading = false;
        
         LogUtil.d(TAG,"callback == APIUtil.URL_PUSH_INFO == BEGIN ==================================== callADPopup ; "+adPopupLoading);
        
				LogUtil.d(TAG, "url : " + url);
				LogUtil.d(TAG, "json : " + json);
				LogUtil.d(TAG, "status.code : " + status.getCode() +  ", message : " + status.getMessage());
				
				LogUtil.d(TAG,"callback == APIUtil.URL_PUSH_INFO == END ====================================");
				
				if (json != null) {

					LogUtil.d(TAG, "ajax callback json : " + json.toString());
					try {
						ApiResult result = new ApiResult(json);
						// The count is only logged. If the key is missing, getInt throws a
						// JSONException, which leads to finish().
						int count = json.getInt(APICode.Key.COUNT);

						LogUtil.d(TAG, "result : " + result.isSuccess());
						LogUtil.d(TAG, "count : " + count);
						
						if (result.isSuccess() == true) {
							ArrayList<ADPopup> list = result.getADPopupList();

							LogUtil.d(TAG, "list count : " + (list != null ? list.size() : "list is null"));
							
							for (ADPopup data : list) {
								LogUtil.d(TAG, "getType : " + data.getType());
								LogUtil.d(TAG, "isOtpLogin : " + data.isOtpLogin());
								LogUtil.d(TAG, "getImgUrl : " + data.getImgUrl());
								LogUtil.d(TAG, "getUrl : " + data.getUrl());
                
								LogUtil.d(TAG, "getButtonText : " + data.getButtonText());
							}
							
							// Only the first popup is shown; with three entries, list.get(0) is
							// used and the rest are ignored.
							if (list != null && list.size() >= 1) {
								videoView.pause();
								showAdPopup(list.get(0));
								return ;
							}  
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else {
					LogUtil.e(TAG,"ajax callback is null, json : " + json);
				}
				finish();
			  }
		  });
	}
	
	/**
	 * Non-cancelable, so the confirm button, which also finishes the activity, is the only way
	 * out.
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setMessage(message).setCancelable(false)
			   .setNeutralButton(R.string.confirm, 
						new DialogInterface.OnClickListener() {     
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
      
      /**
       * Requests a one-time login code with the cached access token. On success it opens the
       * OTP_GO URL carrying os type, otp and the target URL. A failed result shows the server
       * message as a toast, and a null response is only logged.
       */
      private void requestOtpLogin(final String targetUrl) {
		LogUtil.e(TAG, "apiGetOtp(String) targetUrl : " + targetUrl);
		
		String url = APIUtil.getPrevURL(APIUtil.URL_GET_OTP);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
		params.put(APICode.Key.APP_VER, CommonUtil.getAppVersion(this));
		params.put(APICode.Key.AUTH_TOKEN, AccessToken.createFromCache(this).getAccessTokenString());
		
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				mAq.find(R.id.layout_loading).gone();
				LogUtil.e(TAG, "apiGetOtp(), json received : " + (json != null));
				
				if(json != null) {
					try {
						ApiResult result = new ApiResult(json);

						if (result.isSuccess() == true) {
							String apiUrl = APIUtil.getPrevURL(APIUtil.URL_OTP_GO);
							Uri.Builder uriBuilder = Uri.parse(apiUrl).buildUpon();
							uriBuilder.appendQueryParameter(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
							// Uri.Builder percent-encodes each value, so targetUrl travels intact
							// as a single query parameter.
							uriBuilder.appendQueryParameter("otp", json.getString("login_otp"));
							uriBuilder.appendQueryParameter("url", targetUrl);
							
							Uri uri = uriBuilder.build();
							LogUtil.e(TAG, "apiGetOtp(), OTP Login URI : " + apiUrl);
							openUri(uri);
						} else {
							showToast(result.getResultMsg());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					LogUtil.e(TAG,"ajax callback is null, json : " + json);
				}
			}
		});
	}
	 
	/**
	 * URL 경로의 마지막 부분(파일명)을 반환
	 * @param videoPath
	 * @return
	 */
	public String getFileName(String videoPath) {
		URL checkVideoURL;
		try {
			checkVideoURL = new URL(videoPath);
			String[] arrURL= checkVideoURL.getPath().split("/");
	        int lastUrlNumber = arrURL.length-1;
	        return arrURL[lastUrlNumber];
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Opening the connection and reading the Content-Length header yields -1 when the server sends
	 * no length. No cached file can equal -1, so the file is downloaded again.
	 */
	public static long getFileSize(String url) throws IOException{
		URL checkVideoURL = new URL(url); 
		URLConnection conn = checkVideoURL.openConnection(); 
		return conn.getContentLengthLong();
	}
	

	/**
	 * Back presses during the ad request are ignored. An open ad dialog is closed together with
	 * the activity. Otherwise playback stops and the activity either finishes directly (ad hidden
	 * today) or waits for requestAdPopup to decide.
	 */
	@Override
	public void onBackPressed() {
		//아직 로딩인 상태일 땐 못빠져 나가게 설정
    LogUtil.e(TAG,"onBackPressed(), callADPopup : "+ adPopupLoading);
		if (!adPopupLoading) {
			if (adPopupDialog != null && adPopupDialog.isShowing()) {
				adPopupDialog.dismiss();
				finish();
			} else {
				if (videoView != null && videoView.isPlaying()) {
					videoView.stopPlayback();
				}
				String dateStr=DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_3,new Date());
        // When no date is stored, equals receives null and returns false, so the ad is requested.
        if (dateStr.equals(PrefManager.getValueString(UltraPlayerActivity.this, PrefManager.KEY_ULTRA_AD_DAY_HIDE))) {
          finish();
        }
        else 
        {
          requestAdPopup();
        }
			}
		}	
	}

	
	/**
	 * In either orientation, an open guide dialog is dismissed and rebuilt so its layout is
	 * inflated again for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (guideDialog != null && guideDialog.isShowing()) {
				guideDialog.dismiss();
				showGuideDialog(null);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (guideDialog != null && guideDialog.isShowing()) {
				guideDialog.dismiss();
				showGuideDialog(null);
			}
		} 
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows network calls on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() 
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_ultra_player);
   


		videoView = (VideoView) findViewById(R.id.video_player);
		 
		
		mUltraList = getIntent().getParcelableArrayListExtra("ultra_list");
		mUltraId = getIntent().getIntExtra("ultra_id", mUltraId);
		int type = getIntent().getIntExtra("EXTRA_TYPE", 0);
		mVideoUrl = getIntent().getStringExtra("EXTRA_VIDEO_URL");
		String photo_url = getIntent().getStringExtra("EXTRA_PHOTO_URL");
		// The click handler is looked up by method name, so renaming showGuideDialog or changing
		// its View parameter breaks the info button.
		mAq.id(R.id.ib_info).clicked(this, "showGuideDialog");
		
		LogUtil.d(TAG, "onCreate(), videoUrl : " + mVideoUrl);
		
		// The server's file size is asked off the UI thread; the video starts once it is known.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try { 
					// An IOException leaves mVideoSize at 0, which makes the cache check fail, so
					// the video streams.
					mVideoSize = getFileSize(mVideoUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				LogUtil.d(TAG, "onCreate(), videoSize : " + mVideoSize);
				// The user may have left before the size arrived; playback is not started on a
				// finishing activity.
				if (!isFinishing()) {
					playVideo();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(TAG, "onDestroy");
		// Playback is stopped before the reference is cleared, which late callbacks check for.
		videoView.stopPlayback();
		videoView = null;
		super.onDestroy();
	 
	}
 
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	} 
	
	 
	 
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		if(videoView != null) {
			videoView.pause();
			// Saved so that the next onPrepared call can seek back to it.
			playbackPosition = videoView.getCurrentPosition();
		}
	}
	 
	/**
	 * After a pause, the player seeks to the saved position without calling start. On a fresh
	 * prepare it starts, first seeking to 1 ms on devices whose manufacturer is "lge".
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(paused) {
			paused = false;
			mp.seekTo(playbackPosition);
		}else {
			if (Build.MANUFACTURER.toLowerCase().equals("lge") == true) {
				videoView.seekTo(1);
			}
			 
			videoView.start(); 
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
		// Only logs the position; the resume itself is driven by onPrepared and the saved fields.
		LogUtil.d(TAG, "onResume, videoView.getCurrentPosition() : " + videoView.getCurrentPosition());
		
	}  
	
	/**
	 * 태아관련 정보 도움말 PopUp 함.
	 * @param v
	 */
	public void showGuideDialog(View v) {
		// Builds the guide from guideData, shows it, then pauses the video; dismissing it restarts
		// the video whatever its earlier state was. A row {"HC", a, b} becomes the title "HC" and
		// the content "a\nb".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater	= getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_ultra_guide, null);

		ImageButton btnPopupClose = (ImageButton) layout.findViewById(R.id.ib_popup_close);
		btnPopupClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				guideDialog.dismiss();
			}
		});
		
		LinearLayout container = (LinearLayout) layout.findViewById(R.id.content_container);
		for (int i = 0; i < guideData.length; i++) {
			View guideItemView	= inflater.inflate(R.layout.item_ultra_guide, null);
			TextView tvTitle	= (TextView) guideItemView.findViewById(R.id.tv_guide_title);
			TextView tvContent	= (TextView) guideItemView.findViewById(R.id.tv_guide_content);
			for (int j = 0; j < guideData[i].length; j++) {
				if (j == 0) {
					tvTitle.setText(guideData[i][j]);
				} else if (j == 1) {
					tvContent.setText(guideData[i][j]);
				} else {
					// Entries from the third onward are appended on new lines under the
					// description.
					tvContent.setText(String.format("%s\n%s", tvContent.getText().toString(), guideData[i][j]));
				}
			}
			
			container.addView(guideItemView);
		}
		
		builder.setView(layout);
		
		// Any dismissal, whether by the close button or a rotation rebuild, calls start on the
		// video.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				videoView.start();
			}
		});
		
		guideDialog = builder.create();
		guideDialog.show();
		
		videoView.pause();
	}
}
