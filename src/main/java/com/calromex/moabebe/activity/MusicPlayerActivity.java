/*
 * Plays a list of songs through MusicService and shows its progress. onCreate registers a
 * call-state listener, wires the buttons and reads the list from the intent, then
 * startMusicService starts and binds the service. On connect the list, or the one saved in
 * preferences, goes to the service, playback starts at the first song if idle, and the background
 * thread begins. That thread posts updateTask to the main handler about once a second to refresh
 * the seek bar, times, title and rotating background. Close pauses and sets closing so onDestroy
 * stops the service; stop returns to the list and leaves the service running.
 */
package com.calromex.moabebe.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.DialogUtil;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PermissionUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener, Runnable {

    private final String TAG = "MusicPlayerActivity";
    private ImageView albumArt;
    private TextView titleView;
    private TextView artistView;
    private TextView playtimeLeft;
    private TextView playtimeRight;
    private SeekBar progressBar;
    public ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton closeButton;
    private ArrayList<Song> songs;

    private String songId;
    private ComponentName serviceComponent;

    private Intent serviceIntent;

    long lastSongId = -1;

    /**
     * Backgrounds are raw resources player_bg_1 to player_bg_N with N = backgroundCount; tickCount
     * counts playing updates since the last change, and the image changes every tickInterval of
     * them, about every ten seconds with one-second ticks.
     */
    int backgroundCount = 20;
    int backgroundIndex = 0;
    int tickCount = 0;
    int tickInterval = 10;
    private Handler handler = new Handler();
    /**
     * Created in startMusicService and started only in onServiceConnected.
     */
    private Thread playbackThread;

    /**
     * running ends the update loop and is cleared in onDestroy; closing is set by the close button
     * and makes onDestroy stop the service.
     */
    private boolean running = true;
    private boolean closing = false;

    private MusicService musicService = null;

    Intent intent = getIntent();
    private MusicService.MusicBinder binder = null;
    private PhoneStateListener phoneStateListener;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (MusicService.MusicBinder) iBinder;
            musicService = binder.getService();
            LogUtil.e(TAG, "onServiceConnected songId : " + songId);
            LogUtil.e(TAG, "onServiceConnected songList : " + (songs == null ? "song list is null" : songs.size()));

            // A player opened without a list extra uses the list saved by
            // MusicListActivity.savePlayList.
            if (songs == null || songs.size() <= 0) {
                songs = PrefManager.getMusicPlayerList(MusicPlayerActivity.this);
                LogUtil.e(TAG, "onServiceConnected get pref song list!! : " + songs.size());
            }

            // pass list
            musicService.setList(songs);
            // songId is overwritten with "0", so playback starts at the first song whatever the
            // intent held.
            songId = "0";

            LogUtil.e(TAG, "onServiceConnected musicSrv : " + (musicService != null ? musicService.isPlaying() : "musicSrv is null"));

            // Only an idle service is restarted; reopening the player while music plays leaves the
            // current song running.
            if (musicService.isPlaying() == false) {
                musicService.pausePlayer();
                musicService.setSong(Integer.parseInt(songId));
                musicService.playSong();
            }

            // Starting here means updates begin only once musicService is set.
            playbackThread.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.e(TAG, "onServiceDisconnected(), ComponentName : " + arg0);
        }
    };

    /**
     * startService keeps the service running after this activity unbinds, and bindService provides
     * the binder; a new Thread object is built on each call.
     */
    private void startMusicService() {
        playbackThread = new Thread(null, this, "BackgroundThread");
        serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setAction(MusicService.ACTION_PLAY);
        serviceComponent = startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        LogUtil.d(TAG, "serviceBind(), songList : " + songs + ", songId : " + songId);
    }


    private void setBackground(int index) {
        // The name is built from the index, e.g. 3 gives player_bg_3 looked up among raw
        // resources.
        String drawableName = "player_bg_" + index;
        int icon = getResources().getIdentifier(drawableName, "raw", getPackageName());
        albumArt.setImageResource(icon);
    }

    private void setPlayButtonImage(String drawableName) {
        int icon = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        playButton.setImageResource(icon);
    }

    /**
     * Inclusive on both ends: Math.random() lies in [0, 1), so the product truncates to 0 through
     * max - min; with 1 and 20 the result is 1 to 20.
     */
    public static int randomRange(int min, int max) {
        return (int) (Math.random() * (max - min + 1)) + min;
    }

    Runnable updateTask = new Runnable() {
        @Override
        public void run() {

            // If the service is not bound yet, the call throws and is swallowed, isPlaying stays
            // false, and the whole update is skipped.
            boolean isPlaying = false;

            try {
                isPlaying = musicService.isPlaying();
            } catch (Exception e) {
            }

            if (isPlaying) {
                // The maximum is set on every tick because the duration changes from song to song.
                progressBar.setMax(musicService.getDur());
                progressBar.setProgress(musicService.getPosn());

                // Element 0 goes to the left label and element 1 to the right.
                String[] time = musicService.showPlaytime();
                playtimeLeft.setText(time[0]);
                playtimeRight.setText(time[1]);

                Song music = musicService.getSongInfo();
                if (music != null) {
                    titleView.setText(music.getTitle());
                    artistView.setText(music.getArtist());

                    // Change the background image every tickInterval updates
                    if (tickCount < tickInterval) {
                        tickCount++;
                    }

                    // backgroundIndex rises to at most backgroundCount, that image is shown, then
                    // it wraps to 0; e.g. index 19 becomes 20 and shows player_bg_20, and the next
                    // change shows player_bg_1.
                    if (tickCount == tickInterval) {
                        if (backgroundIndex < backgroundCount) {
                            backgroundIndex++;
                        }
                        setBackground(backgroundIndex);

                        if (backgroundIndex == backgroundCount) {
                            backgroundIndex = 0;
                        }

                        tickCount = 0;
                    }

                }
            }
        }
    };

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(1000);
                handler.post(updateTask);
            } catch (Exception e) {
            }
        }
    }

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the setProgress calls in updateTask report fromUser as false,
            // so they do not seek back into the service.
            if (fromUser) {
                musicService.seek(progress);
            }
        }
    };

    /**
     * PLAY_ICON_STATE tells the list whether to show the now-playing button and restore saved
     * selections; this player is finished after the list is started.
     */
    public void launchMusicList(boolean isPlaying) {
        Intent listIntent = new Intent(MusicPlayerActivity.this, MusicListActivity.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listIntent.putExtra(MusicService.PLAY_ICON_STATE, isPlaying);
        startActivity(listIntent);
        finish();
    }

    @Override
    public void onClick(View src) {

        if (src == playButton) {
            // The icon is set to the opposite action: pause while playing, play while paused.
            if (musicService.isPlaying()) {
                setPlayButtonImage("btn_player_play");
                musicService.pausePlayer();
            } else {
                setPlayButtonImage("btn_player_pause");
                musicService.go();
            }
        } else if (src == stopButton) {
            // closing stays false, so onDestroy leaves the service playing.
            launchMusicList(true);
        } else if (src == closeButton) {

            if (musicService != null) {
                musicService.pausePlayer();
            }

            LogUtil.d(TAG, "onClick() close");
            closing = true;

            launchMusicList(false);
        } else if (src == previousButton) {
            // Previous and next start playback, so the pause icon is shown.
            setPlayButtonImage("btn_player_pause");
            musicService.playPrev();
        } else if (src == nextButton) {
            setPlayButtonImage("btn_player_pause");
            musicService.playNext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the views exist; the listener only acts once the service is bound, and
        // onDestroy unregisters it with LISTEN_NONE.
        TelephonyManager phoneManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        phoneManager.listen(phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Pause playback while a call is ringing or active
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (musicService != null && musicService.isPlaying()) {
                        setPlayButtonImage("btn_player_play");
                        musicService.pausePlayer();
                    }
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        setContentView(R.layout.activity_music_player);

        playButton = (ImageButton) findViewById(R.id.btn_play);
        stopButton = (ImageButton) findViewById(R.id.btn_stop);
        previousButton = (ImageButton) findViewById(R.id.btn_previous);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        closeButton = (ImageButton) findViewById(R.id.btn_close);

        albumArt = (ImageView) findViewById(R.id.player_album_artbox);
        // The first image is random, while the rotation in updateTask continues from index 1
        // regardless of which image was picked.
        ++backgroundIndex;

        setBackground(randomRange(1, backgroundCount));

        progressBar = (SeekBar) findViewById(R.id.SeekBar01);

        playtimeLeft = (TextView) findViewById(R.id.playtime_left);
        playtimeRight = (TextView) findViewById(R.id.playtime_right);
        titleView = (TextView) findViewById(R.id.music_title);
        artistView = (TextView) findViewById(R.id.music_artist);

        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        progressBar.setOnSeekBarChangeListener(seekListener);

        // Null when the player is opened from the now-playing button; onServiceConnected then
        // falls back to preferences.
        songs = getIntent().getParcelableArrayListExtra(Constants.EXTRA_KEY_MUSIC_LIST);
        songId = getIntent().getStringExtra(Constants.EXTRA_KEY_SONG_ID);

        startMusicService();
    }

    @Override
    protected void onDestroy() {
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The loop is stopped and the service unbound only if a connection arrived; the service is
        // stopped only after the close button.
        if (musicService != null) {
            running = false;
            unbindService(serviceConnection);
            LogUtil.d(TAG, "onDestroy(), unbindService called 2");
            LogUtil.d(TAG, "onDestroy(), musicSrv.isPlaying() : " + musicService.isPlaying());
            if (closing) {
                LogUtil.e(TAG, "onDestroy(), stopService");
                stopService(new Intent(this, MusicService.class));
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the one delivered by
        // REORDER_TO_FRONT.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_CODE_READ_WRITE_EXTERNAL_STORAGE) {
            LogUtil.d(TAG, "onRequestPermissionsResult(), grantResults.length : " + grantResults.length);
            LogUtil.d(TAG, "onRequestPermissionsResult(), grantResults : " + Arrays.toString(grantResults));
            // Playback starts only when exactly two results are returned and both are granted;
            // otherwise a dialog is shown and its OK button closes the player.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startMusicService();
            } else {
                DialogUtil.showOkDialog(this, R.string.permission_denied, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
