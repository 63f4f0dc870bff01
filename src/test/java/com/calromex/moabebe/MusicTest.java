/*
 * Exercises the music list, the music player screen and MusicService together, with the
 * media-player shadow acting as the decoder. A data source plays only once a MediaInfo is
 * registered for it, and errors or exceptions can be scheduled per source. @Before registers songs
 * 1 and 2 as 180,000 ms and 200,000 ms tracks under both their backend URL and their cache file,
 * so playback works whether the service streams or reads the cache. Tests hand songs() to the
 * shared service, through play() or the player activity, and wait for isPlaying before acting.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calromex.moabebe.activity.MainActivity;
import com.calromex.moabebe.activity.MusicListActivity;
import com.calromex.moabebe.activity.MusicPlayerActivity;
import com.calromex.moabebe.model.Song;
import com.calromex.moabebe.service.MusicService;
import com.calromex.moabebe.util.APIUtil;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.PrefManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MusicTest extends AppTest {

    /**
     * The application context used for preferences, strings, files and shadow lookups throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService service;

    /**
     * Backend download address of song n; cached(n) is the local file for the same song.
     */
    private static String url(int n) {
        return server.baseUrl() + "/files/song" + n + ".mp3";
    }

    /** The decoder: the source plays for the given time. */
    private static ShadowMediaPlayer.MediaInfo decodes(String source, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        // Registering info for a source lets the shadow prepare it; the same MediaInfo is returned
        // so a caller can schedule errors on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    /** The decoder: song n plays for the given time, streamed or from its cached file. */
    private ShadowMediaPlayer.MediaInfo decodesSong(int n, int durationMs) {
        // The streamed URL and the cache path share one MediaInfo, so an error scheduled on the
        // returned object fires whichever source the service picks.
        ShadowMediaPlayer.MediaInfo info = decodes(url(n), durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached(n).getPath()), info);
        return info;
    }

    /**
     * The file the service caches song n into, inside the music directory from FileManager.
     */
    private File cached(int n) {
        return new File(FileManager.getInstance().getMusicDirPath(app), "song" + n + ".mp3");
    }

    @Before
    public void deviceWithSpaceAndAService() {
        freeSpace(1_000_000);
        service = bindableMusicService();
        // These durations give the 03:00 end time the player shows for song 1.
        decodesSong(1, 180000);
        decodesSong(2, 200000);
    }

    /**
     * The last numbers are 6000 and 7000; 6000 is the length the caching test waits for the cache
     * file of song 1 to reach.
     */
    private static ArrayList<Song> songs() {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(new Song(1, "아기 자장가", "모아 합창단", url(1), "", 6000));
        songs.add(new Song(2, "숲속의 아침", "모아 악단", url(2), "", 7000));
        return songs;
    }

    private MediaPlayer player() {
        // Read by reflection; it is null once the service has released its player.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /**
     * Builds the list screen and waits until the ListView has an adapter, which shows the song
     * list has loaded.
     */
    private MusicListActivity list() {
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        waitFor(() -> ((ListView) activity.findViewById(R.id.lv_music)).getAdapter() != null);
        waitFor(() -> true);
        return activity;
    }

    @Test
    public void songListChecksRowsAndOpensThePlayerWithTheCheckedSongs() {
        MusicListActivity activity = list();
        ListView listView = (ListView) activity.findViewById(R.id.lv_music);
        assertEquals(2, listView.getAdapter().getCount());
        View row = listView.getChildAt(1);
        assertEquals("숲속의 아침", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("모아 악단", ((TextView) row.findViewById(R.id.tv_artist)).getText().toString());

        // With nothing checked, listening to the selection only shows the empty-playlist toast.
        activity.findViewById(R.id.ib_listen_select).performClick();
        waitFor(() -> true);
        assertEquals(app.getString(R.string.msg_play_list_empty), ShadowToast.getTextOfLatestToast());
        // Listen-all toggles: the first click checks every row and the second unchecks them;
        // tapping the second row's container then checks only that row.
        activity.findViewById(R.id.ib_listen_all).performClick();
        settle();
        assertTrue(listView.getChildAt(0).findViewById(R.id.ib_checkbox).isSelected());
        activity.findViewById(R.id.ib_listen_all).performClick();
        settle();
        assertFalse(listView.getChildAt(0).findViewById(R.id.ib_checkbox).isSelected());
        row.findViewById(R.id.item_container).performClick();
        assertTrue(row.findViewById(R.id.ib_checkbox).isSelected());

        // With 10 free space the selection is refused with the no-space toast; once space is
        // restored it goes through.
        freeSpace(10);
        activity.findViewById(R.id.ib_listen_select).performClick();
        waitFor(() -> true);
        assertEquals(app.getString(R.string.msg_no_space_music), ShadowToast.getTextOfLatestToast());
        freeSpace(1_000_000);
        activity.findViewById(R.id.ib_listen_select).performClick();
        // Starting a new selection first sends ACTION_STOP to the music service. It then opens the
        // player with only the checked song and saves the same list in preferences.
        assertTrue(startedServiceActions().contains(MusicService.ACTION_STOP));
        Intent player = nextStarted(activity);
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        ArrayList<Song> chosen = player.getParcelableArrayListExtra("song_list");
        assertEquals(1, chosen.size());
        assertEquals("숲속의 아침", chosen.get(0).getTitle());
        assertEquals("숲속의 아침", PrefManager.getMusicPlayerList(app).get(0).getTitle());

        // A list opened with PLAY_ICON_STATE true restores its checks from the saved player list,
        // so only the second row comes back checked.
        MusicListActivity again = Robolectric.buildActivity(MusicListActivity.class,
                new Intent().putExtra("PLAY_ICON_STATE", true)).setup().get();
        ListView againList = (ListView) again.findViewById(R.id.lv_music);
        waitFor(() -> againList.getAdapter() != null);
        settle();
        assertFalse(againList.getChildAt(0).findViewById(R.id.ib_checkbox).isSelected());
        assertTrue("the chosen song comes back checked", againList.getChildAt(1).findViewById(R.id.ib_checkbox).isSelected());

        // Back goes to MainActivity with the user main page as the url.
        activity.findViewById(R.id.back_layout).performClick();
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(APIUtil.getURL("/userInfo/main"), main.getStringExtra("url"));
    }

    @Test
    public void anEmptyOrBrokenListShowsTheEmptyText() {
        // An entry holding only an id is not a valid song; once the backend serves it, the whole
        // list fails to load.
        Map<String, Object> broken = new HashMap<>();
        broken.put("id", "9");
        // Copy of the backend list, restored in finally so other tests still see the two songs
        // even when an assertion here fails.
        ArrayList<Map<String, Object>> songs = new ArrayList<>(server.songs);
        String empty = app.getString(R.string.text_music_list_empty);
        try {
            server.songs.add(broken);
            MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
            TextView emptyText = (TextView) activity.findViewById(R.id.tv_empty);
            waitFor(() -> empty.contentEquals(emptyText.getText()));
            assertEquals(empty, emptyText.getText().toString());
            assertNull(((ListView) activity.findViewById(R.id.lv_music)).getAdapter());
            // With no adapter, listen-all has nothing to select and its button stays unselected.
            activity.findViewById(R.id.ib_listen_all).performClick();
            assertFalse("nothing is selected before the list arrives", activity.findViewById(R.id.ib_listen_all).isSelected());

            // An empty but valid list yields an adapter with zero rows and shows empty_view.
            server.songs.clear();
            activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
            ListView listView = (ListView) activity.findViewById(R.id.lv_music);
            waitFor(() -> listView.getAdapter() != null);
            settle();
            assertEquals(0, listView.getAdapter().getCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        } finally {
            server.songs.clear();
            server.songs.addAll(songs);
        }
    }

    private MusicPlayerActivity player(Intent intent) {
        // The phone-state permission is granted before setup so the activity can follow the call
        // state; the helper returns only once the service is playing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, intent.setClass(app, MusicPlayerActivity.class)).setup().get();
        waitFor(service::isPlaying);
        return activity;
    }

    @Test
    public void playerPlaysTheSongsAndItsButtonsDriveTheService() {
        MusicPlayerActivity activity = player(new Intent().putParcelableArrayListExtra("song_list", songs()));
        assertTrue(service.isPlaying());
        waitFor(() -> "아기 자장가".contentEquals(((TextView) activity.findViewById(R.id.music_title)).getText()));
        assertEquals("모아 합창단", ((TextView) activity.findViewById(R.id.music_artist)).getText().toString());
        // 180,000 ms from @Before is shown as 03:00.
        assertEquals("03:00", ((TextView) activity.findViewById(R.id.playtime_right)).getText().toString());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        // Previous from the first song wraps to the last, and next from the last wraps back to the
        // first.
        activity.findViewById(R.id.btn_previous).performClick();
        waitFor(service::isPlaying);
        assertEquals("숲속의 아침", service.getSongInfo().getTitle());
        activity.findViewById(R.id.btn_next).performClick();
        waitFor(service::isPlaying);
        assertEquals("아기 자장가", service.getSongInfo().getTitle());

        // Pausing also takes the service out of the foreground; the second click resumes at once.
        activity.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        activity.findViewById(R.id.btn_play).performClick();
        assertTrue(service.isPlaying());

        // A ringing call pauses the music.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> true);
        assertFalse(service.isPlaying());

        // Stop returns to the list with PLAY_ICON_STATE true.
        activity.findViewById(R.id.btn_stop).performClick();
        Intent back = nextStarted(activity);
        assertEquals(MusicListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("PLAY_ICON_STATE", false));

        // Empty permission results count as denied and are shown in a dialog.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_denied), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void playerChangesItsBackgroundAndCloseStopsTheService() {
        // With no intent extras, the player takes the list saved in preferences and starts with
        // its first song.
        PrefManager.setMusicPlayerList(app, songs());
        org.robolectric.android.controller.ActivityController<MusicPlayerActivity> controller =
                Robolectric.buildActivity(MusicPlayerActivity.class, new Intent(app, MusicPlayerActivity.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.setup();
        waitFor(service::isPlaying);
        assertEquals("아기 자장가", service.getSongInfo().getTitle());
        ImageView art = (ImageView) controller.get().findViewById(R.id.player_album_artbox);
        // Allows up to three waits for the album art to reach player_bg_2, because a single
        // waitFor may end before the background changes.
        for (int i = 0; i < 3 && shadowOf(art.getDrawable()).getCreatedFromResId() != R.raw.player_bg_2; i++) {
            waitFor(() -> shadowOf(art.getDrawable()).getCreatedFromResId() == R.raw.player_bg_2);
        }
        assertEquals("the background moves on after ten updates", R.raw.player_bg_2, shadowOf(art.getDrawable()).getCreatedFromResId());
        // Close pauses the service, and destroying the activity then stops MusicService.
        controller.get().findViewById(R.id.btn_close).performClick();
        assertFalse(service.isPlaying());
        controller.destroy();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Playback is restarted by hand, and a ringing call no longer pauses it once the player is
        // closed.
        service.go();
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> true);
        assertTrue("a closed player no longer follows calls", service.isPlaying());

        // The stored value "[1]" is not a list of songs, so the player leaves the service with an
        // empty list.
        PrefManager.setValueString(app, "music_player_list", "[1]");
        Robolectric.buildActivity(MusicPlayerActivity.class, new Intent(app, MusicPlayerActivity.class)).setup();
        waitFor(() -> true);
        assertEquals(0, service.getList().size());
    }

    /**
     * Gives the service the list, selects index 0, starts it and waits until playback runs.
     */
    private void play(ArrayList<Song> songs) {
        service.setList(songs);
        service.setSong(0);
        service.playSong();
        waitFor(service::isPlaying);
    }

    @Test
    public void serviceCachesSongsAndPlaysTheCachedFileOfFullSize() throws Exception {
        // The 100-byte cache file is shorter than the 6000 the song declares, so the first play
        // streams from the URL and the cache is rewritten until it holds 6000 bytes.
        File cache = cached(1);
        Files.write(cache.toPath(), new byte[100]);
        play(songs());
        assertEquals(DataSource.toDataSource(url(1)), shadowOf(player()).getDataSource());
        waitFor(() -> cache.length() == 6000);
        assertEquals(6000, cache.length());

        // Once the cache is full size, the second play reads the file and sends no request to the
        // backend.
        int before = server.requests.size();
        play(songs());
        assertEquals(DataSource.toDataSource(cache.getPath()), shadowOf(player()).getDataSource());
        assertEquals(before, server.requests.size());

        // A local path such as a recorded letter is played directly from that path.
        File letter = new File(FileManager.getInstance().getLetterDirPath(app), "letter.wav");
        Files.write(letter.toPath(), new byte[10]);
        decodes(letter.getPath(), 3000);
        ArrayList<Song> letters = new ArrayList<>();
        letters.add(new Song(5, "편지", "", letter.getPath()));
        play(letters);
        assertEquals(DataSource.toDataSource(letter.getPath()), shadowOf(player()).getDataSource());
    }

    @Test
    public void serviceGoesOnToTheNextSongAndStopsSkippingAfterTenErrors() {
        // Song 1 now lasts 1000 ms, and when it ends the service moves on to song 2.
        decodesSong(1, 1000);
        play(songs());
        waitFor(() -> "숲속의 아침".equals(service.getSongInfo().getTitle()));
        assertEquals("숲속의 아침", service.getSongInfo().getTitle());

        // Both songs now fail 10 ms into playback; after these errors the service shows the
        // network-error toast and stops playing.
        decodesSong(1, 1000).scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        decodesSong(2, 1000).scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Cleared so the wait below sees only a toast from this run.
        ShadowToast.reset();
        play(songs());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.play_network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());

        // Setting the data source throws IOException for every source of both songs, and playSong
        // returns with nothing playing.
        for (int n = 1; n <= 2; n++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(url(n)), new IOException("unreadable"));
            ShadowMediaPlayer.addException(DataSource.toDataSource(cached(n).getPath()), new IOException("unreadable"));
        }
        service.setList(songs());
        service.playSong();
        assertFalse(service.isPlaying());
    }

    @Test
    public void stopActionAndAudioFocusLossPauseAndFocusGainResumes() {
        play(songs());
        // ACTION_STOP delivered through onStartCommand pauses playback.
        service.onStartCommand(new Intent(MusicService.ACTION_STOP), 0, 1);
        assertFalse(service.isPlaying());

        service.go();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The listener from the last focus request is called directly to drive focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.1, transient loss pauses, regaining focus resumes at full
        // volume 1.0, and permanent loss releases the media player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(player());
    }
}
