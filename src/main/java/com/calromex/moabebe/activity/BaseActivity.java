package com.calromex.moabebe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;

/**
 * 공통 기능을 제공하는 기본 Activity
 */
public class BaseActivity extends Activity {

    protected AQuery mAq;

    private Toast toast;

    @Override
    public void onBackPressed() {
        // Back closes the activity directly. BabyRecordActivity overrides this while a recording
        // exists.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mAq is created here, so subclasses must call super.onCreate before using it.
        mAq = new AQuery(this);
    }

    /**
     * 이전 토스트를 취소하고 새 토스트 표시
     *
     * @param id 문자열 리소스 ID
     */
    public void showToast(final int id){
        // Posted to the UI thread so worker threads, such as the recording timer, can call it. The
        // previous toast is cancelled so only the latest one shows.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(toast != null){
                    toast.cancel();
                }

                toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * 이전 토스트를 취소하고 새 토스트 표시
     *
     * @param msg 표시할 메시지
     */
    public void showToast(final String msg){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                if(toast != null){
                    toast.cancel();
                }

                toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }
}
