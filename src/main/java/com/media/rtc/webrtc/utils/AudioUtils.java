/*
 * Holds one shared audio helper that builds the WebRTC Java audio device module, the audio media
 * constraints and the speakerphone switch, once init has stored the application context and the
 * AudioManager. The device module it builds passes each batch of recorded samples to writeSamples.
 * writeSamples appends the batch to a cache file only between audioToFileStart and
 * audioToFileStop. All three methods lock on the instance, so the stream cannot be opened, closed
 * or cleared while a batch is being written. init must run before audioToFileStart, because that
 * method reads the cache dir from the stored context.
 */
package com.media.rtc.webrtc.utils;

import android.content.Context;
import android.media.AudioManager;

import com.media.rtc.webrtc.setting.WebrtcConfig;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.webrtc.MediaConstraints;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Audio device, constraints, speakerphone and the microphone recording to a cache file.
 */
public class AudioUtils {
    private static final String TAG = "AudioUtils";
    private static final String AUDIO_FILE_NAME = "audio_input.pcm";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";

    private Context appContext;
    private AudioManager audioManager;
    /**
     * Open between audioToFileStart and audioToFileStop; samples are dropped while it is null.
     */
    private OutputStream audioOutput;

    /**
     * Holder class: the single AudioUtils is created when Instance is first loaded, that is on the
     * first instance() call, with no locking in this code.
     */
    public static class Instance {
        private static final AudioUtils instance = new AudioUtils();

        private Instance() {}
    }

    public static AudioUtils instance() {
        return Instance.instance;
    }

    /**
     * Keeps the application context instead of the one passed in, so the shared instance does not
     * hold on to an Activity; calling init again replaces both fields.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Hardware AEC and NS stay off: PeerFactoryHelper turns on the WebRTC-based ones.
     */
    public AudioDeviceModule createJavaAudioDevice(Context context) {
        return JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setSamplesReadyCallback(this::writeSamples)
                .createAudioDeviceModule();
    }

    /**
     * Called by the device module for each recorded batch; the null check runs under the same lock
     * as start and stop and decides whether the batch is kept. A failed write is logged, that
     * batch is lost and later batches are still tried.
     */
    private synchronized void writeSamples(JavaAudioDeviceModule.AudioSamples samples) {
        if (audioOutput == null) {
            return;
        }
        try {
            audioOutput.write(samples.getData());
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Failed to write audio samples", e);
        }
    }

    /**
     * Starts writing microphone samples to audio_input.pcm in the cache dir; does nothing if
     * already started.
     */
    public synchronized void audioToFileStart() {
        // A second start keeps the open stream instead of truncating the file and losing what was
        // already written.
        if (audioOutput != null) {
            return;
        }
        File file = new File(appContext.getCacheDir(), AUDIO_FILE_NAME);
        try {
            // FileOutputStream truncates any earlier recording; if opening fails, audioOutput
            // stays null and samples keep being dropped.
            audioOutput = new FileOutputStream(file);
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Failed to open audio file " + file, e);
        }
    }

    public synchronized void audioToFileStop() {
        if (audioOutput == null) {
            return;
        }
        try {
            audioOutput.close();
        } catch (IOException e) {
            LoggerUtils.e(TAG, "Failed to close audio file", e);
        }
        // Cleared even when close fails, so the next start opens a fresh stream instead of
        // returning early.
        audioOutput = null;
    }

    public MediaConstraints getAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        // Only when disAGCAndHPF is set are automatic gain control and the high-pass filter
        // switched off; otherwise the constraints are empty and WebRTC's defaults apply.
        if (WebrtcConfig.instance().audio.disAGCAndHPF) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "false"));
        }
        return audioConstraints;
    }

    /**
     * False before init; speakerphone does nothing before init.
     */
    public boolean isSpeakerphoneOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public void speakerphone(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }
}
