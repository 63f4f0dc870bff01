/*
 * Lets the user record a voice message by holding a heart button. Pressing starts or resumes
 * capture into one .wav file, and releasing pauses it, for up to 300 seconds in total across all
 * presses. Touch events become handler messages, so recording and view changes run on the main
 * thread. A background timer thread (this class's run) counts elapsed time and posts clock updates
 * back through the same handler. After a pause, the bottom buttons either save the recording
 * (rename dialog, then an AsyncTask that finalizes the file and inserts the model into the
 * database) or delete the file and close. On API 23 and above, audio and storage permissions are
 * checked on creation and requested one group at a time.
 */
package com.calromex.moabebe.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.AudioRecorder;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * 태담태담 녹음 액티비티
 */
public class BabyRecordActivity extends BaseActivity implements View.OnClickListener, Runnable{

    private static final String TAG                 = "BabyRecordActivity";
    /**
     * Handler message codes. For MSG_UPDATE_TIME, arg1 carries minutes and arg2 seconds, which
     * TIME_FORMAT renders as, for example, 1 and 5 → "01:05".
     */
    private static final int    MSG_UPDATE_TIME     = 0;
    private static final int    MSG_START_RECORD    = 1;
    private static final int    MSG_STOP_RECORD     = 2;
    private static final String TIME_FORMAT         = "%02d:%02d";

    /**
     * Request codes that onRequestPermissionsResult switches on to tell the audio request from the
     * storage request.
     */
    final private int REQUEST_CODE_RECORD_AUDIO     = 1000;
    final private int REQUEST_CODE_STORAGE          = 1001;

    // 타이머 간격(ms)
    final private int   TIMER_INTERVAL_MS       = 100;
    // 최대 녹음 가능 시간(sec)
    final private int   MAX_RECORD_SECONDS      = 300;
    // 태담 녹음 파일 확장자
    final private String FILE_EXTENSION         = ".wav";

    // 녹음 시간 TextView
    private TextView timeText;

    /**
     * Rotation played on the step-2 background while recording; cleared from that view whenever
     * recording pauses.
     */
    private Animation rotateAnimation;
    /**
     * Shared by the idle bobbing animation: ended when capture starts and restarted on every
     * pause.
     */
    private AnimatorSet animatorSet;
    /**
     * The current timer thread running this class's run(); replaced on each start and interrupted
     * by stopTimer.
     */
    private Thread timerThread;
    /**
     * Set only when the 300-second cap is hit. From then on, a new press shows a notice instead of
     * recording, and the restart hint is not shown.
     */
    private boolean recordFinished = false;
    /**
     * Loop condition of run(); stopTimer clears it so the timer thread exits at its next check.
     */
    private boolean timerRunning = true;
    /**
     * Written by the timer thread. elapsedMs is not reset when recording resumes, so it sums every
     * hold segment and the cap applies to the whole file.
     */
    private int minutes = 0, seconds = 0, elapsedMs = 0;

    /**
     * Holds the title, file name, directory and registration date of the current recording; filled
     * on the first start and inserted into the database on save.
     */
    private BabyRecordModel recordModel = null;

    private AlertDialog guideDialog;
    /**
     * Rows for the info popup. In each row, index 0 is a title (hidden), index 1 the body text,
     * and any later entries are appended on new lines.
     */
    private final String[][] guideItems = {
            {
                    "",
                    "태담은 최대 5분까지 녹음할 수 있어요.\n" +
                    "임신기간 내내 행복한 태담이 이어지도록 300개 태담을 저장할 수 있게 만들었어요.\n" +
                    "뱃속의 아기와 엄마, 아빠의 마음이 이어지는\n" +
                    "따뜻한 시간 되었으면 좋겠습니다.\n" +
                    "베이비 레터는 현재 휴대폰 기기에 저장됩니다. 휴대폰 기기를 변경하거나, 앱을 삭제 할 경우 녹음된 파일이 삭제 될 수 있음을 안내 드립니다."
            }
    };

