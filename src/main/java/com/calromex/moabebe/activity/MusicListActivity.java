/*
 * Shows the server's song list with a checkbox on each row and starts the player with the checked
 * songs. onCreate binds MusicService, reads the play-icon flag from the intent and starts the list
 * request. handleMusicListResponse parses the JSON into Song objects, and setupAdapter puts them
 * in the ListView. Each Song's own selected flag holds the selection, and both row clicks and the
 * listen-all button change it. Listen-select copies the checked songs, stops the service, saves
 * them to preferences and opens MusicPlayerActivity, while finish always leads back to
 * MainActivity.
 */
package com.calromex.moabebe.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calromex.moabebe.Constants;
import com.calromex.moabebe.R;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.APICode;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MusicListActivity";

    /**
     * onActivityResult updates the now-playing button only for this request code.
     */
    public static final int REQUEST_CODE_PLAYER = 1000;

    ListView listView;
    ArrayList<Song> songs;
    /**
     * Read from the launching intent in onCreate and, within this class, only written to the log.
     */
    String songId;

    /**
     * Both are set in onServiceConnected; musicService is null until the binding completes and
     * again after a disconnect.
     */
    MusicService.MusicBinder binder;
    MusicService musicService = null;

    /**
     * Set from the MusicService.PLAY_ICON_STATE extra; it shows the now-playing button and, in
     * setupAdapter, allows saved selections to be restored.
     */
    boolean playIconState = false;

    /**
     * On connect the now-playing button is shown if playback is already running, so it reflects a
     * service that outlived an earlier screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (MusicService.MusicBinder) iBinder;
            musicService = binder.getService();
            if (musicService.isPlaying()) {
                mAq.id(R.id.ib_playing).visible();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.e(TAG, "onServiceDisconnected(), ComponentName : " + arg0);
            // onDestroy unbinds only while this is non-null.
            musicService = null;
        }
    };

    /**
     * Null until the first list response is parsed; the listen-all branch of onClick depends on
     * that.
     */
    MusicAdapter adapter;

    /**
     * Builds a new adapter over songs on every call, and sets it even for an empty list so the
     * empty view shows. Saved selections are restored only if the service is already bound when
     * the list arrives: each song whose ID savePlayList stored is checked again.
     */
    private void setupAdapter() {
        if (songs != null && songs.size() > 0) {
            if (musicService != null && playIconState == true) {
                String[] selectedIdArray = PrefManager.getMusicListSelectItemIndexArray(this);
                for (int i = 0; i < selectedIdArray.length; i++) {
                    for (Song song : songs) {
                        if (selectedIdArray[i].equals(String.valueOf(song.getID()))) {
                            song.setSelected(true);
                        }
                    }
                }
            }
        }
        adapter = new MusicAdapter(songs);
        listView.setAdapter(adapter);
    }

    /**
     * IDs are stored as strings so that setupAdapter can compare them with
     * String.valueOf(song.getID()), e.g. songs with IDs 7 and 12 give {"7", "12"}. The full list
     * is saved as well, because MusicPlayerActivity reloads it from preferences when it starts
     * without a list extra.
     */
    private void savePlayList(ArrayList<Song> songs) {
        LogUtil.d(TAG, "savePlayListArray(), pref save list : " + (songs == null ? "list is null" : songs.size()));
        String[] songIdArray = new String[songs.size()];
        for (int i = 0; i < songIdArray.length; i++) {
            songIdArray[i] = String.valueOf(songs.get(i).getID());
        }
        PrefManager.setMusicListSelectItemIndexArray(this, songIdArray);
        PrefManager.setMusicPlayerList(this, songs);
    }


    private void loadMusicList() {
        // The loading overlay and the request message cover the empty view until the response
        // arrives.
        mAq.find(R.id.layout_loading).visible();

        mAq.find(R.id.tv_empty).text(R.string.text_music_list_request);

        // A fresh empty list lets the listen-select loop run over no songs if it is pressed before
        // the response arrives.
        songs = new ArrayList<Song>();

        mAq.ajax(APIUtil.MUSIC_LIST_URL, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                handleMusicListResponse(url, json, status);
            }
        });

    }

    /**
     * The loading overlay is hidden and the empty text becomes the empty-list message first, so a
     * null or unparseable response still leaves the empty view with a meaningful message.
     */
    private void handleMusicListResponse(String url, JSONObject json, AjaxStatus status) {
        mAq.find(R.id.layout_loading).gone();
        mAq.find(R.id.tv_empty).text(R.string.text_music_list_empty);

        if (json != null) {
            LogUtil.d(TAG, "ajax callback url : " + url);
            LogUtil.d(TAG, "ajax callback json : " + json.toString());

            try {
                if (json != null) {
                    // Cleared before refilling so a repeated response does not duplicate rows.
                    songs.clear();
                    JSONArray jsonSongs = json.getJSONArray(APICode.Key.DATA);
                    for (int i = 0; i < jsonSongs.length(); i++) {
                        JSONObject jsonSong = jsonSongs.getJSONObject(i);
                        // getLong and getString throw JSONException when a key is missing or has
                        // the wrong type; that ends the loop, and setupAdapter is then skipped,
                        // leaving songs partly filled and the old adapter in place.
                        long id = jsonSong.getLong("id");
                        String title = jsonSong.getString("title");
                        String artist = jsonSong.getString("artist");
                        String musicUrl = jsonSong.getString("music_url");
                        String coverUrl = jsonSong.getString("cover_url");
                        long length = jsonSong.getLong("length");

                        Song song = new Song(id, title, artist, musicUrl, coverUrl, length);
                        songs.add(song);
                    }
                    LogUtil.d(TAG, "music list get complete, total size : " + songs.size());
                    // The adapter is rebuilt only after every entry has parsed.
                    setupAdapter();
                } else {
                    showToast(getString(R.string.error_network));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "ajax callback json Error : " + e.getMessage());
            }

        } else {
            LogUtil.e(TAG, "ajax callback is null, json : " + json);
        }
    }

    /**
     * Every way out of this screen, the back button included, opens MainActivity with the main
     * URL; CLEAR_TOP brings an existing MainActivity forward and removes the activities above it.
     */
    @Override
    public void finish() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra(Constants.EXTRA_URL, APIUtil.getURL(APIUtil.URL_MAIN));
        startActivity(mainIntent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PLAYER) {
            if (musicService.isPlaying()) {
                mAq.id(R.id.ib_playing).visible();
            } else {
                mAq.id(R.id.ib_playing).gone();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_listen_all:
                // Until the list has arrived there is nothing to select.
                if (adapter == null) {
                    break;
                }
                // The first press selects every row and marks the button, and the second clears
                // them all; the flag is not recomputed when rows are toggled one by one.
                allSelected = !allSelected;
                findViewById(R.id.ib_listen_all).setSelected(allSelected);
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.setItemSelected(i, allSelected);
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.ib_listen_select:
                // Checked songs are copied into new Song objects in list order, so the player gets
                // a list separate from the one the adapter edits.
                ArrayList<Song> playSongs = new ArrayList<Song>();

                for (int i = 0; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    if (song.isSelected()) {
                        Song playSong = new Song(song.getID(), song.getTitle(), song.getArtist(), song.getMusicUrl(), song.getCoverUrl(), song.getLength());
                        playSongs.add(playSong);
                    }
                }

                if (playSongs.size() == 0) {
                    showToast(getResources().getString(R.string.msg_play_list_empty));
                    return;
                }

                // Free space is checked before the current playback is stopped, so a failed check
                // leaves the service untouched.
                if (FileManager.getInstance().validationSpace(true, FileManager.FREE_SPACE_MUSIC) == false) {
                    showToast(R.string.msg_no_space_music);
                    return;
                }

                // ACTION_STOP ends the previous playback before the new list is handed over.
                Intent intent = new Intent(this, MusicService.class);
                intent.setAction(MusicService.ACTION_STOP);
                startService(intent);

                savePlayList(playSongs);

                Intent listenIntent = new Intent(this, MusicPlayerActivity.class);
                // REORDER_TO_FRONT reuses an existing player instance, which receives this intent
                // through its onNewIntent.
                listenIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                listenIntent.putParcelableArrayListExtra(Constants.EXTRA_KEY_MUSIC_LIST, playSongs);
                startActivity(listenIntent);
                break;

            case R.id.ib_playing:
                // No list extra is sent; a newly created player falls back to the list saved in
                // preferences.
                Intent playerIntent = new Intent(this, MusicPlayerActivity.class);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(playerIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);

        mAq.id(R.id.tv_title).text(getResources().getString(R.string.title_music_list));
        mAq.id(R.id.ib_playing).gone();

        // The handler is looked up by method name, so renaming onBackPressed or onClick breaks
        // these bindings.
        mAq.id(R.id.back_layout).clicked(this, "onBackPressed");
        mAq.id(R.id.ib_listen_all).clicked(this, "onClick");
        mAq.id(R.id.ib_listen_select).clicked(this, "onClick");
        mAq.id(R.id.ib_playing).clicked(this, "onClick");

        listView = (ListView) findViewById(R.id.lv_music);
        // The empty view shows while the adapter is missing or has no rows.
        listView.setEmptyView(findViewById(R.id.empty_view));

        songId = getIntent().getStringExtra(Constants.EXTRA_KEY_SONG_ID);

        LogUtil.d(TAG, "onCreate(), mMusicList : " + songs);
        LogUtil.d(TAG, "onCreate(), mSongId : " + songId);

        Intent serviceIntent = new Intent(this, MusicService.class);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        loadMusicList();

        playIconState = getIntent().getBooleanExtra(MusicService.PLAY_ICON_STATE, false);
        if (playIconState == true) {
            mAq.id(R.id.ib_playing).visible();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.e(TAG, "onDestroy(), musicSrv : " + musicService);
        if (musicService != null) {
            // Unbinding happens only after a connection has arrived.
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private View container;
        private TextView titleView;
        private TextView artistView;
        private ImageButton checkBox;
    }

    boolean allSelected = false;

    /**
     * Holds the same list instance passed in, so selections made here are visible in the
     * activity's songs list when listen-select runs.
     */
    class MusicAdapter extends BaseAdapter {
        private final String tag = "MusicAdapter";
        private ArrayList<Song> songs;

        public MusicAdapter(ArrayList<Song> songs) {
            this.songs = songs;
        }

        public void setItemSelected(int index, boolean isSelected) {
            this.songs.get(index).setSelected(isSelected);
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A null convertView means a new row must be inflated; otherwise the holder stored in
            // its tag is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_music_list, parent, false);

                holder = new ViewHolder();
                holder.container = convertView.findViewById(R.id.item_container);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.artistView = (TextView) convertView.findViewById(R.id.tv_artist);
                holder.checkBox = (ImageButton) convertView.findViewById(R.id.ib_checkbox);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Song song = songs.get(position);
            holder.titleView.setText(song.getTitle());
            holder.artistView.setText(song.getArtist());
            // Redrawn from the model on every bind, because a recycled row still shows the state
            // of the song it showed before.
            holder.checkBox.setSelected(songs.get(position).isSelected());

            // The tag is reset on every bind, so the shared listener reads the row's current
            // position rather than the one it was created for.
            holder.container.setTag(position);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view and the Song are toggled together so that a later rebind draws the
                    // same state.
                    View checkBox = v.findViewById(R.id.ib_checkbox);
                    boolean isSelected = !checkBox.isSelected();
                    int index = (Integer) v.getTag();
                    checkBox.setSelected(isSelected);
                    songs.get(index).setSelected(isSelected);

                    LogUtil.d(tag, "onClick(), position : " + index + ", isSelected : " + checkBox.isSelected());
                }
            });

            return convertView;
        }
    }

}
