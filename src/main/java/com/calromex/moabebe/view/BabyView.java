/*
 * Shows a baby picture with a speech bubble in a layout inflated from XML. onFinishInflate reads
 * the saved baby info and builds the bubble lines from a common array plus a per-week array. It
 * also collects the drawable ids for the week's pictures and places the bubble above the picture
 * once sizes are known. On each attach to a window, and on each tap of the picture or its empty
 * placeholder, refreshBaby picks a random picture. It also shows either a random line or a fixed
 * message, depending on a cached access token and the baby info. The handler hides a random line
 * three seconds after it appears.
 */
package com.calromex.moabebe.view;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calromex.moabebe.R;
import com.calromex.moabebe.activity.SettingsLockActivity;
import com.calromex.moabebe.authorization.AccessToken;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.util.CommonUtil;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class BabyView extends RelativeLayout {
	private static final String TAG = "BabyView";

	private Context context;

	private BabyInfo babyInfo;
	private ImageView babyBackground;
	private ImageButton babyButton;
	private TextView speechView;

	private Animation scaleBounceAnimation;
	private Animation fadeOutAnimation;

	/**
	 * Message code the handler treats as hide the bubble; refreshBaby removes pending ones before
	 * posting, so only the latest timer is live.
	 */
	private final int speechHideWhat = 1000;
	/**
	 * Delay in milliseconds before a random line is hidden.
	 */
	private final int speechHideDelay = 3000;

	private Random random;
	/**
	 * 아기 말풍선 대사들
	 */
	private List<String> speechList = new ArrayList<String>();
	/**
	 * 아기 사진들
	 */
	private List<Integer> imageList = new ArrayList<Integer>();
	/**
	 * 아기 주차별 이미지 개수 배열
	 */
	int[] weekImageCounts;

	/**
	 * The fade-out starts and the bubble turns invisible in the same step; returning false lets
	 * the Handler's own handleMessage run too.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == speechHideWhat) {
				LogUtil.d(TAG, "handleMessage MSG_WHAT_SPEECH_HIDE - speech gone");
				speechView.startAnimation(fadeOutAnimation);
				speechView.setVisibility(View.INVISIBLE);
			}
			return false;
		}
	});

	public BabyView(Context context) {
		this(context, null);
	}

	public BabyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		random = new Random();
		scaleBounceAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_bounce);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
	}

	/**
	 * Gives 0 to bound-1; bound must be positive, because Random.nextInt throws
	 * IllegalArgumentException for zero or less.
	 */
	private int randomIndex(int bound) {
		return randomOffset(bound,0);
	}
	
	/**
	 * Week is padded to two digits, e.g. week 7, sequence 1 gives baby_07_1, or baby_07_1_winter
	 * under the WINTER theme; only sequence 1 has a winter variant. The saved theme code indexes
	 * Theme.values(), so it must be a valid ordinal.
	 */
	private String getImageResourceName(int week, int sequence) {
		int themeCode = PrefManager.getScreenLockThemeCode(context);
		SettingsLockActivity.Theme currentTheme = SettingsLockActivity.Theme.values()[themeCode];
		String resName = "baby_%02d_%d";
		if (currentTheme == SettingsLockActivity.Theme.WINTER && sequence == 1) {
			resName = "baby_%02d_%d_winter";
		}

		return String.format(resName, week, sequence);
	}

	/**
	 * Each call draws the picture and the line independently at random, so either one can repeat
	 * from the previous call.
	 */
	private void refreshBaby() {
		// SET BABY IMAGE
		if (imageList.size() == 0) {
			// With no picture ids the button is hidden and the empty placeholder, which shares the
			// same click listener, takes its place.
			babyButton.setVisibility(View.GONE);
			findViewById(R.id.ib_baby_empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ib_baby_empty).setVisibility(View.GONE);
			babyButton.setVisibility(View.VISIBLE);
			int imageIndex = randomIndex(imageList.size());
			babyButton.setImageResource(imageList.get(imageIndex));
		}

		// SET BABY SPEECH BUBBLE
		if (AccessToken.createFromCache(context).hasValidAccessToken()) {
			// Login
			if(babyInfo != null) {
				int speechIndex = randomIndex(speechList.size());
				speechView.setText(speechList.get(speechIndex));
				speechView.startAnimation(scaleBounceAnimation);
				speechView.setVisibility(View.VISIBLE);
				// Removing any pending hide first restarts the three-second timer, so a quick
				// second tap does not hide the new line early.
				handler.removeMessages(speechHideWhat);
				handler.sendMessageDelayed(handler.obtainMessage(speechHideWhat),speechHideDelay);
			} else {
				// No Baby Message
				speechView.setText(getResources().getString(R.string.text_lock_state_nobaby));
				// Unlike a random line, this message gets no hide timer.
				speechView.setVisibility(View.VISIBLE);
			}
		} else {
			// LogOut Message
			speechView.setText(getResources().getString(R.string.text_lock_state_logout));
			speechView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns offset to offset+bound-1, e.g. bound 5 and offset 0 give 0 to 4.
	 */
	private int randomOffset(int bound, int offset) {
		return random.nextInt(bound) + offset;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LogUtil.d(TAG, "onAttachedToWindow");
		refreshBaby();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LogUtil.d(TAG, "onDetachedFromWindow");
	}

	/**
	 * Shared by the picture button and the empty placeholder: sends an analytics event, then
	 * rerolls the picture and line.
	 */
	final OnClickListener babyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GAManager.sendEvent((Application)context.getApplicationContext(), R.string.ga_category_screenlock, R.string.ga_action_main, R.string.ga_label_1_baby_touch);
			refreshBaby();
		}
	};

	/**
	 * Child views exist only after inflation, so lookups and list building happen here;
	 * refreshBaby reads the fields set here and needs them first.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Stays 0 when no baby info is saved, which later selects the week-40 pictures.
		int babyWeek = 0;

		babyInfo = PrefManager.getBabyInfo(context);
		if(babyInfo != null) {
			babyWeek = babyInfo.getWeek();
		}

		LogUtil.e(TAG, "onFinishInflate(), babyWeek : " + babyWeek);

		babyBackground = (ImageView)findViewById(R.id.iv_baby_bg);
		babyButton = (ImageButton)findViewById(R.id.ib_baby);
		babyButton.setOnClickListener(babyClickListener);
		findViewById(R.id.ib_baby_empty).setOnClickListener(babyClickListener);
		findViewById(R.id.ib_baby_empty).setVisibility(View.GONE);
		speechView = (TextView)findViewById(R.id.tv_baby_speech);
		speechView.setVisibility(View.INVISIBLE);

		// A new list replaces the field. Week lines are added only for weeks 1 to 40, found by
		// name, e.g. week 12 reads baby_week_bubble_12.
		speechList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.baby_common_bubble)));
		if(babyWeek > 0 && babyWeek <= 40) {
			String bubbleResName = String.format("baby_week_bubble_%d", babyWeek);
			String[] weekBubbles = getResources().getStringArray(CommonUtil.getArrayResourceId(context, bubbleResName));
			speechList.addAll(Arrays.asList(weekBubbles));
		}
		LogUtil.d(TAG, "total baby speech count : " + speechList.size());

		// LOAD BABY IMAGES
		weekImageCounts = getResources().getIntArray(R.array.baby_week_image_count);
		int imageCount = -1;
		// The counts array is indexed from zero, so week w reads index w-1, e.g. week 1 reads
		// index 0 and week 40 reads index 39.
		if(babyWeek <= 0 || babyWeek > 40) {
			// out-of-range weeks fall back to week 40
			babyWeek = 40;
			imageCount = weekImageCounts[40-1];
		} else {
			imageCount = weekImageCounts[babyWeek - 1];
		}
		LogUtil.d(TAG, "current baby image count : " + imageCount);
		// Sequences run from 1 to the count, e.g. a count of 3 for week 20 loads baby_20_1,
		// baby_20_2 and baby_20_3.
		for (int n = 1; n <= imageCount; n++) {
			String resImgName = getImageResourceName(babyWeek, n);
			LogUtil.d(TAG, "load drawable resImgName : " + resImgName);
			imageList.add(CommonUtil.getDrawableResourceId(context, resImgName));
		}
		LogUtil.d(TAG, "baby week[" + babyWeek + "] mBabyImageList size : " + imageList.size());

		// Copied to a final local so the posted Runnable can read it.
		final int currentWeek = babyWeek;
		// Posting defers the margin until after layout, when the button height is known; e.g. a
		// 400-pixel button gives a 300-pixel bottom margin up to week 35, and 420 from week 36.
		babyButton.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams layoutParams = (LayoutParams)speechView.getLayoutParams();
				int babyHeight = babyButton.getHeight();
				if(currentWeek <= 35) {
					layoutParams.bottomMargin = (int)(babyHeight * 0.75);
				} else {
					layoutParams.bottomMargin = (int)(babyHeight * 1.05);
				}
				speechView.setLayoutParams(layoutParams);
			}
		});

		// For week 1 a second post sets the margin from the background's height instead, so
		// whichever of the two posts runs last decides the margin.
		if (babyWeek == 1) {
			babyBackground.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParams = (LayoutParams)speechView.getLayoutParams();
					layoutParams.bottomMargin = (int)(babyBackground.getHeight() * 0.75);
					speechView.setLayoutParams(layoutParams);
				}
			});
		}
	}

	/**
	 * Only logs focus changes; nothing is paused or resumed here.
	 */
	@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			LogUtil.d(TAG, "onWindowFocusChanged - hasWindowFocus is TRUE, onResume called");
		} else {
			LogUtil.e(TAG, "onWindowFocusChanged - hasWindowFocus is FALSE, onPause called");
		}
	}
}
