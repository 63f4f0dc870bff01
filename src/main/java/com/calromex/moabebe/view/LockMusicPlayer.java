/*
 * A lock-screen player panel that drives a bound MusicService with one of two lists: songs fetched
 * from a server as JSON, or voice records read from the local database. When attached inside
 * LockScreenActivity it starts and binds the service. On connection it registers a listener,
 * restores the list from the service or from saved preferences, and starts a background thread if
 * playback is running. That thread wakes once a second and posts progressUpdater to the UI thread,
 * which copies duration, position, play times and title from the service into the views.
 * showPlayerMusic and showPlayerBabyRecord switch mode and list. Detaching ends the loop and
 * unbinds, and it stops the service in record mode or when nothing plays.
 */
package com.calromex.moabebe.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.R;
import com.calromex.moabebe.activity.LockScreenActivity;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.listener.MusicServiceListener;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockMusicPlayer extends LinearLayout implements View.OnClickListener, Runnable {
	private static final String TAG = "LockMusicPlayer";

	/**
	 * Created anew for each music list request.
	 */
	AQuery queryClient;

	private TextView playtimeLeftView;
	private TextView playtimeRightView;
	private SeekBar progressBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton prevButton;
	private ImageButton nextButton;

	/**
	 * Cached music list; cleared on detach, and when null or empty the show methods request it
	 * again from the server.
	 */
	private ArrayList<Song> musicList;
	/**
	 * Cached record list; cleared on detach and rebuilt from the database when null.
	 */
	private ArrayList<Song> recordList;
	/**
	 * Runs this view's run(); onPlayStarted starts a new one only when none is alive, while
	 * onServiceConnected starts one whenever the service is playing.
	 */
	private Thread playbackThread;
	private Intent serviceIntent;
	
	private final int modeMusicValue = 0;
	private final int modeRecordValue = 1;
	/**
	 * Decides whether the show methods toggle visibility or switch lists, and whether detaching
	 * stops the service.
	 */
	private int mode = modeMusicValue;
	
	private Handler handler = new Handler();
	private Context context;
	/**
	 * Loop flag for run(); once cleared, the thread exits after at most one more sleep and post.
	 */
	private boolean running = true;

	// MusicPlayer Service
	private MusicService musicService = null;
	/**
	 * Kept from the connection only to reach the service.
	 */
	private MusicService.MusicBinder musicBinder = null;
	private String currentSongId = "0";
	int stepLimit;
	int step;
	/**
	 * tick and step are advanced by progressUpdater while a song plays.
	 */
	int tick;
	int ticksPerStep;

	public LockMusicPlayer(Context context) {
		this(context, null);
	}

	public LockMusicPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		running = true;
		tick = 0;
		step = 0;
		// With 10 ticks per step and one tick per playing update, step rises every 10 updates and
		// wraps to 0 after 20 steps, a cycle of 200 updates.
		ticksPerStep = 10;
		stepLimit = 20;
	}

	/**
	 * Dereferences musicService without a check, so it must be bound. Clearing running also ends
	 * the progress loop; resumePlayback does not set it back, and only onServiceConnected and
	 * onPlayStarted restart it.
	 */
	private void pausePlayback() {
		running = false;
		playButton.setImageResource(R.drawable.lockscreen_player_play);
		musicService.pausePlayer();
	}

	private void resumePlayback(){
		playButton.setImageResource(R.drawable.lockscreen_player_pause);
		musicService.go();
	}

	/**
	 * The response arrives asynchronously in mCallbackMusicList, which builds the list and starts
	 * playback.
	 */
	private void requestMusicList() {
		queryClient = new AQuery(context);
		queryClient.ajax(APIUtil.MUSIC_LIST_URL, JSONObject.class, mCallbackMusicList);
	}

	/**
	 * Each record becomes a Song with an empty artist and a path of directory plus "/" plus file
	 * name, and the new list goes straight to playback.
	 */
	private void getRecordList() {
		recordList = new ArrayList<Song>();
		DBHelper db = DBHelper.getInstance(context);
		ArrayList<BabyRecordModel> dbList = db.getBabyRecordList();
		for(BabyRecordModel item : dbList) {
			Song song = new Song(item.getId(), item.getTitle(), "", item.getFilePath()+"/"+item.getFileName());
			recordList.add(song);
		}
		setRecordListAndPlay(recordList);
	}

	/**
	 * callback() casts the result to JSONObject and forwards it. A null result is only logged. A
	 * JSONException is logged and leaves musicList holding only the songs parsed before it, with
	 * no playback started.
	 */
	private AjaxCallback mCallbackMusicList = new AjaxCallback() {
		public void onMusicListResponse(String url, JSONObject json, AjaxStatus status) {
			LogUtil.e(TAG, "mCallbackMusicList cookie count : " + status.getCookies().size());

			if(json != null){
				LogUtil.d(TAG, "ajax callback json : " + json.toString());
				try {
					if(json != null) {
						musicList = new ArrayList<Song>();
						JSONArray data = json.getJSONArray(APICode.Key.DATA);

						for (int i = 0; i < data.length(); i++) {
							JSONObject music = data.getJSONObject(i);
							long id = music.getLong("id");
							String title = music.getString("title");
							String artist = music.getString("artist");
							String music_url = music.getString("music_url");
							String cover_url = music.getString("cover_url");
							long length = music.getLong("length");

							// Every entry needs all six keys; a missing one makes getLong or
							// getString throw, which ends the loop.
							musicList.add(new Song(id, title, artist, music_url, cover_url, length));
						}
						LogUtil.d(TAG, "music list get complete, total size : " + musicList.size());
						// Playback starts only if the service is already bound; otherwise the list
						// is just stored.
						setPlayListAndPlay(musicList);
					} else {
						Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.e(TAG, "ajax callback json Error : " + e.getMessage());
				}
			} else {
				LogUtil.e(TAG, "ajax callback is null, json : " + json);
			}
		}

		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			onMusicListResponse(url, (JSONObject) json, status);
		}
	};

	// connect to the service
	private ServiceConnection musicConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			musicBinder = (MusicService.MusicBinder) service;
			musicService = musicBinder.getService();

			if (context instanceof LockScreenActivity) {
				musicService.setActivity((LockScreenActivity) context);
			}

			musicService.setMusicServiceListener(musicServiceListener);
			
			LogUtil.e(TAG, "onServiceConnected(), musicSrv.isPlaying() : " + musicService.isPlaying());
			// 서비스 연결이 되었을 때 음악 재생 유무에 따라 pause or play 이미지 구분
			if(musicService.isPlaying()) {
				mode = modeMusicValue;
				musicList = musicService.getList();
				running = true;
				playbackThread = new Thread(null, LockMusicPlayer.this, "BackgroundThread");
				playbackThread.start();
				playButton.setImageResource(R.drawable.lockscreen_player_pause);
			} else {
				if(musicList == null || musicList.size() <= 0) {
					// 앱을 종료 하고 다시 시작 했을 경우 PrefManager에 현재 재생 하고 있던 음악 리스트를 가져 온다.
					musicList = PrefManager.getMusicPlayerList(context);
				}
				playButton.setImageResource(R.drawable.lockscreen_player_play);
			}
			// Runs in both branches, so the service always receives the list this view ended up
			// with.
			musicService.setList(musicList);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.e(TAG, "onServiceDisconnected(), ComponentName : " + name);
		}
	};

	private MusicServiceListener musicServiceListener = new MusicServiceListener() {
		@Override
		public void onPlayStarted() {
			// Re-arms the loop and starts a thread only when none is alive, so repeated starts
			// don't stack threads; the icon follows the service's actual state.
			running = true;
			if (playbackThread == null || !playbackThread.isAlive()) {
				playbackThread = new Thread(null, LockMusicPlayer.this, "BackgroundThread");
				playbackThread.start();
			}
			
			if (musicService != null && musicService.isPlaying()) {
				playButton.setImageResource(R.drawable.lockscreen_player_pause);
			} else {
				playButton.setImageResource(R.drawable.lockscreen_player_play);
			}
		}
		
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LogUtil.d(TAG, "onAttachedToWindow");
		if (context instanceof LockScreenActivity) {
			// 스크린 락 화면에서만 뮤직 플레이어(백그라운드 재생) 생성해 준다.
			if (musicService == null) {
				// Starting before binding keeps the service running after unbind, so music can go
				// on once the view is detached; the bind result arrives in musicConnection.
				serviceIntent = new Intent(context, MusicService.class);
				context.startService(serviceIntent);
				context.bindService(serviceIntent, musicConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_play:
			// Before the service is bound, play only starts and binds it, and the button state is
			// then set in onServiceConnected.
			if (musicService == null) {
				serviceIntent = new Intent(context, MusicService.class);
				context.startService(serviceIntent);
				context.bindService(serviceIntent, musicConnection, Context.BIND_AUTO_CREATE);
			} else if (musicService.isPlaying()) {
				pausePlayback();
			} else {
				resumePlayback();
			}
			break;
		case R.id.ib_prev:
			// Prev and next are ignored until the service is bound.
			if (musicService != null) musicService.playPrev();
			break;
		case R.id.ib_next:
			if (musicService != null) musicService.playNext();
			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LogUtil.d(TAG, "onDetachedFromWindow, musicSrv : " + musicService);
		if(musicService != null) {
			running = false;
			// In record mode the service is always stopped; in music mode it is stopped only if
			// idle, so playing music goes on in the started service.
			if(mode == modeRecordValue || !musicService.isPlaying()) {
				context.stopService(new Intent(context, MusicService.class));
			}
			context.unbindService(musicConnection);
		}
		// Cleared so a later attach binds again.
		musicService = null;
		if(musicList != null) {
			musicList = null;
		}
		if(recordList != null) {
			recordList = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViewById(R.id.player_layout).setOnClickListener(this);
		playtimeLeftView = (TextView) findViewById(R.id.playtime_left);
		playtimeRightView = (TextView) findViewById(R.id.playtime_right);
		progressBar = (SeekBar) findViewById(R.id.player_seekbar);
		titleView = (TextView) findViewById(R.id.player_title);

		prevButton = (ImageButton) findViewById(R.id.ib_prev);
		prevButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.ib_play);
		playButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.ib_next);
		nextButton.setOnClickListener(this);

		// remove the SeekBar thumb from Marshmallow
		if (Build.VERSION.SDK_INT >= 23) {
			progressBar.setThumb(null);
		}

		initPlayer();
	}

	/**
	 * Resets title, times and progress; called after inflation and whenever the panel switches
	 * lists.
	 */
	public void initPlayer() {
		titleView.setText("");
		playtimeLeftView.setText("00:00");
		playtimeRightView.setText("00:00");
		progressBar.setProgress(0);
	}

	/**
	 * Only logs focus changes.
	 */
	@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			LogUtil.d(TAG, "onWindowFocusChanged - hasWindowFocus is TRUE, onResume called");
		} else {
			LogUtil.e(TAG, "onWindowFocusChanged - hasWindowFocus is FALSE, onPause called");
		}
	}

	@Override
	public void run() {
		// Runs on playbackThread and touches no views; each update is posted to the handler
		// created with the view. Exceptions, interrupts included, are swallowed, and the loop goes
		// on while running is true.
		while (running) {
			try {
				Thread.sleep(1000);
				handler.post(progressUpdater);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * musicService is null after detach, so the isPlaying call is wrapped and any exception counts
	 * as not playing; nothing updates while paused.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			boolean isPlaying = false;
			try {
				isPlaying = musicService.isPlaying();
			} catch (Exception e) {
				isPlaying = false;
			}
			
			if (isPlaying) {
				//get the time
				progressBar.setMax(musicService.getDur());

				progressBar.setProgress(musicService.getPosn());

				// Index 0 goes to the left label and index 1 to the right, so the array needs at
				// least two entries.
				String[] playTime = musicService.showPlaytime();
				playtimeLeftView.setText(playTime[0]);
				playtimeRightView.setText(playTime[1]);

				Song currentSong = musicService.getSongInfo();
				if (currentSong != null) {
					titleView.setText(currentSong.getTitle());
					// E.g. ten updates raise tick from 1 to 10; the tenth resets it to 0 and
					// raises step by one, and when step reaches 20 it wraps to 0.
					if (tick < ticksPerStep) {
						tick++;
					}
					if (tick == ticksPerStep) {
						if (step < stepLimit) {
							step++;
						}
						if (step == stepLimit) {
							step = 0;
						}
						tick = 0;
					}
				}
			}
		}
	};

	/**
	 * When bound, pauses any current song, loads this list and plays it from index 0; with no
	 * service the list is only kept for onServiceConnected.
	 */
	public void setPlayListAndPlay(ArrayList<Song> songList) {
		musicList = songList;
		
		if (musicService != null) {
			musicService.showPlaytime();

			if(musicService.isPlaying()) {
				pausePlayback();
			}
			musicService.setList(musicList);
			musicService.setSong(0);
			musicService.playSong();
		}
	}

	/**
	 * Same steps as setPlayListAndPlay for the record list; mode is left unchanged.
	 */
	public void setRecordListAndPlay(ArrayList<Song> songList) {
		recordList = songList;
		if(musicService != null) {
			if(musicService.isPlaying()) {
				pausePlayback();
			}
			musicService.setList(recordList);
			musicService.setSong(0);
			musicService.playSong();
		}
	}

	/**
	 * In record mode it toggles: hiding pauses, and showing replays the records from index 0,
	 * loading them from the database first if needed. From music mode it pauses, resets the views,
	 * and loads or replays the records before showing. Either way mode becomes record.
	 * musicService is used unchecked, so it must be bound.
	 */
	public void showPlayerBabyRecord() {
		if(mode == modeRecordValue) {
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.GONE);
				if (musicService.isPlaying()) {
					pausePlayback();
				}
			} else {
				setVisibility(View.VISIBLE);
				LogUtil.d(TAG,"태담 플레이어 show");
				if(recordList == null) {
					getRecordList();
				} else {
					musicService.setList(recordList);
					musicService.setSong(0);
					musicService.playSong();
				}
			}
		} else {
			if (musicService.isPlaying()) {
				pausePlayback();
			}
			initPlayer();
			if(recordList == null) {
				getRecordList();
			} else {
				musicService.setList(recordList);
				musicService.setSong(0);
				musicService.playSong();
			}
			setVisibility(View.VISIBLE);
		}
		mode = modeRecordValue;
	}

	/**
	 * In music mode, hiding leaves playback running; showing resumes a paused song, or fetches the
	 * list first when none is cached. From record mode it pauses and resets, then requests the
	 * list or restarts the cached one at index 0. Mode becomes music, and musicService must be
	 * bound.
	 */
	public void showPlayerMusic() {
		if(mode == modeMusicValue) {
			if (getVisibility() == View.VISIBLE) {
				LogUtil.d(TAG,"태담 플레이어 gone AND 플레이는 유지!");
				setVisibility(View.GONE);
			} else {
				setVisibility(View.VISIBLE);
				if(!musicService.isPlaying()) {
					if(musicList == null || musicList.size() == 0) {
						requestMusicList();
					} else {
						resumePlayback();
					}
				}
				LogUtil.d(TAG,"태담 플레이어 show");
			}
		} else {
			if (musicService.isPlaying())
				pausePlayback();
			initPlayer();
			if (musicList == null || musicList.size() == 0) {
				requestMusicList();
			} else {
				musicService.setList(musicList);
				musicService.setSong(0);
				musicService.playSong();
			}
			setVisibility(View.VISIBLE);
		}
		mode = modeMusicValue;
	}
}
