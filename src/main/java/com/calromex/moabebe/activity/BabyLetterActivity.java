/*
 * Lists the saved voice recordings from the database as sliding expandable rows and plays the
 * chosen one through a single shared MediaPlayer, with controls inside the expanded row. Expanding
 * a row sets currentPosition and rebinds leftTimeView, rightTimeView and playSeekBar, which the
 * player callbacks then write into. The play button, prev/next buttons and seek bar all lead to
 * playRecord, resumePlayback or pausePlayback. playRecord prepares asynchronously, and onPrepared
 * starts playback plus a worker thread that posts updateBarTask to the main thread once a second.
 * previousPosition remembers which row was last loaded, so a play press or a seek on that row
 * resumes instead of reloading the file.
 */
package com.calromex.moabebe.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.DateUtil;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.GAManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.MediaUtil;
import com.calromex.moabebe.util.PrefManager;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Besides the player and click callbacks, the activity is itself the Runnable for the ticker
 * thread: run() loops on threadRunning and never touches views directly.
 */
public class BabyLetterActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener, Runnable {
    public static final int REQUEST_CODE_ADD_ITEM = 1000;

    private static final String TAG = "BabyLetterActivity";

    /**
     * onClick refuses to open the recorder once records.size() reaches this count, so the list
     * holds at most 300 items added from here.
     */
    private final int maxItemCount = 300;

    /**
     * Cached child views, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView recordTimeView;
        private TextView titleSecondView;
        private TextView weekView;
        private SeekBar itemSeekBar;
        private ImageView imageView;
        private TextView playtimeLeftView;
        private TextView playtimeRightView;
        private ImageButton playButton;
        private ImageButton prevButton;
        private ImageButton nextButton;
    }

    /**
     * Reads the activity's records field directly rather than holding its own copy, so when
     * loadData swaps in a new list, notifyDataSetChanged is enough to show it; the row position
     * doubles as the item id.
     */
    class RecordAdapter extends BaseAdapter {

        public BabyRecordModel getRecord(int position) {
            return records.get(position);
        }

        public void addRecord(Drawable icon, String text, String url) {
            BabyRecordModel record = new BabyRecordModel();
            record.setTitle(text);
            record.setRegDate(url);
            records.add(record);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every bind resets the seek bar to 0 and the icon to play; a reused
         * row therefore never shows another row's progress or pause state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v != null) {
                holder = (ViewHolder) v.getTag();
            } else {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_expandable_list, parent, false);
                holder = new ViewHolder();

                // 접었을 때 제목
                holder.titleView = (TextView) v.findViewById(R.id.tv_title);
                // 접었을 때 등록일
                holder.dateView = (TextView) v.findViewById(R.id.tv_date);
                // 접었을 때 녹음시간
                holder.recordTimeView = (TextView) v.findViewById(R.id.tv_record_time);
                // 펼쳤을 때 제목
                holder.titleSecondView = (TextView) v.findViewById(R.id.tv_title_second);
                // 아기 개월수
                holder.weekView = (TextView) v.findViewById(R.id.tv_week);
                // 재생 seek
                holder.itemSeekBar = (SeekBar) v.findViewById(R.id.player_seekbar);
                // 재생,정지 버튼
                holder.playButton = (ImageButton) v.findViewById(R.id.ib_play);
                // 이전재생 버튼
                holder.prevButton = (ImageButton) v.findViewById(R.id.ib_prev);
                // 다음재생 버튼
                holder.nextButton = (ImageButton) v.findViewById(R.id.ib_next);

                v.setTag(holder);
            }

            BabyRecordModel record = records.get(position);
            // The duration is read from the audio file on every bind, using the same
            // path/file-name join that playRecord uses.
            String playerTime = MediaUtil.getDurationFromFilePath(record.getFilePath() + "/"
                    + record.getFileName());
            // The right-hand time label is looked up directly here, not through the holder, and
            // shows the file's full length until playback overwrites it.
            TextView tv = (TextView) v.findViewById(R.id.playtime_right);
            tv.setText(playerTime);