    /**
     * Non-null from the first recording start until discard or destroy. While it is set, a back
     * press asks for confirmation and later presses resume the same file instead of creating a new
     * one.
     */
    private AudioRecorder recorder = null;
    private FileManager fileManager = null;

    /**
     * Created during construction on the main thread, so messages from the touch listener and from
     * the timer thread are all handled on the UI thread, where views may be changed.
     */
    private Handler handler = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg){
            switch(msg.what){
                case MSG_UPDATE_TIME:
                    timeText.setText(String.format(TIME_FORMAT, msg.arg1, msg.arg2));
                    break;
                case MSG_START_RECORD:
                    // Capture and the UI switch to recording mode happen in the same message, so
                    // the screen never shows recording while nothing is captured.
                    startRecording();
                    setRecordingState(true);
                    break;

                case MSG_STOP_RECORD:
                    pauseRecording();
                    setRecordingState(false);
                    break;
            }
            return false;
        }
    });

    /**
     * Moves the view 30 pixels down and back each second, forever, as an idle cue.
     */
    private void startPulseAnimation(View targetView){
        ObjectAnimator pulse = ObjectAnimator.ofFloat(targetView, "translationY", 30);
        pulse.setDuration(1000);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);

        animatorSet.playTogether(pulse);
        animatorSet.setStartDelay(0);
        animatorSet.start();
    }

    /**
     * UI 상태 변경
     *
     * @param isRecording 녹음 중 여부
     */
    private void setRecordingState(boolean isRecording){
        if(isRecording){
            // Stops the idle bobbing so the button stays still during capture.
            animatorSet.end();
            mAq.id(R.id.iv_step_1_bg).gone();
            mAq.id(R.id.iv_step_3_bg).gone();
            mAq.id(R.id.tv_guide).gone();
            mAq.id(R.id.layout_bottom_btn).gone();
            mAq.id(R.id.tv_time).textColor(getResources().getColor(R.color.text_black)).visible();
            mAq.id(R.id.iv_step_2_bg).animate(rotateAnimation).visible();

            mAq.id(R.id.ib_record).background(R.drawable.letter_tdtd_heart2);
        } else{
            // Removes the rotation before hiding the view so the animation does not stay attached
            // to it.
            findViewById(R.id.iv_step_2_bg).setAnimation(null);
            mAq.id(R.id.iv_step_2_bg).gone();
            mAq.id(R.id.tv_time).textColor(getResources().getColor(R.color.letter_time_text));

            // When the cap ended recording, the restart hint is not shown, since further recording
            // is refused.
            if(recordFinished == false){
                mAq.id(R.id.tv_guide).text(getResources().getString(R.string.msg_letter_tdtd_restart)).visible();
            }
            mAq.id(R.id.iv_step_3_bg).visible();
            mAq.id(R.id.layout_bottom_btn).visible();
            mAq.id(R.id.ib_record).background(R.drawable.letter_tdtd_heart1);
            animatorSet.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_babyrecord);

        GAManager.sendActivity(getApplication(), getString(R.string.ga_activity_baby_record));

        timeText = (TextView)findViewById(R.id.tv_time);

        // Renders the rotating step-2 image with a software layer, on API level 19 only.
        if(Build.VERSION.SDK_INT == 19){
            findViewById(R.id.iv_step_2_bg).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animatorSet = new AnimatorSet();

        fileManager = new FileManager();
        recordModel = new BabyRecordModel();
        initViews();

        // 권한 체크
        LogUtil.d(TAG, "onCreate, permissionResult : " + checkPermissions());

        // AQuery binds the click to a method found by name, so onClickInfo must keep its name and
        // public View signature.
        mAq.id(R.id.ib_info).clicked(this, "onClickInfo");
    }

    /**
     * M(API 23) 이상에서만 권한 요청
     */
    private void requestPermissionsCompat(String[] permissions, int requestCode){
        if(Build.VERSION.SDK_INT >= 23){
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * 녹음 및 저장소 권한 확인, 필요 시 요청
     *
     * @return 권한이 모두 준비되었으면 true
     */
    private boolean checkPermissions(){
        // Below API 23 nothing is checked or requested, and the method returns true.
        if(Build.VERSION.SDK_INT >= 23){
            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                permissionGranted[0] = true;
            }

            // Storage counts as granted if either the read or the write permission is held.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                permissionGranted[1] = true;
            }

            // Each group is asked at most once, because the result callback sets
            // permissionRequested. The first ask shows the rationale dialog, whose OK button calls
            // back here; by then permissionDialogAllowed is false, so the system request goes out.
            // Audio comes before storage, and returning false after one request keeps two requests
            // from being in flight at once.
            if(!permissionGranted[0] && (!permissionRequested[0])){
                if(permissionDialogAllowed){
                    showPermissionRationale();
                } else{
                    requestPermissionsCompat(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
                }

                return false;
            }

            // Reached only once audio is granted or already answered. Because the rationale has
            // usually been shown by then, storage normally goes straight to the system request.
            if(!permissionGranted[1] && (!permissionRequested[1])){
                if(permissionDialogAllowed){
                    showPermissionRationale();
                } else{
                    requestPermissionsCompat(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * True until the rationale dialog has been shown once.
     */
    boolean permissionDialogAllowed = true;

    private void showPermissionRationale(){
        DialogUtil.showOkDialog(this, R.string.msg_require_permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPermissions();
            }
        });
        // Cleared before OK can be pressed, so the re-check from the dialog goes to the system
        // request instead of reopening this dialog.
        permissionDialogAllowed = false;
    }

    /**
     * 음악 재생 중지
     */
    private void stopMusicService(){
        // Sends a stop action to the music service so playback is halted before each capture
        // segment begins.
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(MusicService.ACTION_STOP);
        startService(intent);
    }

    /**
     * 녹음 시작
     */
    private void startRecording(){
        stopMusicService();
        // Ends any earlier timer thread first, so only one thread ever adds to elapsedMs.
        stopTimer();

        Date date = null;
        String fileName = "";
        String regDate = "";
        // Only the first press sets up the file: its name and registration date come from one Date
        // in two formats. Later presses reuse the prepared recorder and just resume it.
        if(recorder == null){
            date = new Date();
            fileName = DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATETIME_TYPE_1, date);
            regDate = DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATETIME_TYPE_2, date);
            File destDir = FileManager.getInstance().getLetterDirPath(this);

            recordModel.setTitle(getResources().getString(R.string.text_tdtd_title_default));
            recordModel.setFileName(fileName + FILE_EXTENSION);
            recordModel.setFilePath(destDir.getAbsolutePath());
            recordModel.setRegDate(regDate);

            LogUtil.e(TAG, "file.getPath : " + destDir.getPath());

            recorder = AudioRecorder.getInstance();
            // The output path joins directory and file name with "/"; discardRecording builds the
            // same path to delete the file.
            recorder.setOutputFile(recordModel.getFilePath() + "/" + recordModel.getFileName());
            recorder.getMaxAmplitude();
            recorder.prepare();
        }
        recorder.start();

        // The flag must be true before the new thread starts, or its loop would exit at once.
        timerRunning = true;
        timerThread = new Thread(null, this, "TimeUpdateThread");
        timerThread.start();
    }

    private void stopTimer(){
        timerRunning = false;
        if(timerThread != null){
            // Interrupting wakes the thread from sleep. The InterruptedException is swallowed in
            // run, and the cleared flag then ends the loop.
            timerThread.interrupt();
        }
    }

    /**
     * 녹음 일시 중지
     */
    private void pauseRecording(){
        if(recorder != null){
            // Only pauses; the recorder and file are kept, so the next press continues the same
            // recording.
            recorder.pause();
        }
        stopTimer();
    }

    /**
     * 녹음 저장
     */
    private void saveRecording(){
        // Does nothing when no recorder has been created.
        if(recorder != null){
            recorder.save();
        }
    }

    /**
     * 녹음 중지 후 녹음 파일 삭제
     */
    private void discardRecording(){
        // Expects a recorder to exist. An active capture is stopped before release, and clearing
        // the field lets a later back press leave without asking.
        if(recorder.getState() == AudioRecorder.State.RECORDING){
            recorder.stop();
        }
        recorder.release();
        recorder = null;

        File file = new File(recordModel.getFilePath() + "/" + recordModel.getFileName());
        if(file.isFile() && file.exists()){
            file.delete();
        }
    }

    /**
     * 녹음 중지 후 종료 다이얼로그 표시
     */
    private void showBackConfirmDialog(){
        DialogUtil.showConfirmDialog(this, R.string.msg_letter_tdtd_back_title, R.string.msg_letter_tdtd_back_content, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discardRecording();
                finish();
            }
        });
    }

    /**
     * 파일 제목 변경
     */
    private void showRenameDialog(){
        AlertDialog.Builder renameDialog = new AlertDialog.Builder(this);
        renameDialog.setTitle(R.string.text_tdtd_rename_title);

        final EditText input = new EditText(this);
        input.setSingleLine();

        // The current title is shown as a hint. Leaving the field empty keeps that title, because
        // the RecordSaveTask constructor ignores an empty string.
        input.setHint(recordModel.getTitle());

        int paddingWidth = 50;
        int paddingHeight = 40;
        input.setPadding(paddingWidth, paddingHeight, paddingWidth, paddingHeight);

        renameDialog.setView(input);

        renameDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // GA 전송
                GAManager.sendEvent(getApplication(),
                        R.string.ga_category_main,
                        R.string.ga_action_baby_letter,
                        R.string.ga_label_1_save_recording);

                String title = input.getText().toString();
                // The title reaches the task's constructor, which applies it on the UI thread
                // before any background work starts.
                new RecordSaveTask(title).execute();
            }
        });

        renameDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        AlertDialog alertDialog = renameDialog.create();
        // Back and outside taps are ignored; only Save or Cancel close it, and Cancel leaves the
        // recording untouched for another try.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 화면 UI 초기화
     */
    private void initViews(){
        mAq.id(R.id.tv_title).text(getResources().getString(R.string.title_baby_record));
        mAq.id(R.id.tv_time).gone();

        mAq.id(R.id.iv_step_2_bg).gone();
        mAq.id(R.id.iv_step_3_bg).gone();
        // Bound by method name through AQuery, like the other clicked(...) calls here.
        mAq.id(R.id.back_layout).clicked(this, "onBackPressed");

        final View view = findViewById(R.id.ib_record);

        // ACTION_DOWN must return true, or the view would not receive the later UP or CANCEL
        // events that pause recording.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                Message msg;
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        result = true;
                        // 녹음이 끝났으면 녹음 시작 불가
                        if(BabyRecordActivity.this.recordFinished){
                            DialogUtil.showOkDialog(BabyRecordActivity.this, R.string.msg_letter_tdtd_over, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        } else{
                            msg = handler.obtainMessage(MSG_START_RECORD);
                            handler.sendMessage(msg);
                        }
                        break;

                    // A cancelled gesture is treated like lifting the finger, so capture never
                    // continues without a held press.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        result = true;
                        msg = handler.obtainMessage(MSG_STOP_RECORD);
                        handler.sendMessage(msg);
                        break;
                }
                return result;
            }
        });

        // Both buttons route to onClick by name. Their bar stays hidden until the first pause
        // shows it.
        mAq.id(R.id.btn_del).clicked(this, "onClick");
        mAq.id(R.id.btn_save).clicked(this, "onClick");

        mAq.id(R.id.layout_bottom_btn).gone();

        // Starts the idle bobbing of the record button before any recording.
        startPulseAnimation(view);
    }

    /**
     * 녹음 처음부터 다시 시작
     */
    private void resetRecording(){
        recordFinished = false;
        elapsedMs = minutes = seconds = 0;
        timeText.setText(String.format(TIME_FORMAT, 0, 0));
        findViewById(R.id.iv_step_2_bg).setAnimation(null);
        mAq.id(R.id.tv_time).gone();
        mAq.id(R.id.iv_step_2_bg).gone();
        mAq.id(R.id.iv_step_3_bg).gone();
        mAq.id(R.id.layout_bottom_btn).gone();
        mAq.id(R.id.iv_step_1_bg).visible();
        mAq.id(R.id.tv_guide).text(getResources().getString(R.string.msg_letter_tdtd_start)).visible();
        mAq.id(R.id.ib_record).background(R.drawable.letter_tdtd_heart1);

        animatorSet.start();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Leaving the screen pauses capture and the timer, so nothing records while the activity
        // is not in front.
        pauseRecording();
    }

    @Override
    protected void onDestroy(){

        // Frees the recorder when the activity is destroyed and clears the reference.
        if(recorder != null){
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    /**
     * Index 0 is audio and index 1 is storage. permissionGranted reflects the last self-check, and
     * permissionRequested marks that the system dialog for that group has answered.
     */
    boolean permissionGranted[] = {false, false};
    boolean permissionRequested[] = {false, false};

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        LogUtil.e(TAG, "onRequestPermissionsResult, requestCode : " + requestCode + ", permissions : " + Arrays.toString(permissions) + ", grantResults : " + Arrays.toString(grantResults));

        switch(requestCode){
            case REQUEST_CODE_RECORD_AUDIO:
                LogUtil.e(TAG, "onRequestPermissionsResult, REQUEST_CODE_RECORD_AUDIO");
                permissionRequested[0] = true;
                // Trace: audio granted with storage not yet held → checkPermissions now asks for
                // storage. Audio denied with storage not held → storage is still asked, and the
                // denied dialog appears when that result arrives because permissionGranted[0] is
                // still false. Audio denied with storage held → denied dialog at once.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(!permissionGranted[1]){
                        checkPermissions();
                    }
                } else{
                    if(!permissionGranted[1]){
                        checkPermissions();
                    } else{
                        showPermissionDeniedDialog();
                    }
                }
                break;

            case REQUEST_CODE_STORAGE:
                LogUtil.e(TAG, "onRequestPermissionsResult, REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE, grantResults.length : " + grantResults.length);
                permissionRequested[1] = true;

                // A storage grant still ends in the denied dialog when audio is missing, so both
                // permissions are needed to stay on this screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(!permissionGranted[0]){
                        showPermissionDeniedDialog();
                    }
                } else{
                    showPermissionDeniedDialog();
                }
                break;
        }
    }

    /**
     * Pressing OK closes the activity.
     */
    private void showPermissionDeniedDialog(){
        DialogUtil.showOkDialog(this, R.string.msg_require_permission_alert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view){

        switch(view.getId()){
            case R.id.btn_del:
                // The listener runs on confirmation: the file is deleted and the screen closes.
                DialogUtil.showConfirmDialog(this, R.string.text_tdtd_del_title, R.string.text_tdtd_del_content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardRecording();
                        finish();
                    }
                });

                break;
            case R.id.btn_save:
                showRenameDialog();
                break;
        }
    }

    /**
     * Finalizes the audio file and inserts recordModel into the database off the UI thread. On
     * success it opens the letter list and closes this screen; on failure the screen stays with no
     * message.
     */
    public class RecordSaveTask extends AsyncTask<Void, Void, Boolean>{

        public RecordSaveTask(String recordTitle){

            // Keeps the default title when the input is empty or equals the file name; any other
            // text becomes the title.
            if("".equals(recordTitle) == false && recordModel.getFileName().equals(recordTitle) == false){
                recordModel.setTitle(recordTitle);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids){
            // 녹음 저장
            boolean result = false;
            // Any exception from saving or inserting leaves result false.
            try{
                // 녹음 완료
                saveRecording();
                // 디비에 모델 저장
                result = DBHelper.getInstance(BabyRecordActivity.this).insertBabyRecordData(recordModel);
            } catch(Exception e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result){
            if(result){
                Intent goIntent = new Intent(BabyRecordActivity.this, BabyLetterActivity.class);
                // CLEAR_TOP returns to an existing letter list in the task instead of stacking
                // another one, and EXTRA_GA_EXCEPT is passed as true.
                goIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goIntent.putExtra(Constants.EXTRA_GA_EXCEPT, true);
                startActivity(goIntent);
                finish();
            }
        }
    }

    /**
     * Builds the info popup from guideItems each time it opens. guideDialog is kept in a field so
     * the close button's listener can dismiss it.
     */
    public void onClickInfo(View view){
        LayoutInflater moabebeLI = getLayoutInflater();
        View pop_layout = getLayoutInflater().inflate(R.layout.popup_ultra_guide, null);
        pop_layout.findViewById(R.id.iv_pop_img).setVisibility(View.GONE);
        pop_layout.findViewById(R.id.tv_title).setVisibility(View.GONE);
        ((ImageButton)pop_layout.findViewById(R.id.ib_popup_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                guideDialog.dismiss();
            }
        });

        final LinearLayout contentLayout = (LinearLayout)pop_layout.findViewById(R.id.content_container);
        for(int count = 0; count < guideItems.length; count++){
            View guideView = moabebeLI.inflate(R.layout.item_ultra_guide, null);
            TextView title = (TextView)guideView.findViewById(R.id.tv_guide_title);
            TextView content = (TextView)guideView.findViewById(R.id.tv_guide_content);

            // Trace for the single row of two entries: index 0 hides the title view and index 1
            // sets the body text.
            for(int subCount = 0; subCount < guideItems[count].length; subCount++){
                if(subCount == 0){
                    title.setVisibility(View.GONE);
                } else if(subCount == 1){
                    content.setText(guideItems[count][subCount]);
                } else{
                    content.setText(String.format("%s\n%s", content.getText().toString(), guideItems[count][subCount]));
                }
            }

            contentLayout.addView(guideView);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(pop_layout);

        guideDialog = dialogBuilder.create();
        guideDialog.show();
    }

    @Override
    public void onBackPressed(){
        // A non-null recorder means audio may already be written, so leaving asks first. The
        // cancel path discards the file.
        if(recorder != null){
            showBackConfirmDialog();
        } else{
            super.onBackPressed();
        }
    }

    // 녹음 시간 업데이트
    @Override
    public void run(){
        // Each tick adds a fixed 100 ms rather than measuring real time, so the clock counts sleep
        // intervals.
        int interval = TIMER_INTERVAL_MS;
        while(timerRunning){
            try{
                Thread.sleep(interval);
                // Re-checks after waking, so a stop during sleep adds no extra tick.
                if(!timerRunning)
                    break;
                elapsedMs += interval;
                // Splits elapsedMs into minutes and seconds: 65300 ms → 65 s → 1 minute and 65 −
                // 60 = 5 seconds, shown as "01:05".
                seconds = (elapsedMs / 1000);
                minutes = seconds / 60;
                seconds -= minutes * 60;

                Message message = handler.obtainMessage(MSG_UPDATE_TIME);
                message.arg1 = minutes;
                message.arg2 = seconds;
                handler.sendMessage(message);

                // 최대 녹음 가능 시간 도달
                long elapsedSeconds = elapsedMs / 1000;
                // At elapsedMs 300000 the whole seconds reach 300 and the cap fires. The state
                // change is posted to the UI thread, where the views and the recorder are
                // otherwise used.
                if(elapsedSeconds >= MAX_RECORD_SECONDS){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run(){
                            recordFinished = true;
                            // Called on the UI thread, this clears timerRunning, which ends this
                            // loop at its next check.
                            pauseRecording();
                            setRecordingState(false);

                            showToast(R.string.msg_letter_tdtd_over);
                        }
                    });
                }

            } catch(Exception e){
            }
        }
    }
}
