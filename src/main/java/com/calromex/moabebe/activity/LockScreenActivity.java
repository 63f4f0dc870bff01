/*
 * Runs a lock screen that appears over the keyguard and sends the user into the app or unlocks.
 * onCreate applies the saved background theme, builds the layout from the stored baby info, and
 * requests notices; the ajax response adds up to two notice rows to the top container. onResume
 * reapplies the immersive window flags and refreshes the date text. Most navigation goes through
 * openMainWithUrl, which starts MainActivity and finishes this screen, attaching a target URL only
 * when a cached access token is valid. The back key is swallowed, so the screen leaves only
 * through the unlock view or a menu action.
 */
package com.calromex.moabebe.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.MoabebeApplication;
import com.calromex.moabebe.R;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.listener.UnlockListener;
import com.calromex.moabebe.model.ApiResult;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.Notice;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.view.LockMusicPlayer;
import com.calromex.moabebe.view.UnlockView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 잠금 화면
 */

public class LockScreenActivity extends BaseActivity {

    private static final String TAG = "LockScreenActivity";

    private MoabebeApplication application;

    private TextView dateText;

    private ArrayList<Notice> notices;

    private LockMusicPlayer musicPlayer;
    private View noticeLayout;

    /**
     * Day number passed as d_idx to the grown-up page; recomputed in initLayout from the stored
     * birthday, and left at 1 when there is no baby info.
     */
    int dayCount = 1;

    /**
     * Dims a pressed button to 40% opacity and restores it on release; returning false leaves the
     * event unconsumed, so the click listener still fires.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.4f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Shared by every menu button, the week container and the baby letter button; most branches
     * log an analytics event and then leave the lock screen through openMainWithUrl.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_settings:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_settings);
                    startActivity(new Intent(LockScreenActivity.this, SettingsLockActivity.class));
                    finish();
                    break;
                case R.id.week_container:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_week_info);
                    // Both this branch and the baby letter button open the same grown-up page
                    // keyed by dayCount, logged under different analytics labels.
                    openMainWithUrl(APIUtil.getURL(APIUtil.URL_GROWNUP) + "?d_idx=" + dayCount);
                    break;
                case R.id.ib_menu_video:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_note);
                    LogUtil.d(TAG, "mMenuClickListener - video");
                    openMainWithUrl(APIUtil.getURL(APIUtil.URL_ULTRA_LIST));
                    break;
                case R.id.btn_baby_letter:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_grown);
                    openMainWithUrl(APIUtil.getURL(APIUtil.URL_GROWNUP) + "?d_idx=" + dayCount);
                    break;
                case R.id.ib_menu_recorder:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_baby_letter);
                    showRecorder();
                    break;
                case R.id.ib_menu_music:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_music);
                    LogUtil.d(TAG, "mMenuClickListener - music");
                    // Music needs a valid cached token and enough free space; without a token the
                    // user goes to the main screen, and without space only a toast is shown and
                    // the player stays hidden.
                    if (AccessToken.createFromCache(LockScreenActivity.this).hasValidAccessToken()) {
                        if (!FileManager.getInstance().validationSpace(true, FileManager.FREE_SPACE_MUSIC)) {
                            showToast(R.string.msg_no_space_music);
                        } else {
                            musicPlayer.showPlayerMusic();
                        }
                    } else {
                        openMainActivity();
                    }
                    break;
                case R.id.ib_menu_commu:
                    GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_board);
                    LogUtil.d(TAG, "mMenuClickListener - community");
                    openMainWithUrl(APIUtil.getURL(APIUtil.URL_COMMUNITY));
                    break;
            }
        }
    };

    /**
     * Receives the outcome of the horizontal unlock control: home opens the app with no URL,
     * unlock simply finishes and reveals whatever was underneath.
     */
    private UnlockListener unlockListener = new UnlockListener() {

        @Override
        public void onSelectHome() {
            GAManager.sendEvent(getApplication(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_home);
            openMainActivity();
        }

        @Override
        public void onSelectUnlock() {
            finish();
        }
    };

    // 상단 공지사항 영역 콜백
    private AjaxCallback<JSONObject> noticeCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            onNoticeResponse(url, json, status);
        }