            // The stored date string is parsed and re-formatted with the same format; the copy
            // from getDateTimeClear feeds only the age label.
            Date tdtdRegDate = DateUtil.getStringToDateFromFormat(DateUtil.FORMAT_DATETIME_TYPE_2,
                    record.getRegDate()); // 테이블 등록일
            Date renewalTdtdRegDate = DateUtil.getDateTimeClear(tdtdRegDate);
            // With no birth date (no baby info, or a birthday that did not parse) the age label
            // stays empty, so formatWeekLabel is never called with a null birthDate.
            String weekLabel = birthDate == null ? "" : formatWeekLabel(renewalTdtdRegDate);
            String regDate = DateUtil.getDateToStringFromFormat(DateUtil.FORMAT_DATETIME_TYPE_2,
                    tdtdRegDate);

            holder.titleView.setText(record.getTitle());
            holder.titleSecondView.setText(record.getTitle());
            holder.weekView.setText(weekLabel);
            holder.dateView.setText(regDate);
            holder.recordTimeView.setText(playerTime);
            // One shared listener serves every row's seek bar; it always acts on the shared player
            // and currentPosition, not on the row that sent the event.
            holder.itemSeekBar.setOnSeekBarChangeListener(seekBarListener);
            holder.itemSeekBar.setProgress(0);
            holder.playButton.setBackgroundResource(R.drawable.letter_mv_btn_play);

