package com.valnerio.sdk.widget.audio;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.valnerio.sdk.utility.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records voice messages as AMR files on external storage. While recording, the microphone level
 * (0 to 10) is reported to the listener every 100 ms on the main thread; when the maximum length
 * is reached it reports -1 and the caller stops and sends.
 */
public class AudioRecordManager {
    /**
     * 最长录音时间 60秒
     */
    private static final long MAX_LENGTH = 60 * 1000;
    private static final long SPACE = 100;

    private MediaRecorder mMediaRecorder;
    private File mRecAudioFile;
    private long startTime;
    private UpdateMicStatusListener listener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder == null) {
                return;
            }
            if (System.currentTimeMillis() - startTime >= MAX_LENGTH) {
                // The caller ends the recording with stopRecording.
                if (listener != null) {
                    listener.updateMicStatus(-1);
                }
                return;
            }
            if (listener != null) {
                listener.updateMicStatus(getLevel());
            }
            mHandler.postDelayed(this, SPACE);
        }
    };

    public AudioRecordManager(UpdateMicStatusListener listener) {
        this.listener = listener;
    }

    public void startRecording() throws IOException {
        // A recording still running is dropped first.
        stopRecording();
        File dir = new File(Environment.getExternalStorageDirectory() + "/audio/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mRecAudioFile = new File(dir, Utils.getUid() + ".amr");
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            throw e;
        }
        startTime = System.currentTimeMillis();
        mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
    }

    /**
     * Stops the recording and returns its length in milliseconds; 0 when nothing was recording
     * or the recorder could not finish the file.
     */
    public long stopRecording() {
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        if (mMediaRecorder == null) {
            return 0;
        }
        long length = System.currentTimeMillis() - startTime;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured yet.
            length = 0;
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
        return length;
    }

    public File getmRecAudioFile() {
        return mRecAudioFile;
    }

    /**
     * Amplitude in decibels mapped to 0..10: 30 dB and below is 0, 90 dB is 10.
     */
    private int getLevel() {
        int amplitude;
        try {
            amplitude = mMediaRecorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
        if (amplitude <= 1) {
            return 0;
        }
        double db = 20 * Math.log10(amplitude);
        int level = (int) ((db - 30) / 6);
        return Math.max(0, Math.min(10, level));
    }

    public interface UpdateMicStatusListener {
        void updateMicStatus(int level);
    }
}
