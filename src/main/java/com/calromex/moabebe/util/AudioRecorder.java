/*
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a file. The first 44 bytes of that
 * file stay blank until writeHeader fills them with a WAV header. One shared instance comes from
 * getInstance, and release drops it. Calls go setOutputFile, prepare, start, any number of pause
 * and start pairs, stop or save, then release. A worker thread runs run() while the volatile state
 * is RECORDING, appending each read to the file and raising maxAmplitude.
 */
package com.calromex.moabebe.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * AudioRecord 로 PCM 을 녹음해 WAV 파일로 저장. 일시정지 후 start() 는 같은 파일에 이어서 녹음한다.
 */
public class AudioRecorder implements Runnable {

    private static final String TAG = "AudioRecorder";

    public enum State {INITIALIZING, READY, RECORDING, PAUSED, STOPPED, ERROR}

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    private static AudioRecorder instance;

    private AudioRecord audioRecord;
    private RandomAccessFile output;
    private String filePath;
    private Thread recordThread;
    private volatile State state = State.INITIALIZING;
    private int payloadSize;
    private volatile int maxAmplitude;
    private final int bufferSize;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    private AudioRecorder() {
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    /**
     * 마지막 호출 이후 가장 큰 진폭
     */
    public int getMaxAmplitude() {
        int amplitude = maxAmplitude;
        // Reading also resets the peak to 0, so each call covers a fresh window.
        maxAmplitude = 0;
        return amplitude;
    }

    public void prepare() {
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            output = new RandomAccessFile(filePath, "rw");
            // Truncating drops any earlier recording. The 44 zero bytes then reserve the header,
            // so audio starts at offset 44.
            output.setLength(0);
            output.write(new byte[HEADER_SIZE]);
            payloadSize = 0;
            state = State.READY;
        } catch (Exception e) {
            LogUtil.e(TAG, "prepare(), " + e.getMessage());
            // After any failure, start() does nothing, because it accepts only READY or PAUSED.
            state = State.ERROR;
        }
    }

    public void start() {
        if (state != State.READY && state != State.PAUSED) {
            return;
        }
        audioRecord.startRecording();
        state = State.RECORDING;
        // A resume also gets a new thread; the file is not reopened, so writing continues where it
        // stopped.
        recordThread = new Thread(this, "AudioRecorder");
        recordThread.start();
    }

    public void pause() {
        if (state != State.RECORDING) {
            return;
        }
        // The state changes before the join so run() leaves its loop after its current read. The
        // join keeps that last write from overlapping the header write in stop().
        state = State.PAUSED;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
        }
        audioRecord.stop();
    }

    /**
     * 녹음을 끝내고 헤더를 채워 완전한 WAV 파일로 남긴다.
     */
    public void save() {
        stop();
    }

    public void stop() {
        // From STOPPED, ERROR or INITIALIZING this returns without touching the file; from READY
        // it writes a header with a payload of 0.
        pause();
        if (state != State.PAUSED && state != State.READY) {
            return;
        }
        try {
            writeHeader();
            output.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "stop(), " + e.getMessage());
        }
        state = State.STOPPED;
    }

    public void release() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
        }
        synchronized (AudioRecorder.class) {
            instance = null;
        }
    }

    public State getState() {
        return state;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[bufferSize];
        while (state == State.RECORDING) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                continue;
            }
            try {
                output.write(buffer, 0, read);
                payloadSize += read;
            } catch (IOException e) {
                LogUtil.e(TAG, "run(), " + e.getMessage());
                state = State.ERROR;
            }
            for (int i = 0; i + 1 < read; i += 2) {
                // Samples are little-endian: the low byte is masked and the high byte keeps its
                // sign. For example, bytes 0x00, 0x80 give -32768, which abs turns into 32768. An
                // odd trailing byte is skipped by the loop bound.
                int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
                if (sample > maxAmplitude) {
                    maxAmplitude = sample;
                }
            }
        }
    }

    private void writeHeader() throws IOException {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        output.seek(0);
        output.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each number is byte-reversed for the
        // little-endian WAV fields. One second at 88200 bytes per second makes this RIFF size 36 +
        // 88200 = 88236, in an 88244-byte file.
        output.writeInt(Integer.reverseBytes(36 + payloadSize));
        output.writeBytes("WAVEfmt ");
        output.writeInt(Integer.reverseBytes(16));
        output.writeShort(Short.reverseBytes((short) 1));
        output.writeShort(Short.reverseBytes((short) CHANNELS));
        output.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        output.writeInt(Integer.reverseBytes(byteRate));
        output.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
        output.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
        output.writeBytes("data");
        output.writeInt(Integer.reverseBytes(payloadSize));
    }
}
