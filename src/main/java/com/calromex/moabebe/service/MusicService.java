/*
 * Plays a queue of songs through one MediaPlayer in a service that activities bind to through
 * MusicBinder. A caller sets the queue with setList, picks an index with setSong and calls
 * playSong, which resets the player, chooses a local path, a complete cached download or the
 * stream URL, and prepares asynchronously. onPrepared then takes audio focus, starts playback,
 * saves the index and shows a foreground notification. Completion advances with playNext, and
 * playSong skips songs whose source cannot be set until the whole queue has failed in a row. The
 * queue is a static field, cleared in onDestroy, and the attached activity's loading view is shown
 * while preparing and hidden on prepare, completion or error.
 */
package com.calromex.moabebe.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import com.calromex.moabebe.R;
import com.calromex.moabebe.activity.MusicPlayerActivity;
import com.calromex.moabebe.listener.MusicServiceListener;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.NotificationUtil;
import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    private final String TAG = "MusicService";

    public static final String ACTION_STOP = "com.calromex.moabebe.action.STOP";
    public static final String ACTION_PLAY = "com.calromex.moabebe.action.PLAY";
    public final static String PLAY_ICON_STATE = "PLAY_ICON_STATE";
    /**
     * Activity whose layout_loading view is shown and hidden around preparation; while null, no
     * view is touched.
     */
    private Activity activity = null;

    //media player
    private MediaPlayer mediaPlayer;
    /**
     * Static, so it is shared by every instance of the service until onDestroy sets it to null;
     * setList stores a clone and getList returns one.
     */
    private static ArrayList<Song> songList = null;
    /**
     * Index into songList of the song being prepared or played; playNext and playPrev wrap it at
     * the ends of the queue, and onPrepared saves it to preferences.
     */
    private int songPosition;
    private final IBinder binder = new MusicBinder();
    private String songTitle = "";
    private String musicUrl = "";
    /**
     * Expected byte size of the current song, compared with the cached file's length to tell a
     * finished download from a partial one.
     */
    private long songLength = 0;
    AudioManager am;

    private MusicServiceListener listener;
    Song currentSong = null;
    /**
     * Counts onError calls across songs; it is reset only when it passes 10, not by a successful
     * play.
     */
    private int errorCount = 0;
    /**
     * Consecutive setDataSource failures; set back to zero once a source is accepted or once the
     * whole queue has failed.
     */
    private int sourceErrorCount = 0;

    /**-서비스 최초 실행 시*/
    @Override
    public void onCreate() { // called when created, runs first.
        super.onCreate();
        songPosition = 0;
        mediaPlayer = new MediaPlayer();

        // The player must exist before initMusicPlayer configures it; the AudioManager fetched
        // next is used by the focus methods.
        initMusicPlayer();

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**-MediaPlayer 초기화 */
    public void initMusicPlayer() {
        // The partial wake lock keeps the CPU running during playback with the screen off; the
        // three listeners route prepare, completion and error events back to this service.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.e(TAG, "onUnbind()");
        // Returning false asks that onRebind not be called when clients bind again.
        return false;
    }

    /**
     * music play 준비 완료되었을 때 호출
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Hides the loading view that playSong made visible before preparing.
        if (activity != null) {
            activity.findViewById(R.id.layout_loading).setVisibility(View.GONE);
        }
        // Focus is requested just before starting; tryToGetAudioFocus makes no request when focus
        // is already recorded as held.
        tryToGetAudioFocus();
        player.start();
        LogUtil.d(TAG, "onPrepared(), songPosn : " + songPosition);

        // Saves the index of the song that actually started, not the one first requested, since
        // failed sources may have skipped ahead.
        PrefManager.setMusicPlayerIndex(this, songPosition);

        showPlayerNotification();

        if (listener != null) {
            listener.onPlayStarted();
        }
    }

    /**
     * Service 시작 후, startService(intent) 호출될 때 message 받음
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //check for empty-actionstring intents
        if (null != intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "-onStartCommand() action : " + action);

            // ACTION_PLAY only rebuilds a player released on permanent focus loss; it does not
            // load or start a song.
            if (ACTION_PLAY.equals(action)) {
                LogUtil.d(TAG, "-onStartCommand(), ACTION_PLAY player : " + mediaPlayer);
                if (null == mediaPlayer) {
                    mediaPlayer = new MediaPlayer();
                    initMusicPlayer();
                }
            } else if (ACTION_STOP.equals(action)) {
                LogUtil.d(TAG, "-onStartCommand(), ACTION_STOP player : " + mediaPlayer);
                // ACTION_STOP acts only while playing, and pausePlayer also gives up focus and
                // removes the foreground notification.
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    pausePlayer();
                }
            }
        }

        //we want the service to continue running until it is explicitly
        //stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() { // called when destroyed
        // Stops and releases the player, then clears the shared queue, so a new instance has no
        // songs until setList is called again.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        songList = null;

        stopForegroundNotification();
        super.onDestroy();
    }

    public MusicService getMusicService() {
        return this;
    }

    /**
     * The index must lie within the queue given to setList, since playSong reads songList at it
     * directly.
     */
    public void setSong(int songIndex) {
        songPosition = songIndex;
    }

    /**-재생 준비
     * - file 또는 http streaming으로 재생
     * */
    public void playSong() {
        LogUtil.d(TAG, "playSong(), songs : " + (songList != null ? songList.size() : "songs is null"));

        String filePath;
        // A null or empty queue leaves the player untouched. reset returns the player to the idle
        // state that setDataSource requires.
        if (songList != null && songList.size() != 0) {
            this.mediaPlayer.reset();
            //get song
            currentSong = songList.get(songPosition);
            songTitle = currentSong.getTitle();
            musicUrl = currentSong.getMusicUrl();
            songLength = currentSong.getLength();
            filePath = currentSong.getMusicPath();

            // A song without a local path plays from its URL, unless ensureSongCached reports a
            // complete copy in the music directory, which is then played instead; a missing copy
            // is downloaded in the background while this play streams.
            if (StringUtil.isEmpty(filePath)) {
                filePath = musicUrl;
                if (ensureSongCached(musicUrl, songLength)) {
                    String fileName = getFilename(musicUrl);
                    filePath = FileManager.getInstance().getMusicDirPath(getApplicationContext()).getAbsolutePath() + "/" + fileName;
                }
            }

            //set the data source
            try {
                mediaPlayer.setDataSource(filePath);
            } catch (Exception e) {
                // A source that cannot be set skips to the next song, until every song of the
                // queue has failed in a row.
                if (++sourceErrorCount < songList.size()) {
                    // Example with 3 songs: two failures raise the count to 1 and 2 and each skips
                    // forward, the third reaches 3, resets it and plays nothing.
                    playNext();
                } else {
                    sourceErrorCount = 0;
                }
                e.printStackTrace();
                return;
            }
            // Reset only after a source is accepted, so the count measures failures in a row.
            sourceErrorCount = 0;
            if (activity != null) {
                activity.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
            }

            // Preparation runs asynchronously; playback begins in onPrepared.
            this.mediaPlayer.prepareAsync();
        }
    }

    /**
     * Returned from onBind so a bound client gets this service instance and calls its methods
     * directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /** 재생완료시 */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.d(TAG, "onCompletion");
        if (activity != null) {
            activity.findViewById(R.id.layout_loading).setVisibility(View.GONE);
        }
        // reset puts the finished player back to idle before playNext sets a new source; playNext
        // wraps from the last song to the first, so the queue loops.
        mp.reset();
        playNext();
    }

    /**
     * error 발생했을 때
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // For errors 1 to 10 the player is reset and false is returned, which makes MediaPlayer
        // call onCompletion and so move to the next song. On the 11th the count goes back to 0, a
        // toast is shown and true is returned, so onCompletion is not called and playback stops.
        boolean bRet = true;
        errorCount++;
        if (activity != null) {
            activity.findViewById(R.id.layout_loading).setVisibility(View.GONE);
        }
        if (errorCount > 10) {
            errorCount = 0;

            Toast.makeText(getApplicationContext(), R.string.play_network_error, Toast.LENGTH_LONG).show();
        } else {
            mp.reset();
            bRet = false;
        }

        return bRet;
    }

    public void setList(ArrayList<Song> theSongs) {
        LogUtil.e(TAG, "setList(), theSongs : " + (theSongs != null ? theSongs.size() : "theSongs is null"));
        if (songList != null) {
            songList.clear();
        }
        // theSongs must not be null, as clone is called on it unconditionally; the clone is
        // shallow, so the Song objects are shared with the caller.
        songList = (ArrayList<Song>) theSongs.clone();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Gain rebuilds a player released on permanent loss without starting it, as it has no
            // source yet; otherwise it resumes a paused player, and full volume undoes any
            // ducking.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    initMusicPlayer();
                } else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                if (mediaPlayer != null) {
                    // Releasing and nulling the player means a later gain or ACTION_PLAY builds a
                    // fresh one.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }


    /**
     * Copies the URL's response body into destFile in 1 KB chunks on a worker thread. The result
     * is "done" even after an IOException, so a broken download leaves a short file that
     * ensureSongCached later detects by size and deletes.
     */
    public class BackgroundDownTask extends AsyncTask<Void, Void, String> {
        String url;
        File destFile;

        public BackgroundDownTask(String url, File destFile) {
            this.url = url;
            this.destFile = destFile;
        }

        protected String doInBackground(Void... params) {
            int read = -1;
            byte[] buff = new byte[1024];
            FileOutputStream output;
            InputStream input;
            try {
                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);

                c.connect();

                output = new FileOutputStream(destFile);
                input = c.getInputStream();
                while ((read = input.read(buff)) != -1) {
                    output.write(buff, 0, read);
                }

                output.close();
                input.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return "done";
        }

        protected void onPostExecute(String result) {
            if (result.equals("done")) {
            }
        }
    }

    /**
     * Returns the last segment of the URL path, without the query; a path of /a/b/song.mp3 gives
     * song.mp3, and /a/b/ gives b because split drops trailing empty strings.
     */
    public String getFilename(String url) {
        URL mUrl;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mUrl = null;
        }
        String fileName = mUrl.getPath();
        String[] pathArr = fileName.split("/");
        fileName = pathArr[pathArr.length - 1];
        return fileName;
    }

    /** 다운로드된 파일인지 아닌지 여부 파악 */
    private boolean ensureSongCached(String url, long songLength) {

        // Local_url = BaseFolder + file name
        String fileName = getFilename(url);
        File dirPath = FileManager.getInstance().getMusicDirPath(getApplicationContext());
        File destFile = new File(dirPath, fileName);

        // The music directory is created on first use together with a .nomedia file, which keeps
        // the media scanner from indexing the cached songs.
        if (!dirPath.exists()) {
            if (!dirPath.mkdirs()) {
                return false;
            } else {
                // create no media file
                File noMediaFile = new File(dirPath, ".nomedia");
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        if (destFile.exists()) {
            long localSongSize = destFile.length();
            // A cached file counts only if non-empty and exactly songLength bytes; with songLength
            // 4000000, a 1500000-byte leftover is deleted and fetched again.
            if (localSongSize > 0 && localSongSize == songLength) {
                return true;
            } else {
                // delete not completed file
                destFile.delete();
            }
        }

        try {
            // If the empty file cannot be created, no download is started.
            destFile.createNewFile();
        } catch (IOException e2) {
            return false;
        }
        // 파일이 없다면 파일 다운로드로 mediaplayer 실행, 정상 다운시 재실행 시에는 다운로드 된 파일로 mediaplayer 실행

        BackgroundDownTask down = new BackgroundDownTask(url, destFile);
        // The download runs in the background, so false is returned even after it starts.
        down.execute();
        return false;
    }

    /**
     * Play
     */
    @SuppressWarnings("deprecation")
    private void tryToGetAudioFocus() {
        LogUtil.d(TAG, "tryToGetAudioFocus");
        // A request is made only while focus is not recorded as held, and the state changes only
        // when the system grants it.
        if (audioFocusState != AUDIO_FOCUSED) {
            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_FOCUSED;
            }
        }
    }

    // an audio focus state
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    // audio focus_no_focus_no_duck
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // audio focus_no_focus_can_duck
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // audio focus_focused
    private static final int AUDIO_FOCUSED = 2;

    /**
     * Stop
     */
    @SuppressWarnings("deprecation")
    private void giveUpAudioFocus() {
        LogUtil.d(TAG, "giveUpAudioFocus");
        // Abandons only held focus, and records the loss only when the system confirms it.
        if (audioFocusState == AUDIO_FOCUSED) {
            if (am.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
            }
        }
    }

    public void pausePlayer() {
        // Pausing keeps the player prepared so go can resume it; stopForeground(true) removes the
        // notification and foreground status.
        mediaPlayer.pause();
        giveUpAudioFocus();
        stopForegroundNotification();
    }

    /**
     * 앱의 포그라운드에서 실행시키기위해 Status bar에 unclosable한 Notification을 띄운다.
     */
    private void showPlayerNotification() {
        Intent actionIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Looks up a raw resource named player_bg_ plus a number from
        // MusicPlayerActivity.randomRange(1, 20); getIdentifier gives 0 when no resource has that
        // name.
        int bgResId = getResources().getIdentifier("player_bg_" + MusicPlayerActivity.randomRange(1, 20), "raw", getPackageName());
        NotificationUtil.showPlayerForegroundNoti(this, bgResId, getResources().getString(R.string.playing_text), songTitle, actionIntent);
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * With 5 songs, index 4 wraps to 0; the queue must be non-null.
     */
    public void playNext() {
        songPosition++;
        if (songPosition >= songList.size()) {
            songPosition = 0;
        }
        playSong();
    }

    /**
     * With 5 songs, index 0 wraps to 4.
     */
    public void playPrev() {
        songPosition--;
        if (songPosition < 0) {
            songPosition = songList.size() - 1;
        }
        playSong();
    }


    public int getDur() {
        return mediaPlayer.getDuration();
    }

    public void seek(int posn) {
        mediaPlayer.seekTo(posn);
    }

    public int getPosn() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Resumes after pausePlayer without preparing again: takes focus, restarts, restores the
     * notification and notifies the listener as onPrepared does, but saves no index.
     */
    public void go() {
        tryToGetAudioFocus();
        mediaPlayer.start();
        showPlayerNotification();
        if (listener != null) {
            listener.onPlayStarted();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Returns a shallow copy, so callers cannot change the queue's order or size.
     */
    public ArrayList<Song> getList() {
        return (ArrayList<Song>) songList.clone();
    }

    public void setMusicServiceListener(MusicServiceListener listener) {
        this.listener = listener;
    }

    public Song getSongInfo() {
        return this.currentSong;
    }

    /** Time System */
    public String[] showPlaytime() {
        // Returns elapsed then total time, each as mm:ss, or hh:mm:ss when the hour is not zero;
        // 3725000 ms gives 01:02:05 and 185000 ms gives 03:05. Hours wrap at 24.
        int finalTime = mediaPlayer.getDuration();
        int finalSec = finalTime / 1000 % 60;
        int finalMin = finalTime / (1000 * 60) % 60;
        int finalHour = finalTime / (1000 * 60 * 60) % 24;
        int startedTime = mediaPlayer.getCurrentPosition();
        int startedSec = startedTime / 1000 % 60;
        int startedMin = startedTime / (1000 * 60) % 60;
        int startedHour = startedTime / (1000 * 60 * 60) % 24;
        String hTime = "" + finalHour;
        String min = "" + finalMin;
        String sec = "" + finalSec;
        String eHour = "" + startedHour;
        String eMin = "" + startedMin;
        String eSec = "" + startedSec;
        if (("" + finalHour).length() == 1) hTime = "0" + hTime;
        if (("" + finalMin).length() == 1) min = "0" + min;
        if (("" + finalSec).length() == 1) sec = "0" + sec;
        if (("" + startedHour).length() == 1) eHour = "0" + eHour;
        if (("" + startedMin).length() == 1) eMin = "0" + eMin;
        if (("" + startedSec).length() == 1) eSec = "0" + eSec;
        if (eHour.equals("00")) {
            eHour = eMin + ":" + eSec;
        } else eHour = eHour + ":" + eMin + ":" + eSec;
        if (hTime.equals("00")) {
            hTime = min + ":" + sec;
        } else hTime = hTime + ":" + min + ":" + sec;
        return new String[]{eHour, hTime};
    }

    /**
     * Keeps the top-left square of the shorter side and masks it to a circle: the oval is drawn
     * first, and SRC_IN keeps bitmap pixels only where the oval lies. The input bitmap is
     * recycled, so it must not be used afterwards.
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {

        int min;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            min = bitmap.getWidth();
        } else {
            min = bitmap.getHeight();
        }

        Bitmap _bitmap = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(_bitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, min, min);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return _bitmap;
    }
}
