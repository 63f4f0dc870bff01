/*
 * Implements a slide-to-unlock control: a touch listener on the indicator drags the navigator
 * sideways and snaps it onto the home or unlock image once the touch crosses that image's
 * midpoint, marking the image selected. On release, each selected image is reported to the
 * listener, then clearView clears the selection and animates the navigator back to its recorded
 * start.
 */
package com.calromex.moabebe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calromex.moabebe.R;
import com.calromex.moabebe.listener.UnlockListener;
import com.calromex.moabebe.util.LogUtil;

public class UnlockView extends RelativeLayout{

	private static final String TAG = "UnlockView";
	
	Context context;
	LayoutInflater inflater;
	UnlockListener listener;
	
	View contentView;
	View indicatorView;
	View navigatorView;
	View shadowNavigatorView;
	ImageView homeImage;
	ImageView unlockImage;
	
	float slideOffset;
	float navigatorStartX;
	
	public UnlockView(Context context) {
		this(context, null);
		LogUtil.d(TAG, "UnlockView(Context)");
	}

	public UnlockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_unlock, null);
		
		addView(contentView);
		
		indicatorView = findViewById(R.id.view_indicator);
		indicatorView.bringToFront();
		
		// The fields used here are assigned further down the constructor, which works because
		// touches are handled only after it returns.
		indicatorView.setOnTouchListener(new OnTouchListener() {
			private int activePointerId = -1;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int eventIndex = event.getActionIndex();
				int eventId = event.getPointerId(eventIndex);
				
				// getAction is not masked, so secondary-pointer actions match no case and fall
				// through to return false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					activePointerId = eventId;
					return true;

				case MotionEvent.ACTION_CANCEL:
					activePointerId = -1;
					clearView();
					return true;
				case MotionEvent.ACTION_UP:						
					if((homeImage.isSelected() || unlockImage.isSelected()) && listener != null){
						if(homeImage.isSelected())
							listener.onSelectHome();
						if(unlockImage.isSelected())
							listener.onSelectUnlock();
					}
					
					activePointerId = -1;
					clearView();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Only the pointer that began the drag moves the navigator.
					if(activePointerId == eventId){
						homeImage.setSelected(false);
						unlockImage.setSelected(false);
						navigatorView.setSelected(true);
						
						// both snap checks use the raw touch position, not the snapped one
						float touchX = event.getRawX() - navigatorView.getWidth()/2;
						float endX = touchX;
						
						// Example: home at x=0 with width 100 and a navigator of width 60 snaps
						// when touchX <= 50, giving endX = 0 + (100 - 60)/2 = 20, centered on the
						// image.
						if(touchX <= homeImage.getX() + homeImage.getWidth()/2){
							endX = homeImage.getX() + (homeImage.getWidth() - navigatorView.getWidth())/2;
							homeImage.setVisibility(View.VISIBLE);
							homeImage.setSelected(true);
						}
						// This check uses the navigator's right edge; when both checks pass,
						// unlock wins because it runs second.
						if(touchX + navigatorView.getWidth() >= unlockImage.getX() + unlockImage.getWidth()/2){
							endX = unlockImage.getX() + (unlockImage.getWidth() - navigatorView.getWidth())/2;
							unlockImage.setVisibility(View.VISIBLE);
							unlockImage.setSelected(true);
						}
						
						// Duration 0 makes the navigator follow the finger instantly while keeping
						// its y.
						navigatorView.animate().x(endX).y(navigatorView.getY()).setDuration(0).start();
					}
					return true;
				}
				
				return false;
			}
		});
		
		navigatorView = findViewById(R.id.img_navigator);
		shadowNavigatorView = findViewById(R.id.shadow_navigator);
		
		homeImage = (ImageView) findViewById(R.id.img_home);
		unlockImage = (ImageView) findViewById(R.id.img_unlock);
		
		// Posting defers the read until after layout, when getX returns the laid-out position.
		navigatorView.post(new Runnable() {
			
			@Override
			public void run() {
				navigatorStartX = navigatorView.getX();
			}
		});
	}

	public final void clearView() {
		homeImage.setVisibility(View.VISIBLE);
		unlockImage.setVisibility(View.VISIBLE);
		homeImage.setSelected(false);
		unlockImage.setSelected(false);
		
		// Zero means the start position is not recorded yet, so the navigator stays where it is.
		if(navigatorStartX != 0){
			navigatorView.setSelected(false);
			navigatorView.animate().x(navigatorStartX).y(navigatorView.getY()).setDuration(200).start();
		}
	}

	public void setOnUnlockListener(UnlockListener listener){
		this.listener = listener;
	}
}
