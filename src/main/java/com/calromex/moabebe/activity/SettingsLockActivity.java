/*
 * Screen for switching the lock-screen service on and off and choosing its theme. onCreate reads
 * the saved theme code as an index into Theme, marks the toggle from whether ScreenLockService is
 * running now, and fills a grid through ThemeAdapter. Tapping the toggle either sends the choice
 * to the server first, when an access token is valid, and starts or stops the service on success,
 * or starts or stops it locally at once. Tapping a grid cell opens a full-screen preview dialog
 * whose save button stores the theme code and refreshes the label and grid, both of which read the
 * shared theme field.
 */
package com.calromex.moabebe.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.MoabebeApplication;
import com.calromex.moabebe.R;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.service.ScreenLockService;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.view.AutoHeightGridView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 잠금화면설정 화면
 */
public class SettingsLockActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = "SettingsLockActivity";
	/**
	 * Must match the fully qualified name of ScreenLockService, because isServiceRunning finds the
	 * service by comparing class-name strings.
	 */
	private static final String SCREEN_LOCK_SERVICE_NAME = "com.calromex.moabebe.service.ScreenLockService";

	// 타입코드 
	// 004 : 잠금화면
	private final String typeCode = "004";
	private MoabebeApplication app;
	private ScrollView scrollView;
	private AutoHeightGridView gridView;
	/**
	 * Currently chosen theme, read by the name label, by the adapter's selection mark and by the
	 * preview dialog's save button.
	 */
	private Theme theme = null;
	private Dialog previewDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_lock);

		app = (MoabebeApplication) getApplication();

		// Load prefs
		theme = Theme.values()[PrefManager.getScreenLockThemeCode(this)];

		// -- Bind data

		// Title
		mAq.find(R.id.tv_title).text(R.string.title_settings_lock);
		// AQuery binds these clicks by method name, so the back area calls onBackPressed and the
		// toggle calls onClick through reflection.
		mAq.id(R.id.back_layout).clicked(this, "onBackPressed");

		// Lock Screen Setting
		mAq.id(R.id.ib_setting_lock).clicked(this, "onClick");

		// Theme name
		mAq.find(R.id.tv_select_bg).text(theme.getName());

		// Music player
		mAq.find(R.id.player_layout).gone();

		// Theme grid view
		gridView = (AutoHeightGridView)findViewById(R.id.gridview);
		gridView.setAdapter(new ThemeAdapter());

		// The toggle's selected state mirrors whether the service is running at this moment, not a
		// stored preference; onClick reads it back to decide which way to switch.
		if (isServiceRunning()) {
			findViewById(R.id.ib_setting_lock).setSelected(true);
		} else {
			findViewById(R.id.ib_setting_lock).setSelected(false);
		}

		// scrollView 의 포커스를 스크롤뷰의 최상위로 set
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		// Posting queues the scroll until after the pending layout pass, so the jump to the top is
		// applied once the grid has sized the content.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_setting_lock:
				boolean isSelected = v.isSelected();
				LogUtil.d(TAG, "screen lock service btn state : "+isSelected);

				// With a valid access token the change goes through the server and the button
				// flips only in the callback; without one the service is switched locally and the
				// button flips right away.
				boolean isLogin = AccessToken.createFromCache(this).hasValidAccessToken();
				// 로그인 상태인지 체크
				if(isLogin) {
					if(isSelected) {
						setScreenLockUse(v, typeCode, false);
					} else {
						setScreenLockUse(v, typeCode, true);
					}
				} else {
					if(isSelected) {
						stopScreenLockService();
						v.setSelected(false);
					} else {
						startScreenLockService();
						v.setSelected(true);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 잠금화면 on off 서버 통신
	 * @param view
	 * @param typeCode
	 * @param bUse
	 */
	private void setScreenLockUse(final View view, final String typeCode, final boolean bUse) {

		// Sends the user index, the type code and the allowed flag to the push-info update
		// endpoint. Only a successful result starts or stops the service and sets the view's
		// selection. A null response changes nothing and shows no message, a failed result shows
		// the server's message, and a JSON error shows the generic error text.
		LogUtil.d(TAG, "apiSetScreenLockUse(), typeCode : "+ typeCode +", agree : " + bUse);
		String apiURL;

		apiURL = APIUtil.getApiURL(APIUtil.URL_PUSH_INFO_UPDATE);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(APICode.Key.USER_IDX, PrefManager.getUserInfo(this).getIdx());
		map.put(APICode.Key.PUSH_TYPE, typeCode);
		map.put(APICode.Key.PUSH_ALLOWED, bUse?APICode.Value.TRUE:APICode.Value.FALSE);

		LogUtil.d(TAG, "map : " + map.toString());

		mAq.ajax(apiURL, map, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				LogUtil.d(TAG, "callback(), ============================== ");
				LogUtil.d(TAG, "callback(), url : "+url);
				LogUtil.d(TAG, "callback(), json : "+json);
				LogUtil.d(TAG, "callback(), status.toString() : "+status.toString());
				LogUtil.d(TAG, "callback(), status.getCode() : "+status.getCode());
				LogUtil.d(TAG, "callback(), ============================== ");

				try {
					if (json != null) {
						ApiResult result = new ApiResult(json);
						if (result.isSuccess()) {
							// bUse true records the "on" analytics event and starts the service;
							// false records "off" and stops it.
							if(bUse) {
								GAManager.sendEvent(getApplication(), // Context
										R.string.ga_category_settings, // Category 
										R.string.ga_action_screenlock, // Action
										R.string.ga_label_1_on // Label
										);

								startScreenLockService();
							} else {
								GAManager.sendEvent(getApplication(), // Context
										R.string.ga_category_settings, // Category 
										R.string.ga_action_screenlock, // Action
										R.string.ga_label_1_off // Label
										);

								stopScreenLockService(); 
							}
							view.setSelected(bUse);
						} else {
							showToast(result.getResultMsg());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.error_msg));
				}
			}
		});
	}

	/**
	 * 스크린 락 서비스 시작
	 */
	private void startScreenLockService(){
		LogUtil.d(TAG, "스크린락 서비스 실행");
		// The stored lock-screen state is written before the service is started, and the stop
		// method below mirrors this with false, so the preference follows both the server and the
		// local toggle paths.
		PrefManager.setLockScreenState(this, true);
		startService(new Intent(SettingsLockActivity.this, ScreenLockService.class));
	}

	/**
	 * 스크린 락 서비스 중지
	 */
	private void stopScreenLockService(){
		LogUtil.d(TAG, "스크린락 서비스 종료");
		PrefManager.setLockScreenState(this, false);
		stopService(new Intent(SettingsLockActivity.this, ScreenLockService.class));
	}

	@Override
	public void finish() {
		super.finish();
		// Zero for both animation resources turns off the transition when this screen closes.
		overridePendingTransition(0, 0);
	}

	/**
	 * 현재 스크린락서비스가 작동하고 있는지 체크하고 반환한다.
	 */
	public boolean isServiceRunning() {
		boolean result = false;

		// AcitivityManager를 통해 현재 수행 중인 모든 Service를 반환한다.
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all running services; the loop stops at the first one whose
		// class name equals the constant.
		for(ActivityManager.RunningServiceInfo info:manager.getRunningServices(Integer.MAX_VALUE)) {
			// 반환된 서비스 리스트에서 현재 실행 중인 Service 클래스명이 찾고자 하는 클래스 정보와 동일한지 비교한다.
			if(SCREEN_LOCK_SERVICE_NAME.equals(info.service.getClassName())) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Called after a theme is saved: the label shows the new name and notifyDataSetChanged makes
	 * the grid rebind, which moves the selection mark.
	 */
	private void updateThemeView() {

		mAq.find(R.id.tv_select_bg).text(theme.getName());
		((ThemeAdapter)gridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * 테마별 미리보기 레이어 표시
	 * @param position
	 */
	private void showThemePreview(int position) {

		int labelResId = 0;
		// Position 1 is labelled winter for analytics; any other position, including 0, is
		// labelled space.
		switch (position) {
			case 1:
				labelResId = R.string.ga_label_1_theme_winter;
				break;
			default:
				labelResId = R.string.ga_label_1_theme_space;
		}
		GAManager.sendEvent(getApplication(), // Context
				R.string.ga_category_settings, // Category 
				R.string.ga_action_screenlock_theme, // Action
				labelResId // Label
				);

		// The shared theme field changes as soon as the preview opens; the save button persists
		// this value, while the cancel button only dismisses the dialog.
		theme = Theme.values()[position];

		// A translucent, title-less dialog shows the theme's background over the whole screen.
		previewDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		previewDialog.setContentView(R.layout.popup_screenlock_preview);

		previewDialog.findViewById(R.id.bg_container).setBackgroundResource(theme.getBgResource());

		// Only the SPACE theme shows the bottom background layer.
		if(theme == Theme.SPACE) {
			previewDialog.findViewById(R.id.bg_bottom).setVisibility(View.VISIBLE);
		} else {
			previewDialog.findViewById(R.id.bg_bottom).setVisibility(View.GONE);
		}

		// 뮤직 플레이어 미리보기 감춤
		previewDialog.findViewById(R.id.player_layout).setVisibility(View.GONE);
		// An empty handler consumes taps on this view so they have no effect.
		previewDialog.findViewById(R.id.view_catch_event).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Just catch event & do nothing
			}
		});

		previewDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				previewDialog.dismiss();
			}
		});

		previewDialog.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save theme
				previewDialog.dismiss();
				PrefManager.setScreenLockThemeCode(SettingsLockActivity.this, theme.getCode());
				updateThemeView();
			}
		});

		// Bind preview info
		TextView ddayText = (TextView) previewDialog.findViewById(R.id.tv_dday);
		// The D-day and pregnancy figures in the preview are fixed literals; only the date line
		// uses today's date.
		ddayText.setText("D-186");
		app.setMontserratHairlineToView(ddayText);

		TextView dateText = (TextView) previewDialog.findViewById(R.id.tv_date);
		dateText.setText(DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_2, new Date()));

		TextView infoMonthText = (TextView) previewDialog.findViewById(R.id.tv_info_month);
		TextView infoWeekText = (TextView) previewDialog.findViewById(R.id.tv_info_week);

		int previewMonth = 4;
		int previewDay = 99;
		int previewWeek = 14;
		int previewWeekDay = 2;
		// With the fixed values these read "4개월 | 99일째" and "14주+2일".
		infoMonthText.setText(String.format("%d개월 | %d일째", previewMonth, previewDay));
		infoWeekText.setText(String.format("%d주+%d일", previewWeek, previewWeekDay));

		app.setMontserratUltraLightToView(dateText, infoMonthText, infoWeekText);

		previewDialog.show();
	}

	/**
	 * Supplies one grid cell per Theme constant; the grid position doubles as the theme's ordinal
	 * and code.
	 */
	class ThemeAdapter extends BaseAdapter {

		public ThemeAdapter() {
		}

		@Override
		public int getCount() {
			return Theme.values().length;
		}

		@Override
		public Object getItem(int position) {
			return Theme.values()[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ThemeViewHolder holder = null; 
			// View-holder reuse: a new cell is inflated and its child views are cached in its tag,
			// while a recycled cell takes the cached holder back.
			if(convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.item_lockscreen_theme_list, parent, false);

				holder = new ThemeViewHolder();
				holder.itemView = convertView.findViewById(R.id.item_title);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_theme_name);
				holder.selectedButton = (ImageButton)convertView.findViewById(R.id.ib_selected_item);
				holder.previewButton = (ImageButton)convertView.findViewById(R.id.ib_preview);
				holder.previewImage = (ImageView)convertView.findViewById(R.id.iv_theme_bg);

				convertView.setTag(holder);
			} else {
				holder = (ThemeViewHolder) convertView.getTag();
			}

			// Bind data
			holder.nameText.setText(Theme.values()[position].getName());
			holder.previewImage.setImageResource(Theme.values()[position].getPreviewBg());
			// Listeners are set again on every bind and read the position back from the tag; the
			// title area and the preview button both open the same preview.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					showThemePreview(pos);
				}
			});

			// 테마 미리보기
			holder.previewButton.setTag(position);
			holder.previewButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					showThemePreview(pos);
				}
			});

			// Mark as seleted
			if(theme.getCode() == position) {
				holder.selectedButton.setSelected(true);
			} else {
				holder.selectedButton.setSelected(false);
			}

			return convertView;
		}
	}

	/**
	 * Child views of one grid cell, cached in the cell's tag.
	 */
	private static class ThemeViewHolder {
		private View itemView;
		private TextView nameText;
		private ImageButton selectedButton;
		private ImageButton previewButton;
		private ImageView previewImage;
	}

	/**
	 * Each constant's code equals its ordinal (SPACE 0, WINTER 1); onCreate and showThemePreview
	 * index values() by code or position and the adapter compares code with position, so any new
	 * constant must keep that pairing.
	 */
	public enum Theme {
		SPACE(0),
		WINTER(1);

		private int code;

		private Theme(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Name, background and preview drawable are chosen by code; a code without a case would
		 * give an empty name or -1, but both constants have a case.
		 */
		public String getName() {
			String result = "";
			switch (code) {
				case 0:
					result = "Space";
					break;
				case 1:
					result = "Winter";
					break;
			}
			return result;
		}

		public int getBgResource() {
			int result = -1;

			switch (code) {
				case 0:
					result = R.drawable.scr_bg1;
					break;
				case 1:
					result = R.drawable.scr_bg3;
					break;
			}
			return result;
		}

		public int getPreviewBg() {
			int result = -1;

			switch (code) {
				case 0:
					result = R.drawable.set_style_a;
					break;
				case 1:
					result = R.drawable.set_style_b;
					break;
			}
			return result;
		}
	}
}