            return v;
        }

        public RecordAdapter() {

        }

    }

    ArrayList<BabyRecordModel> records = new ArrayList<BabyRecordModel>();

    ActionSlideExpandableListView listView;

    TextView leftTimeView;
    TextView rightTimeView;
    SeekBar playSeekBar;

    RecordAdapter adapter;
    Context context;

    MediaPlayer player;

    private BabyInfo babyInfo;
    private Date birthDate;

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LogUtil.d(TAG, "onProgressChanged(), progress : " + progress + ", fromUser : "
                    + fromUser + ", max : " + seekBar.getMax());
            // updateBarTask calls setProgress every second, which also fires this callback with
            // fromUser false; only real drags seek, so the ticker does not seek the player onto
            // itself.
            if (fromUser) {
                // 슬라이드바 끌기를 통해서 재생 위치 변경한 경우
                player.seekTo(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.d(TAG, "onStartTrackingTouch()");
            // Pausing also stops the ticker, so updateBarTask does not move the thumb while the
            // user is dragging it.
            pausePlayback();
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtil.d(TAG, "onStopTrackingTouch()");
            // Equal positions mean the last playRecord loaded the item that is now current, so seeking
            // within it is enough. Otherwise the current item is loaded and starts over from the
            // beginning.
            if (player != null && (previousPosition == currentPosition)) {
                player.seekTo(seekBar.getProgress());

                final String[] times = showPlaytime();
                leftTimeView.setText(times[0]);
                rightTimeView.setText(times[1]);

                resumePlayback();
            } else {
                playRecord(currentPosition);
            }
        }

    };

    /** 플레이어 Background Update Thread **/
    private Runnable updateBarTask = new Runnable() {
        // Runs on the main thread through handler. isPlaying is wrapped because the player may be
        // null after onError or onDestroy; in that case isPlaying stays false and no view is
        // touched.
        public void run() {

            LogUtil.d(TAG, ">>>> Runnable updateBar, Thread_Flag : " + threadRunning);
            boolean isPlaying = false;
            try {
                isPlaying = player.isPlaying();
            } catch (Exception e) {
            }

            if (isPlaying) {

                final String[] times = showPlaytime();
                leftTimeView.setText(times[0]);
                rightTimeView.setText(times[1]);

                try {
                    // The max is reset on every tick from getDuration, so the bar's range is in
                    // milliseconds.
                    playSeekBar.setMax(player.getDuration());
                } catch (Exception e) {
                    LogUtil.e(TAG,
                            "[2] ========= ERROR Attempt to call getDuration without a valid mediaplayer  ERROR ???");
                    e.printStackTrace();
                }

                // Progress is also in milliseconds, which lets the seek listener pass a progress
                // value straight to seekTo.
                playSeekBar.setProgress(player.getCurrentPosition());
                LogUtil.d(TAG, ">>>> Runnable updateBar, left time : " + times[0]
                        + ", right time : " + times[1]);
            }
        }
    };

    /** 플레이어 UI Update용 Thread **/
    private Thread backgroundThread;
    /**
     * Created while the activity is constructed on the main thread, so the tasks run() posts
     * execute on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Loop flag for run(). stopUpdateThread clears it and interrupts the sleep; the swallowed
     * exception then lets the loop re-check the flag and exit.
     */
    private boolean threadRunning = true;

    /** 재생바 업데이트 시간 format **/
    String shortTimeFormat = "%02d:%02d";
    /**
     * Used when a time reaches one hour, e.g. 3,725,000 ms gives "1:02:05"; shorter times use the
     * minute:second form.
     */
    String longTimeFormat = "%d:%02d:%02d"; // 1시간 이상일 경우

    /** 재생 위치 **/
    int previousPosition = -1;
    /**
     * previousPosition starts at -1 and is set back to -1 after a delete, so the next play press
     * cannot match it and always loads the file through playRecord.
     */
    int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_babyletter);

        boolean exceptGA = getIntent().getBooleanExtra(Constants.EXTRA_GA_EXCEPT, false);
        if (exceptGA == false) {
            GAManager.sendActivity(getApplication(), getString(R.string.ga_activity_baby_letter));
        }

        context = this;

        findViewById(R.id.ib_talkbaby).setOnClickListener(this);
        findViewById(R.id.back_layout).setOnClickListener(this);
        mAq.id(R.id.tv_title).text("베이비 레터");
        
        listView = (ActionSlideExpandableListView)findViewById(android.R.id.list);
        // The records list is filled from the database before the adapter is created, so the first
        // getCount already reflects stored data.
        loadData();
        adapter = new RecordAdapter();
        // The cast on the following statement relies on the list's getAdapter returning the
        // sliding wrapper, not RecordAdapter itself.
        listView.setAdapter(adapter);
        ((SlideExpandableListAdapter)listView.getAdapter()).setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
            @Override
            public void onExpand(View itemView, int position) {
            	LogUtil.d(TAG, "onExpand, position : " + position);
            	// onExpand sets currentPosition before playRecord is called with the same position.
            	// That is why previousPosition equals the playing row afterwards.
            	currentPosition = position;
            	// 플레이어 컨트롤 재생/일시정지 아이콘 설정
        		if (player != null && currentPosition != -1) {
        			try {
        				LogUtil.d(TAG, "updateUI(), mPlayer.isPlaying() : " + player.isPlaying());
        				if (player.isPlaying()) {
        					itemView.findViewById(R.id.ib_play).setBackgroundResource( R.drawable.letter_mv_btn_pause);
        				} else {
        					itemView.findViewById(R.id.ib_play).setBackgroundResource( R.drawable.letter_mv_btn_play);
        				}
        			}
        			catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        		// Views are rebound to the expanded row here, so onPrepared, updateBarTask and
        		// onCompletion update that row. Until some row is expanded these fields are null.
        		leftTimeView =  (TextView)itemView.findViewById(R.id.playtime_left);
        		rightTimeView =  (TextView)itemView.findViewById(R.id.playtime_right);
        		playSeekBar =  (SeekBar)itemView.findViewById(R.id.player_seekbar);
            }

            @Override
            public void onCollapse(View itemView, int position) {
            	LogUtil.d(TAG, "onCollapse, position : " + position);
            	// Collapsing any row pauses playback and the ticker; the loaded file stays in the
            	// player, so re-expanding the same row and pressing play resumes.
            	pausePlayback();
            }
        });

        listView.setEmptyView(findViewById(R.id.empty_view));

        // 리스트 하단 footer 받침 추가(100dp)
        Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        // Converts 100dp to pixels, e.g. density 3.0 gives a 300 px spacer.
        int listFooterHeight = Math.round(100f * density);
        
        View footer = new View(this);
        footer.setOnLongClickListener(null);
        AbsListView.LayoutParams footerParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listFooterHeight);
        footer.setLayoutParams(footerParam);
        listView.addFooterView(footer);

        // Only the four ids passed after the listener are routed here; clicks on other parts of
        // the row go to the list's own expand handling.
        listView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {

            @Override
            public void onClick(View itemView, View clickedView, int position) {
                String type;
                switch (clickedView.getId()) {
                    case R.id.ib_play:
                		type = "ib_play click";
                		if (player.isPlaying()) {
                			pausePlayback();
                		} else {
                			// The same row as the last load resumes from the paused spot; a
                			// different row loads its file from the start.
                			if (previousPosition == position) {
                				resumePlayback();
                			} else {
                				playRecord(position);
                			}
                		}
                		updateControls();
                        break;
                    case R.id.ib_prev:
                		type = "ib_prev click";
                		playPrevious();
                        break;
                    case R.id.ib_next:
                		type = "ib_next click";
                		playNext();
                        break;
                    case R.id.ib_del:
                        type = "ib_del click";
                        confirmDelete(position);
                        break;
                    default:
                        type = clickedView.getClass().getName();
                        break;
                }
                LogUtil.d(TAG, "Clicked Action : " + type + ", position : " + position
                		+ ", mCurrPosition : " + currentPosition);
            }

        }, R.id.ib_play, R.id.ib_prev, R.id.ib_next, R.id.ib_del);

        // One player is reused for every row; playRecord resets it before each new file.
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off.
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        babyInfo = PrefManager.getBabyInfo(this);
        if (babyInfo == null) {
            LogUtil.e(TAG, "baby data is null!");
        } else {
            LogUtil.e(TAG, "mBabyData.getBirthday() : " + babyInfo.getBirthday());
            // birthDate stays null when no baby info is saved, which blanks the age label in each
            // row.
            birthDate = DateUtil.getStringToDateFromFormat(
                            DateUtil.FORMAT_DATE_TYPE_1, babyInfo.getBirthday());
        }
        
        // 첫 번째 항목 자동 펼치기
        if (adapter.getCount() > 0) {
            // The 250 ms delay gives the list time to lay out child 0; clicking its toggle expands
            // it, which runs onExpand with position 0.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.getChildAt(0).findViewById(R.id.expandable_toggle_button).performClick();
                }
            }, 250);
        }
        
        // The flag is cleared before the dialog is shown, so the warning appears only on the first
        // visit.
        if (PrefManager.getBabyLetterFirstLoad(this)) {
        	PrefManager.setBabyLetterFirstLoad(this);
        	
        	DialogUtil.showOkDialog(this, R.string.msg_letter_warning);
        }
    }
    
    /**
     * 아기 나이 String format
     * return format : ~주 ~일 (~개월)
     * @param recordDate 녹음일
     * @return
     */
    private String formatWeekLabel(Date recordDate) {
    	// Age is counted back from a 280-day term: days from the recording to the birth date are
    	// subtracted from 280. E.g. 30 days before birth: 280 − 30 = 250, giving 35 weeks, 5 days
    	// and ceil(250 / 28) = 9 months, i.e. "35주 5일 (9개월)".
    	int diffDay = 0;
    	
		int day = 86400000; //24*60*60*1000
		int week = 7;       //일주일
		int month = 4*week; //한달(4주로 계산)
		
		//임신기간(40주)
		int preg = 40*week;
		
		long birthDateMilliSecond	= birthDate.getTime();
		long recordDateMilliSecond	= recordDate.getTime();
		
		//출산일 - 녹음일 (일수)
		int nowTime = (int) ((birthDateMilliSecond - recordDateMilliSecond) / (day));
		
		//녹음일 기준 임신 일수
		int diffTime = preg - nowTime;
		int diffMonth = (int)Math.ceil( ( ((double)diffTime) / (month)) );
		
		// Java integer division truncates toward zero, so a total below zero (a recording more
		// than 280 days before birth) yields negative weeks and days.
		int diffWeek = (diffTime / week);
		diffDay = diffTime - (diffWeek * week);
		
		return String.format("%d주 %d일 (%d개월)", diffWeek, diffDay, diffMonth);
    }

    /**
     * 이전 재생.
     */
	private void playPrevious() {
    	// Prev only expands the neighbouring row, with playback paused. onExpand then sets
    	// currentPosition again, and the user presses play to load it.
    	pausePlayback();
    	
    	LogUtil.d(TAG, "prevPlay(), 3 mCurrPosition : " + currentPosition + ", mAdapter.getCount()-1 : " + (adapter.getCount()-1));
    	if (currentPosition == 0) {
    		showToast(R.string.msg_letter_no_prev);
    	} else {
    		currentPosition--;
    		
    		int first = listView.getFirstVisiblePosition();
            // A target above the first visible row has no child view yet. setSelection scrolls it
            // to the top, and the click is posted so it runs after layout, reading currentPosition
            // at that time.
            if (currentPosition-first < 0) {
            	listView.setSelection(currentPosition);
            	
            	listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.expandable_toggle_button).performClick();
                    }
                });
            } else {
            	listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.expandable_toggle_button).performClick();
            }
    	}
    }

    /**
     * 다음 재생.
     */
    private void playNext() {
    	// Same flow as playPrevious: pause, then expand the next row without starting it.
    	pausePlayback();
    	
    	LogUtil.e(TAG, "nextPlay(), mCurrPosition : " + currentPosition + ", mAdapter.getCount()-1 : " + (adapter.getCount()-1));
    	// 마지막 List Item에서는 다음 List Item이 없음
    	if (adapter.getCount()-1 == currentPosition) {
    		showToast(R.string.msg_letter_no_next);
    		
    	} else {
    		currentPosition++;
    		
            int position = currentPosition-listView.getFirstVisiblePosition();
            if (position < 0) {
            	// When the target lies above the visible range, the list scrolls by the last
            	// visible row's height times currentPosition.
            	int height = listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition()).getHeight();
            	LogUtil.d(TAG, "======== nextPlay(), position is minus!!!  height : " + height + ", position : " + position);
            	listView.smoothScrollBy(height*currentPosition, 100);
            }
            // A row that is not laid out yet is scrolled to first, and clicked after layout.
            if (listView.getChildAt(position) == null) {
            	listView.setSelection(currentPosition);
            	listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.expandable_toggle_button).performClick();
                    }
                });
            } else {
            	listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.expandable_toggle_button).performClick();
            }

    	}
    }

    /**
     * 태교 태담 - 녹음 파일 삭제
     * @param position
     */
    private void deleteRecord(int position) {
        // The record is looked up by the position captured when the delete button was pressed,
        // before any reload changes the list.
        BabyRecordModel record = adapter.getRecord(position);
        boolean result = false;
        File chkFile = new File(record.getFilePath() + "/" + record.getFileName());
        // isFile is false for a missing path, so result stays false there; the check below still
        // lets the database row go when the file is already gone.
        if (chkFile.isFile()) {
            if (chkFile.exists()) {
                result = chkFile.delete();
            }
        }
        LogUtil.d(TAG, "파일 삭제 결과 : " + result + ", data " + record.getFileName());

        // The database row is removed when the file was deleted or is already missing. If the
        // file could not be deleted, the list stays as it was.
        if (result || !chkFile.exists()) {
            boolean deleteResult = DBHelper.getInstance(this).deleteBabyRecordData(record.getId());
            LogUtil.d(TAG, "DB 컬럼삭제 결과 : " + deleteResult);

            if (deleteResult) {
                // Reloading replaces the records field, and notifying the adapter redraws the rows
                // from the new list.
                loadData();
                adapter.notifyDataSetChanged();
            }
        }

        // 리스트를 새로 갱신하고 나면 play()에서 이전 위치를 비교할 때 문제가 되기 때문에...
        previousPosition = -1;
    }
    
    /**
     * The confirm handler pauses first so no file is playing while it is deleted; the cancel
     * handler is empty, so the dialog just closes.
     */
    private void confirmDelete(final int position) {
        DialogUtil.showConfirmDialog(this, R.string.app_name, R.string.text_tdtd_del_content,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	pausePlayback();
                deleteRecord(position);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
    
    /**
     * UI 업데이트
     */
    private void updateControls() {
    	
        LogUtil.d(TAG, "updateUI(), mCurrPosition : " + currentPosition);
        // Nothing is updated with no player or no current row. A current row scrolled off screen
        // gives a null child; the exception is caught and printed, and the icons are left as they
        // were.
        if (player == null) {
            return;
        }
        if (currentPosition == -1) {
            return;
        }
        try {
            LogUtil.d(TAG, "updateUI(), mPlayer.isPlaying() : " + player.isPlaying());
            if (player.isPlaying()) {
                listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.ib_play)
                        .setBackgroundResource(R.drawable.letter_mv_btn_pause);
                
                // 재생하고 있을때에는 삭제 비활성화
                listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.ib_del)
                        .setVisibility(View.INVISIBLE);
            } else {
                listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.ib_play)
                        .setBackgroundResource(R.drawable.letter_mv_btn_play);
                
                // 재생하고 있지 않을때에는 삭제 활성화
                listView.getChildAt(currentPosition - listView.getFirstVisiblePosition()).findViewById(R.id.ib_del)
                		.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 해당 position의 녹음 파일 재생 준비
     * 
     * @param position 플레이하려는 item의 position
     */
    private void playRecord(int position) {
        // MusicService is sent its stop action first, so its own playback does not overlap with a
        // recording.
        stopMusicService();

        // The order matters: the old currentPosition is saved before being overwritten. After
        // onExpand has already set it, both equal the loaded row.
        previousPosition = currentPosition;
        currentPosition = position;
        LogUtil.d(TAG, "play() position : " + position);
        // The old ticker stops here; onPrepared starts a new one once the new file is ready.
        stopUpdateThread();

        BabyRecordModel record = adapter.getRecord(position);
        LogUtil.d(TAG, "play() position : " + position + ", getFileName : " + record.getFileName());
        String path;
        try {
            path = record.getFilePath() + "/" + record.getFileName();
            // reset returns the player to its idle state, which setDataSource requires. On failure
            // the method returns without preparing, so no playback starts.
            player.reset();
            player.setDataSource(path);
        }

        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // prepareAsync returns at once; playback continues in onPrepared on the main thread.
        player.prepareAsync();
    }

    /**
     * Update용 Thread 시작
     */
    private void startUpdateThread() {
        // Each call starts a new thread and sets the flag first, so the new loop does not exit on
        // its first check.
        threadRunning = true;
        backgroundThread = new Thread(null, this, "BackgroundThread");
        backgroundThread.start();
    }

    /**
     * Update용 Thread 종료
     */
    private void stopUpdateThread() {
        threadRunning = false;
        if (backgroundThread != null && backgroundThread.isAlive()) {
            backgroundThread.interrupt();
        }
    }

    /**
     * 재생 시작
     */
    private void resumePlayback() {
        // Also sends MusicService its stop action, then continues the already prepared file from
        // where it paused and restarts the ticker and icons.
        stopMusicService();

        LogUtil.d(TAG, "play() mCurrPosition : " + currentPosition);
        if (player == null) {
            return;
        }
        player.start();

        startUpdateThread();

        updateControls();

    }

    /**
     * 재생 일시 정지
     */
    private void pausePlayback() {
        // The player is paused only if it is actually playing. The ticker is stopped and the icons
        // refreshed in every case.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }

        stopUpdateThread();
        updateControls();
    }

    /**
     * 재생 멈춤(미디어 릴리즈 까지)
     */
    private void releasePlayer() {
        // Stops and releases the player, then stops the ticker and refreshes the row icons.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }

        stopUpdateThread();
        updateControls();
    }

    private void loadData() {
        // The old list is cleared and then replaced by the list from the database; since the
        // adapter reads the field, it shows the new list after a notify.
        records.clear();
        DBHelper helper = DBHelper.getInstance(this);
        records = helper.getBabyRecordList();

        LogUtil.d(TAG, "loadData : " + records.size());
    }

    /**
     * 플레이어 정지 제어용 Service 실행
     */
    private void stopMusicService() {
        // Delivers MusicService.ACTION_STOP through startService, which starts the service if
        // needed and hands it the intent.
        Intent stopIntent = new Intent(BabyLetterActivity.this, MusicService.class);
        stopIntent.setAction(MusicService.ACTION_STOP);
        BabyLetterActivity.this.startService(stopIntent);
    }

    // *******************************************************
    // Activity/Service override method
    // *******************************************************

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It brings MainActivity to the front with
        // the main page URL, clearing activities above it, and finishes this one.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(Constants.EXTRA_URL, APIUtil.getURL(APIUtil.URL_MAIN));
        startActivity(i);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_talkbaby:
                // Three checks run in order before recording: saved baby info, fewer than 300
                // recordings, and enough free space. The first one that fails shows its toast and
                // stops.
                if (babyInfo == null) {
                    showToast(R.string.msg_letter_baby_empty);
                    break;
                }
                if (records.size() >= maxItemCount) {
                    showToast(R.string.msg_letter_tdtd_over_count);
                    break;
                }
                if (FileManager.getInstance().validationSpace(true, FileManager.FREE_SPACE_LETTER) == false) {
                    showToast(R.string.msg_no_space_record);
                    break;
                }
                startActivity(new Intent(this, BabyRecordActivity.class));
                break;
            case R.id.back_layout:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        LogUtil.d(TAG, "onCompletion()");

        // previousPosition still matches this row, so the next play press resumes, and a
        // MediaPlayer started after completion plays again from the beginning.
        stopUpdateThread();

        updateControls();

        leftTimeView.setText(String.format(shortTimeFormat, 0, 0));
        playSeekBar.setProgress(0);

    }

    @Override
    protected void onDestroy() {
    	
        // Setting the field to null makes later ticks and controls see no player: updateBarTask's
        // isPlaying check is caught, and updateControls returns early.
        if (player != null) {
            player.release();
            player = null;
        }
        stopUpdateThread();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        LogUtil.d(TAG, "onError()");
        // The player is stopped, released and nulled, and the activity finishes; returning true
        // marks the error as handled, so onCompletion is not called.
        mp.stop();
        mp.release();
        player = null;
        stopUpdateThread();
        finish();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and stops the ticker while keeping the prepared file
        // for a resume.
        pausePlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {

        LogUtil.d(TAG, "onPrepared()");
        // Starts at once after async preparation, then fills the labels and sets the bar's range
        // and position before the ticker's first one-second update.
        mediaplayer.start();

        final String[] times = showPlaytime();
        leftTimeView.setText(times[0]);
        rightTimeView.setText(times[1]);

        try {
            playSeekBar.setMax(mediaplayer.getDuration());
        } catch (Exception e) {
            LogUtil.e(TAG,
                    "[1] ========= ERROR Attempt to call getDuration without a valid mediaplayer  ERROR ???");
            e.printStackTrace();
        }

        playSeekBar.setProgress(mediaplayer.getCurrentPosition());

        startUpdateThread();
        updateControls();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void run() {
        // 1초마다 재생바 갱신 요청
        while (threadRunning) {
            try {
                Thread.sleep(1000);
                handler.post(updateBarTask);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns {current, total} as text, or "00:00" for both if the player is unusable. E.g. total
     * 125,400 ms gives 0 h, 2 m, 5 s, "02:05"; position 61,700 ms has a remainder of 700 > 500, so
     * seconds round up from 1 to 2, giving "01:02".
     */
    public String[] showPlaytime() {
        LogUtil.e(TAG, "showPlaytime >>>>>>> ");
        String leftTime, rightTime;
        String[] times = new String[2];
        try {
            // 플레이어 전체 재생 시간
            int totalTime = player.getDuration();

            int tH = totalTime / (1000 * 60 * 60);
            int tM = (totalTime % (1000 * 60 * 60)) / (1000 * 60);
            int tS = ((totalTime % (1000 * 60 * 60)) % (1000 * 60) / 1000);

            // 플레이어 현재 재생 시간
            int playPosition = player.getCurrentPosition();
            // Rounds up only when the leftover milliseconds are strictly above 500, so exactly 500
            // rounds down.
            int gapM = playPosition % 1000 > 500 ? 1 : 0; // 애매하지만 반올림.
            int rH = playPosition / (1000 * 60) / 60;
            int rM = (int)TimeUnit.MILLISECONDS.toMinutes(playPosition) % 60;
            int rS = (playPosition / 1000 % 60) + gapM; // 애매하지만 반올림...

            // Each side picks its own format, so a current time under an hour can show "mm:ss"
            // next to a total shown as "h:mm:ss".
            if (rH == 0) {
                leftTime = String.format(shortTimeFormat, rM, rS);
            } else {
                leftTime = String.format(longTimeFormat, rH, rM, rS);
            }

            if (tH == 0) {
                rightTime = String.format(shortTimeFormat, tM, tS);
            } else {
                rightTime = String.format(longTimeFormat, tH, tM, tS);
            }

            times[0] = leftTime;
            times[1] = rightTime;
        } catch (Exception e) {
            times[0] = String.format(shortTimeFormat, 0, 0);
            times[1] = String.format(shortTimeFormat, 0, 0);

            LogUtil.e(TAG,
                    "[4] ========= ERROR Attempt to call getDuration without a valid mediaplayer  ERROR ???");
            e.printStackTrace();
        }

        return times;
    }

}
