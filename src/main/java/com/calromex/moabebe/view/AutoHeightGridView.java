/*
 * A GridView that measures itself tall enough to show every row, by replacing the parent's height
 * limit with a very large AT_MOST bound before the normal measure pass.
 */
package com.calromex.moabebe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AutoHeightGridView extends GridView {

	public AutoHeightGridView(Context context) {
		super(context);
	}

	public AutoHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // The given height spec is discarded; shifting right by two keeps the size inside the bits
        // MeasureSpec leaves for a size, since its top two bits hold the mode.
        heightMeasureSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >>2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } 
}
