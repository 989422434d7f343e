// Stand-in for the native WebRTC engine, to run the SDK on the JVM: makes in-process peer
// connections, sources and tracks. Each factory has one "signaling_thread" on which every observer
// of its peer connections is called back.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(String fieldTrials, boolean enableInternalTracer) {
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder() {
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    /** The options, audio module and codec factories are kept as given; they change nothing here. */
    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile InitializationOptions initializationOptions;
    private static volatile boolean tracerEnabled;

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final List<MediaStreamTrack> tracks = new CopyOnWriteArrayList<>();
    private final List<MediaSource> sources = new CopyOnWriteArrayList<>();

    private PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
        tracerEnabled |= options.enableInternalTracer;
    }

    /** The value of the field trial name given to initialize() ("Name/Value/..."), or "". */
    public static String fieldTrialsFindFullName(String name) {
        InitializationOptions init = initializationOptions;
        String[] parts = init == null || init.fieldTrials == null ? new String[0] : init.fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(name)) {
                return parts[i + 1];
            }
        }
        return "";
    }

    /** True when the internal tracer was enabled; the stand-in has no trace events to write. */
    public static boolean startInternalTracingCapture(String tracingFilename) {
        return tracerEnabled && tracingFilename != null;
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
        tracerEnabled = false;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return add(sources, new AudioSource());
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return add(tracks, new AudioTrack(id));
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return add(sources, new VideoSource(isScreencast));
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return add(tracks, new VideoTrack(id));
    }

    private volatile int aecDumpFd = -1;

    /** Takes the descriptor as the real one does; no audio processing runs here to dump. */
    public boolean startAecDump(int file_descriptor, int filesize_limit_bytes) {
        aecDumpFd = file_descriptor;
        return true;
    }

    public void stopAecDump() {
        aecDumpFd = -1;
    }

    /** Stand-in only: the descriptor of the running AEC dump, -1 when none runs. */
    public int aecDumpFd() {
        return aecDumpFd;
    }

    /** Ends the sources and tracks it made and stops its signaling thread. */
    public void dispose() {
        tracks.forEach(MediaStreamTrack::dispose);
        sources.forEach(MediaSource::dispose);
        signalingThread.shutdown();
    }

    /** Runs the task on the signaling thread; dropped once the factory is disposed. */
    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static <T> T add(List<? super T> list, T item) {
        list.add(item);
        return item;
    }
}