        // Takes only the first two notices of a successful response; a failed result logs the
        // server message, and a null body or parse error is logged and adds no rows.
        public void onNoticeResponse(String url, JSONObject json, AjaxStatus status) {
            LogUtil.e(TAG, "mCallbackNotice ===================================");
            LogUtil.e(TAG, "mCallbackNotice cookie count : " + status.getCookies().size());
            if (json != null) {
                LogUtil.d(TAG, "ajax callback json : " + json.toString());
                try {
                    ApiResult result = new ApiResult(json);
                    if (result.isSuccess()) {
                        notices = result.getNoticeList();
                        if (notices != null) {
                            // Rows are appended and never removed, so a second response would add
                            // more rows below the existing ones.
                            for (int i = 0; i < notices.size() && i < 2; i++) {
                                addNoticeView(notices.get(i));
                            }
                        }
                    } else {
                        LogUtil.e(TAG, "ajax FAIL message : " + json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "ajax callback json Error : " + e.getMessage());
                }
            } else {
                LogUtil.e(TAG, "ajax callback is null, json : " + json);
            }
        }
    };

    /**
     * 3버튼 네이게이션 바를 숨기고 화면 영역 확장
     */
    private void setImmersiveMode() {
        View decorView = getWindow().getDecorView();
        int uiOption = getWindow().getDecorView().getSystemUiVisibility();
        // Each flag is added only from the API level that defines it, building on whatever
        // visibility flags the decor view already has.
        if (Build.VERSION.SDK_INT >= 14) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOption);
        // SHOW_WHEN_LOCKED and DISMISS_KEYGUARD let this window appear above the system keyguard;
        // FLAG_FULLSCREEN is cleared while FORCE_NOT_FULLSCREEN is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 상단 공지사항 영역에 뷰 추가
     *
     * @param notice
     */
    private void addNoticeView(final Notice notice) {
        // Inflated with a null parent, so the row is attached only by the addView call at the end.
        View v = getLayoutInflater().inflate(R.layout.item_lockscreen_notice, null);

        TextView tvType = (TextView) v.findViewById(R.id.tv_type);
        String typeTitle = notice.getTypeTitle();
        if (typeTitle != null) {
            tvType.setText(typeTitle);
        } else {
            tvType.setVisibility(View.GONE);
        }

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText(notice.getTitle());

        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the community detail URL with the notice idx, e.g. idx 42 gives "<detail
                // url>?idx=42"; the URL is dropped later if no valid token exists.
                String url = String.format("%s?idx=%s", APIUtil.getURL(APIUtil.URL_COMMUNITY_DETAIL), notice.getIdx());
                openMainWithUrl(url);
            }
        });

        ((LinearLayout) noticeLayout).addView(v);
    }

    /**
     * 메인 액티비티 실행, 로그인 상태이면 해당 url을 함께 전달
     *
     * @param url
     */
    private void openMainWithUrl(String url) {
        // NEW_TASK with CLEAR_TOP brings MainActivity up and clears activities above it; finish()
        // then removes the lock screen so it does not stay behind the app.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null url, or no valid cached token, opens the main screen with no extra.
        if (url != null && AccessToken.createFromCache(this).hasValidAccessToken()) {
            intent.putExtra(Constants.EXTRA_URL, url);
        }
        startActivity(intent);
        finish();
    }

    /**
     * 배경 이미지 적용
     */
    private void applyTheme() {
        int themeCode = PrefManager.getScreenLockThemeCode(this);
        // The saved code is used directly as an index into the enum values, so it must lie between
        // 0 and the number of themes minus one or this line throws.
        SettingsLockActivity.Theme theme = SettingsLockActivity.Theme.values()[themeCode];
        LogUtil.d(TAG, "initTheme(), theme name : " + theme.getName());

        findViewById(R.id.bg_container).setBackgroundResource(theme.getBgResource());

        // Only the SPACE theme shows the extra bottom background layer.
        if (theme == SettingsLockActivity.Theme.SPACE) {
            findViewById(R.id.bg_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bg_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * 레이아웃 초기화
     */
    private void initLayout() {
        BabyInfo babyInfo = PrefManager.getBabyInfo(this);
        LogUtil.e(TAG, "initLayout, babyInfo : " + babyInfo);

        findViewById(R.id.week_container).setOnClickListener(clickListener);
        TextView tvDday = (TextView) findViewById(R.id.tv_dday);
        application.setMontserratHairlineToView(tvDday);

        dateText = (TextView) findViewById(R.id.tv_date);

        TextView tvBabyLetter = (TextView) findViewById(R.id.tv_baby_letter);

        String textBtnBabyLetter = getString(R.string.text_lock_babyletter);

        // 이름이 6자 이상이면 줄바꿈 처리
        if (babyInfo != null) {
            String babyName = babyInfo.getName();
            SpannableStringBuilder babyLetterTitle = new SpannableStringBuilder();

            // The name is white at full size; the button text appended after it is translucent
            // white at 0.8 relative size.
            SpannableString babyNameText = new SpannableString(babyName);
            babyNameText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, babyNameText.length(), 0);
            babyLetterTitle.append(babyNameText);

            if (babyName.length() >= 6) {
                textBtnBabyLetter = "\n" + textBtnBabyLetter;
                findViewById(R.id.btn_baby_letter).setBackgroundResource(R.drawable.scr_btn_letter2);
            } else {
                // Shorter names keep the button text on the same line with a single space
                // separator and the default background.
                textBtnBabyLetter = " " + textBtnBabyLetter;
            }

            SpannableString buttonText = new SpannableString(textBtnBabyLetter);
            buttonText.setSpan(new ForegroundColorSpan(0xB2FFFFFF), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonText.setSpan(new RelativeSizeSpan(0.8f), 0, buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            babyLetterTitle.append(buttonText);
            tvBabyLetter.setText(babyLetterTitle, TextView.BufferType.SPANNABLE);
        } else {
            // Without baby info the button shows only the plain resource text, with no name or
            // spans.
            tvBabyLetter.setText(textBtnBabyLetter);
        }

        TextView tvYearMonth = (TextView) findViewById(R.id.tv_info_month);
        TextView tvYearWeek = (TextView) findViewById(R.id.tv_info_week);
        if (babyInfo != null) {
            // D-day
            Date dateBirthDay = DateUtil.getDateFromString(babyInfo.getBirthday());
            Date dateToday = DateUtil.getDateTimeClear(new Date());
            // Whole days from today (time cleared to midnight) until the stored birthday,
            // truncated by integer division; positive means the date is still ahead.
            int dayDiff = (int) ((dateBirthDay.getTime() - dateToday.getTime()) / (1000L * 60 * 60 * 24));

            // 기간 정보
            LogUtil.d(TAG, "========== dayDiff : " + dayDiff);
            // Example: birthday 10 days ahead gives dayDiff 10 and dayCount 270, then month
            // ceil(270/28.0) = 10, week 38 and day 270 − 266 = 4.
            dayCount = 280 - dayDiff;
            LogUtil.d(TAG, "========== dayCount : " + dayCount);
            int month = (int) Math.ceil(dayCount / 28.0);
            int week = dayCount / 7;
            int day = dayCount - 7 * week;

            // dayDiff 10 shows "D-10", 0 shows "D-day", and −3 (three days past) shows "4 Day",
            // counting the birthday itself as day 1.
            tvDday.setText((dayDiff > 0) ? String.format("D-%d", dayDiff) : (dayDiff == 0) ? "D-day" : String.format("%d Day", -dayDiff + 1));
            tvYearMonth.setText(String.format("%d개월 | %d일째", month, dayCount));
            tvYearWeek.setText(String.format("%d주+%d일", week, day));
            findViewById(R.id.week_container).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the container's space in the layout when there is
            // no baby info.
            findViewById(R.id.week_container).setVisibility(View.INVISIBLE);
        }
        application.setMontserratUltraLightToView(dateText, tvYearMonth, tvYearWeek);

        ImageButton ibSettings = (ImageButton) findViewById(R.id.ib_settings);
        ibSettings.setOnTouchListener(touchListener);
        ibSettings.setOnClickListener(clickListener);

        ImageButton ibMenuVideo = (ImageButton) findViewById(R.id.ib_menu_video);
        ibMenuVideo.setOnTouchListener(touchListener);
        ibMenuVideo.setOnClickListener(clickListener);

        ImageButton ibMenuMusic = (ImageButton) findViewById(R.id.ib_menu_music);
        ibMenuMusic.setOnTouchListener(touchListener);
        ibMenuMusic.setOnClickListener(clickListener);

        ImageButton ibMenuRecorder = (ImageButton) findViewById(R.id.ib_menu_recorder);
        ibMenuRecorder.setOnTouchListener(touchListener);
        ibMenuRecorder.setOnClickListener(clickListener);

        ImageButton ibMenuCommunity = (ImageButton) findViewById(R.id.ib_menu_commu);
        ibMenuCommunity.setOnTouchListener(touchListener);
        ibMenuCommunity.setOnClickListener(clickListener);

        // The prev and next buttons only get the press dimming here; no click listener is set on
        // them in this class.
        findViewById(R.id.ib_prev).setOnTouchListener(touchListener);
        findViewById(R.id.ib_next).setOnTouchListener(touchListener);

        findViewById(R.id.btn_baby_letter).setOnClickListener(clickListener);

        // 음악, 녹음 컨테이너
        musicPlayer = (LockMusicPlayer) findViewById(R.id.player_layout);
        // The player starts hidden; the music and recorder actions reveal it in their own modes.
        musicPlayer.setVisibility(View.INVISIBLE);

        // 노티스 컨테이너
        noticeLayout = findViewById(R.id.notice_layout);
        noticeLayout.setVisibility(View.VISIBLE);

        // 잠금해제 컨트롤러
        UnlockView unlockView = (UnlockView) findViewById(R.id.horizontal_unlock);
        unlockView.setOnUnlockListener(unlockListener);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the lock screen disappear with no transition
        // wherever finish() is called.
        overridePendingTransition(0, 0);
    }

    private void openMainActivity() {
        openMainWithUrl(null);
    }

    private void showRecorder() {
        LogUtil.d(TAG, "onClickMenuRecorder");
        if (AccessToken.createFromCache(LockScreenActivity.this).hasValidAccessToken()) {

            // With a valid token, saved baby recordings open the player in recording mode; with
            // none the user is sent to write a baby letter instead.
            int countBabyRecord = DBHelper.getInstance(LockScreenActivity.this).getBabyRecordTotalCount();
            if (countBabyRecord > 0) {
                musicPlayer.showPlayerBabyRecord();
            } else {
                openBabyLetter();
            }

        } else {
            openMainActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);

        application = (MoabebeApplication) getApplication();

        // Created before requestNotices, which clears it, and before the callback replaces it with
        // the server list.
        notices = new ArrayList<>();

        applyTheme();
        // Runs after applyTheme and before requestNotices because it sets noticeLayout and
        // dateText, which the notice callback and updateDate use.
        initLayout();


        LogUtil.e(TAG, "onCreate");
        requestNotices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 새 태스크로 메인 액티비티 실행
     */
    private void openMainActivityNewTask() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void openBabyLetter() {
        BabyInfo babyInfo = PrefManager.getBabyInfo(LockScreenActivity.this);
        // Without stored baby info the user is sent to the baby info setup page in the main
        // screen.
        if (babyInfo == null) {
            openMainWithUrl(APIUtil.getURL(APIUtil.URL_BABY_INFO_SET));
            finish();
        } else {
            Intent intent = new Intent(LockScreenActivity.this, BabyLetterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so back cannot dismiss the lock screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e(TAG, "onResume");
        // Done on every resume rather than once, since the system can clear the hide-navigation
        // and fullscreen visibility flags while the activity is away.
        setImmersiveMode();
        updateDate();
    }

    /**
     * update date
     */
    private void updateDate() {
        // Refreshed on each resume so a screen kept in memory does not show a stale date.
        dateText.setText(DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATE_TYPE_2, new Date()));
    }

    /**
     * 공지사항 리스트 받아오기
     */
    private void requestNotices() {
        notices.clear();

        String url = APIUtil.getURL(APIUtil.URL_SCREENLOCK_NOTICE);

        String version = CommonUtil.getAppVersion(this);
        Map<String, String> params = new HashMap<>();
        params.put(APICode.Key.OS_TYPE, APICode.Value.OS_ANDROID);
        params.put(APICode.Key.APP_VER, version);
        // Sends the OS type and app version as parameters; the JSON response is handled by
        // noticeCallback, which fills the notice container.
        mAq.ajax(url, params, JSONObject.class, noticeCallback);
    }
}
