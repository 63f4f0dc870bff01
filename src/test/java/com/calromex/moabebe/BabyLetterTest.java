/*
 * Drives the baby letter list and the recording screen through Robolectric, signed in as the
 * server's first user with its first baby. Letters are seeded straight into the DB as 64-byte WAV
 * files whose durations come from the media shadows. A fake microphone feeds steady bytes to the
 * recorder. Tests press views and answer dialogs and permission requests, then check rows, toasts,
 * files and stored records.
 */
package com.calromex.moabebe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.BackendServer;
import com.calromex.moabebe.activity.BabyLetterActivity;
import com.calromex.moabebe.activity.BabyRecordActivity;
import com.calromex.moabebe.database.DBHelper;
import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.model.UserInfo;
import com.calromex.moabebe.util.FileManager;
import com.calromex.moabebe.util.PrefManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class BabyLetterTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedInWithABaby() throws Exception {
        // Both records are taken from the server's first entries and stored as JSON strings, so
        // the screens see a signed-in user with a baby.
        PrefManager.setUserInfo(app, new UserInfo(new JSONObject(BackendServer.json(server.users.get(0)))).toJSONString());
        PrefManager.setBabyInfo(app, new BabyInfo(new JSONObject(BackendServer.json(server.babies.get(0)))).toJSONString());
        // A million free blocks is enough that space checks pass until a test lowers it.
        freeSpace(1_000_000);
        // The microphone: about 10 ms of silence-free sound per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The 10 ms pause paces the reads so recorded time grows roughly in step with
                    // real time.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // At most 882 bytes per read: 441 16-bit mono samples, which is 10 ms at 44100 Hz.
                int size = Math.min(sizeInBytes, 882);
                for (int i = 0; i < size; i++) {
                    // The i*3 pattern keeps the bytes varied, so the amplitudes are not all zero.
                    audioData[offsetInBytes + i] = (byte) (i * 3);
                }
                return size;
            }
        });
    }

    @After
    public void microphoneOff() {
        ShadowAudioRecord.clearSource();
    }

    /** A saved letter: its WAV file, its row, and what the decoder reports for it. */
    private BabyRecordModel letter(String title, String regDate, int durationMs) throws Exception {
        File dir = FileManager.getInstance().getLetterDirPath(app);
        // The file name is the date's digits, so 2026-12-02 10:00:00 gives 20261202100000.wav.
        File file = new File(dir, regDate.replaceAll("\\D", "") + ".wav");
        // The bytes are never decoded; the duration comes from the two shadows registered below
        // for this path.
        Files.write(file.toPath(), new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        BabyRecordModel model = new BabyRecordModel();
        model.setTitle(title);
        model.setFilePath(dir.getPath());
        model.setFileName(file.getName());
        model.setRegDate(regDate);
        assertTrue(DBHelper.getInstance(app).insertBabyRecordData(model));
        return model;
    }

    private static View row(ListView list, int index) {
        // getChildAt indexes the rows laid out on screen, not adapter positions, so it reaches
        // only visible rows.
        return list.getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void lettersAreListedNewestFirstAndPlayOneAfterAnother() throws Exception {
        // The older letter is inserted first, yet the list is expected newest first.
        letter("첫 편지", "2026-12-01 10:00:00", 65000);
        letter("둘째 편지", "2026-12-10 09:30:00", 30000);
        BabyLetterActivity activity = Robolectric.buildActivity(BabyLetterActivity.class).setup().get();
        Dialog warning = latestDialog();
        assertEquals(app.getString(R.string.msg_letter_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // A condition that never holds makes waitFor run all 100 rounds. Each round idles the
        // looper 50 ms and sleeps 50 ms, so this works as a fixed wait.
        waitFor(() -> false);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View first = row(list, 0);
        assertEquals("둘째 편지", text(first, R.id.tv_title));
        assertEquals("2026-12-10 09:30:00", text(first, R.id.tv_date));
        // A duration of 30000 ms shows as 00:30; the second row's 65000 ms shows as 01:05.
        assertEquals("00:30", text(first, R.id.tv_record_time));
        // The week label depends on the stored baby's birth date and the letter's date; see the
        // blank case at the end.
        assertEquals("22주 0일 (6개월)", text(first, R.id.tv_week));
        assertEquals("01:05", text(row(list, 1), R.id.tv_record_time));
        assertEquals(View.VISIBLE, first.findViewById(R.id.expandable).getVisibility());

        first.findViewById(R.id.ib_play).performClick();
        // While playing, the delete button is hidden.
        waitFor(() -> first.findViewById(R.id.ib_del).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.ib_del).getVisibility());
        SeekBar seekBar = (SeekBar) first.findViewById(R.id.player_seekbar);
        // The seek listener is called as if the user dragged to 20000 ms; the left-time label must
        // then begin with 00:2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        waitFor(() -> text(first, R.id.playtime_left).startsWith("00:2"));
        assertTrue(text(first, R.id.playtime_left).startsWith("00:2"));
        // A second press on play ends playback and brings the delete button back.
        first.findViewById(R.id.ib_play).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ib_del).getVisibility());

        // The top row is the newest, so prev has nowhere to go, and a toast says so.
        first.findViewById(R.id.ib_prev).performClick();
        waitFor(() -> false);
        assertEquals(app.getString(R.string.msg_letter_no_prev), ShadowToast.getTextOfLatestToast());
        // Next moves the expanded row down by one.
        first.findViewById(R.id.ib_next).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.expandable).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.expandable).getVisibility());
        row(list, 1).findViewById(R.id.ib_next).performClick();
        waitFor(() -> false);
        assertEquals(app.getString(R.string.msg_letter_no_next), ShadowToast.getTextOfLatestToast());

        // A blank CHILD_BIRTH should leave the week label empty.
        PrefManager.setBabyInfo(app, new BabyInfo(new JSONObject(BackendServer.json(server.babies.get(0))).put("CHILD_BIRTH", "")).toJSONString());
        ListView undated = (ListView) Robolectric.buildActivity(BabyLetterActivity.class).setup().get().findViewById(android.R.id.list);
        // The latest dialog is still the first screen's warning, so the second opening shows no
        // new dialog.
        assertSame(warning, latestDialog());
        waitFor(() -> row(undated, 0) != null);
        assertEquals("", text(row(undated, 0), R.id.tv_week));
    }

    /**
     * Finds the first laid-out row whose player section is visible, or null when none is on
     * screen.
     */
    private static View expandedRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View expandable = list.getChildAt(i).findViewById(R.id.expandable);
            if (expandable != null && expandable.getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void nextOpensARowBelowTheScreenAndAPlaybackErrorClosesTheScreen() throws Exception {
        for (int i = 0; i < 12; i++) {
            // The twelve letters are dated the 20th down to the 9th, so 편지 0 is newest and heads
            // the list.
            letter("편지 " + i, String.format("2026-12-%02d 10:00:00", 20 - i), 5000);
        }
        ActivityController<BabyLetterActivity> controller = Robolectric.buildActivity(BabyLetterActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        waitFor(() -> expandedRow(list) != null);
        // Eleven next presses walk down to 편지 11. Each wait lasts until a laid-out expanded row
        // shows the expected title, because the later rows start below the screen.
        for (int i = 1; i < 12; i++) {
            expandedRow(list).findViewById(R.id.ib_next).performClick();
            String next = "편지 " + i;
            waitFor(() -> expandedRow(list) != null && next.equals(text(expandedRow(list), R.id.tv_title)));
        }
        assertEquals("편지 11", text(expandedRow(list), R.id.tv_title));

        // The activity's private player field is read so that a playback error can be raised on
        // it.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // An error from the player closes the screen.
        assertTrue(controller.get().isFinishing());
        // Pausing after the error must still run without throwing.
        controller.pause();
    }

    @Test
    public void deletingALetterRemovesItsFileAndRowEvenWhenTheFileIsGone() throws Exception {
        BabyRecordModel kept = letter("남길 편지", "2026-12-01 10:00:00", 5000);
        letter("지울 편지", "2026-12-02 10:00:00", 5000);
        BabyLetterActivity activity = Robolectric.buildActivity(BabyLetterActivity.class).setup().get();
        waitFor(() -> false);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Row 0 is the newer letter, the one meant to go.
        row(list, 0).findViewById(R.id.ib_del).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false);
        List<BabyRecordModel> left = DBHelper.getInstance(app).getBabyRecordList();
        assertEquals(1, left.size());
        assertEquals("남길 편지", left.get(0).getTitle());
        assertFalse(new File(FileManager.getInstance().getLetterDirPath(app), "20261202100000.wav").exists());
        // Footer views are left out of the count, which leaves only the kept row.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

        // The kept letter's file is removed by hand first; deleting must still clear its row.
        new File(kept.getFilePath(), kept.getFileName()).delete();
        row(list, 0).findViewById(R.id.ib_del).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false);
        assertEquals(0, DBHelper.getInstance(app).getBabyRecordTotalCount());
    }

    @Test
    public void recordButtonNeedsABabyRoomAndSpace() throws Exception {
        BabyLetterActivity activity = Robolectric.buildActivity(BabyLetterActivity.class).setup().get();
        activity.findViewById(R.id.ib_talkbaby).performClick();
        // With space available and a baby stored, the record button opens the recording screen.
        assertEquals(BabyRecordActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Ten free blocks are too few to record.
        freeSpace(10);
        activity.findViewById(R.id.ib_talkbaby).performClick();
        waitFor(() -> false);
        assertEquals(app.getString(R.string.msg_no_space_record), ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 300; i++) {
            // Three hundred letters with distinct dates: i / 60 picks the day from 1 to 5, and i %
            // 60 the minute and second. So i = 61 gives 2026-11-02 10:01:01 and its own file name.
            letter("편지 " + i, String.format("2026-11-%02d 10:%02d:%02d", 1 + i / 60, i % 60, i % 60), 1000);
        }
        activity = Robolectric.buildActivity(BabyLetterActivity.class).setup().get();
        activity.findViewById(R.id.ib_talkbaby).performClick();
        waitFor(() -> false);
        // Space is still 10 blocks here, yet the expected toast is the count limit.
        assertEquals(app.getString(R.string.msg_letter_tdtd_over_count), ShadowToast.getTextOfLatestToast());

        // An empty baby record blocks recording with its own toast.
        PrefManager.setBabyInfo(app, "");
        activity = Robolectric.buildActivity(BabyLetterActivity.class).setup().get();
        activity.findViewById(R.id.ib_talkbaby).performClick();
        waitFor(() -> false);
        assertEquals(app.getString(R.string.msg_letter_baby_empty), ShadowToast.getTextOfLatestToast());
    }

    private static void press(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static void hold(View heart, long ms) throws InterruptedException {
        press(heart, MotionEvent.ACTION_DOWN);
        // A condition that already holds skips the rounds and idles the looper once, which
        // delivers the press.
        waitFor(() -> true);
        // The hold length is real time, which the microphone's paced reads follow.
        Thread.sleep(ms);
        press(heart, MotionEvent.ACTION_UP);
        waitFor(() -> true);
    }

    private BabyRecordActivity recorder() {
        // Both permissions are granted before the screen starts, so it asks for none.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(BabyRecordActivity.class).setup().get();
    }

    private File onlyLetterFile() {
        // Exactly one file must exist: the recording in progress.
        File[] files = FileManager.getInstance().getLetterDirPath(app).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void holdsAddUpInOneWavFileThatIsSavedAndListedFirst() throws Exception {
        BabyRecordActivity activity = recorder();
        View heart = activity.findViewById(R.id.ib_record);
        hold(heart, 1500);
        String firstTime = text(activity.getWindow().getDecorView(), R.id.tv_time);
        // A 1.5 s hold may read 00:01 or 00:02, depending on timing.
        assertTrue(firstTime, firstTime.matches("00:0[1-2]"));
        // These are the audio bytes from the first hold, with the 44-byte header taken off.
        long firstHold = onlyLetterFile().length() - 44;
        // An older letter is seeded after the file check, so the new recording should be listed
        // first.
        letter("예전 편지", "2026-01-01 10:00:00", 1000);
        hold(heart, 1500);
        String bothTimes = text(activity.getWindow().getDecorView(), R.id.tv_time);
        assertTrue(bothTimes, bothTimes.matches("00:0[2-3]") && bothTimes.compareTo(firstTime) > 0);
        // Once there is a recording, the bottom bar with save and delete shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom_btn).getVisibility());

        activity.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] back = new Intent[1];
        waitFor(() -> (back[0] = nextStarted(activity)) != null);
        assertEquals(BabyLetterActivity.class.getName(), back[0].getComponent().getClassName());

        List<BabyRecordModel> letters = DBHelper.getInstance(app).getBabyRecordList();
        assertEquals(2, letters.size());
        // The saved letter carries the default title and is listed first.
        assertEquals(app.getString(R.string.text_tdtd_title_default), letters.get(0).getTitle());
        File wav = new File(letters.get(0).getFilePath(), letters.get(0).getFileName());
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            assertEquals("RIFF", new String(tag));
            // The RIFF size is the file length less 8: the RIFF tag and this size field itself.
            assertEquals(wav.length() - 8, Integer.reverseBytes(in.readInt()));
            // Offset 40 holds the data chunk size, just before the audio.
            in.seek(40);
            int data = Integer.reverseBytes(in.readInt());
            assertEquals(wav.length() - 44, data);
            // 8820 bytes is 0.1 s at 88200 bytes per second. A payload that beats the first hold
            // by more than that shows the second hold was appended, not written over it.
            assertTrue("the second hold goes on in the same file", data > firstHold + 8820);
        }
    }

    @Test
    public void recordingStopsAtFiveMinutes() throws Exception {
        BabyRecordActivity activity = recorder();
        View heart = activity.findViewById(R.id.ib_record);
        press(heart, MotionEvent.ACTION_DOWN);
        waitFor(() -> true);
        Field elapsed = BabyRecordActivity.class.getDeclaredField("elapsedMs");
        elapsed.setAccessible(true);
        // Elapsed time is set to 299800 ms, 200 ms short of five minutes, so the limit is reached
        // within the wait.
        elapsed.set(activity, 299_800);
        waitFor(() -> app.getString(R.string.msg_letter_tdtd_over).equals(ShadowToast.getTextOfLatestToast()));
        // The label stops at exactly 05:00.
        assertEquals("05:00", text(activity.getWindow().getDecorView(), R.id.tv_time));
        press(heart, MotionEvent.ACTION_UP);
        waitFor(() -> true);
        // Pressing again after the limit shows a dialog with the same message instead of
        // recording.
        press(heart, MotionEvent.ACTION_DOWN);
        assertEquals(app.getString(R.string.msg_letter_tdtd_over),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deleteAndBackDiscardTheRecording() throws Exception {
        BabyRecordActivity activity = recorder();
        hold(activity.findViewById(R.id.ib_record), 300);
        File file = onlyLetterFile();
        // Delete, once confirmed, closes the screen and removes the file.
        activity.findViewById(R.id.btn_del).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());
        assertFalse(file.exists());

        activity = recorder();
        hold(activity.findViewById(R.id.ib_record), 300);
        file = onlyLetterFile();
        // Back opens a dialog whose negative button also discards the recording and closes the
        // screen.
        activity.onBackPressed();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());
        assertFalse(file.exists());
    }

    @Test
    public void permissionsAreAskedInTurnAndARefusalClosesTheScreen() {
        // No permissions are granted here, so opening the screen shows a dialog before asking.
        BabyRecordActivity activity = Robolectric.buildActivity(BabyRecordActivity.class).setup().get();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Refusing request 1000 still moves on to request 1001.
        answerPermissions(activity, 1000, PackageManager.PERMISSION_DENIED);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, 1001, PackageManager.PERMISSION_GRANTED);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());

        BabyRecordActivity interrupted = Robolectric.buildActivity(BabyRecordActivity.class).setup().get();
        // An empty answer, as when the request is interrupted, also ends in the dialog that closes
        // the screen.
        interrupted.onRequestPermissionsResult(1001, new String[0], new int[0]);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(interrupted.isFinishing());
    }
}
