/*
 * Sets up WebRTC once per process and owns the one shared set of local audio and video tracks.
 * factory() initializes WebRTC with field trials built from WebrtcConfig, creates an EGL base and
 * builds the peer connection factory with hardware or software codecs. addLocalTrack then creates
 * local media from that factory and adds it to peers. Mute, speaker, video and camera controls are
 * queued on ThreadManager's executor, and destroy() tears down media and factory so that a later
 * factory() call starts again.
 */
package com.media.rtc.webrtc;

import android.content.Context;
import android.os.Environment;

import com.media.rtc.webrtc.setting.WebrtcConfig;
import com.media.rtc.webrtc.utils.AudioUtils;
import com.media.rtc.webrtc.utils.VideoCapturerUtils;
import com.web.socket.utils.LoggerUtils;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class PeerFactoryHelper {
    private static final String TAG = "PeerFactoryHelper";

    private Context appContext;
    public EglBase eglBase;
    private PeerConnectionFactory factory;

    public LocalMedia localMedia;

    private static final String VIDEO_CODEC_H264_HIGH = "H264 High";
    private static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    private static final String VIDEO_SPSPPSIDR_ISH264KEYFRAME_FIELDTRIAL =
            "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/WebRTC-RoundRobinPacing/Enabled/";
    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL =
            "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";

    /**
     * This is a holder class. The JVM initializes it, and so creates the single instance, on the
     * first instance() call, and class initialization is thread-safe.
     */
    public static class Instance {
        private static final PeerFactoryHelper instance = new PeerFactoryHelper();

        private Instance() {}
    }
    public static PeerFactoryHelper instance() {
        return Instance.instance;
    }

    /**
     * Builds the trial string in a fixed order: the FlexFEC trial only if video.flexFEC is set,
     * the Intel VP8 trial always, the resampling trial only if audio.disAGCAndHPF is set, and the
     * SPS/PPS/IDR trial always. For example, flexFEC true and disAGCAndHPF false join the FlexFEC,
     * VP8 and SPS/PPS/IDR strings in that order.
     */
    private String getFieldTrials() {
        String fieldTrials = "";
        if(WebrtcConfig.instance().video.flexFEC) {
            fieldTrials += VIDEO_FLEXFEC_FIELDTRIAL;
            LoggerUtils.d(TAG, "Enable FlexFEC field trial.");
        }
        fieldTrials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL;
        if (WebrtcConfig.instance().audio.disAGCAndHPF) {
            fieldTrials += DISABLE_WEBRTC_AGC_FIELDTRIAL;
            LoggerUtils.d(TAG, "Disable WebRTC AGC field trial.");
        }
        fieldTrials += VIDEO_SPSPPSIDR_ISH264KEYFRAME_FIELDTRIAL;
        return fieldTrials;
    }

    /**
     * This is called only from factory(), after eglBase exists and WebRTC is initialized. The
     * hardware codec path reads eglBase, so that order is required.
     */
    private void createPeerConnectionFactoryInternal(PeerConnectionFactory.Options options) {
        // With misc.tracing on, the internal trace is written to webrtc-trace.txt at the root of
        // external storage.
        if(WebrtcConfig.instance().misc.tracing) {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "webrtc-trace.txt";
            PeerConnectionFactory.startInternalTracingCapture(path);
        }
        // This is an exact string match: only a configured codec of "H264 High" turns on the
        // high-profile flag passed to both codec factories.
        final boolean videoCodecIsH264HighProfile =
                VIDEO_CODEC_H264_HIGH.equals(WebrtcConfig.instance().video.videoCodec);

        // Set audio device
        final AudioDeviceModule adm = AudioUtils.instance().createJavaAudioDevice(appContext);

        if (options != null) {
            LoggerUtils.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
        }

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        // The hardware factories are built on eglBase's context, the same one the capture
        // SurfaceTextureHelper uses. The software path never touches eglBase.
        if(WebrtcConfig.instance().video.hwCodec) {
            encoderFactory = new DefaultVideoEncoderFactory(
                    eglBase.getEglBaseContext(),
                    false /* enableIntelVp8Encoder */, videoCodecIsH264HighProfile);
            decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext(), videoCodecIsH264HighProfile);
        }else {
            encoderFactory = new SoftwareVideoEncoderFactory(videoCodecIsH264HighProfile);
            decoderFactory = new SoftwareVideoDecoderFactory(videoCodecIsH264HighProfile);
        }

        factory = PeerConnectionFactory
                .builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        LoggerUtils.d(TAG, "Peer connection factory created.");
        adm.release();
    }

    /**
     * Runs on the executor via switchCamera(). It does nothing without a capturer, only a camera
     * capturer can switch, and no completion handler is passed.
     */
    private void switchCameraInternal() {
        if(localMedia == null || localMedia.videoCapturer == null) {
            return;
        }

        if(localMedia.videoCapturer instanceof CameraVideoCapturer) {
            LoggerUtils.d(TAG, "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) localMedia.videoCapturer;
            cameraVideoCapturer.switchCamera(null);
        } else {
            LoggerUtils.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Synchronized lazy setup. The first call, or the first call after destroy(), stores the
     * context, initializes the audio utilities, creates a new EGL base, initializes WebRTC with
     * the field trials and builds the factory. Later calls ignore the context argument and return
     * the existing factory.
     */
    public synchronized PeerConnectionFactory factory(Context context) {
        if(factory == null) {
            appContext = context;
            AudioUtils.instance().init(context);

            eglBase = EglBase.create();

            // Initialize field trials.
            String fieldTrials = getFieldTrials();

            LoggerUtils.d(TAG, "Initialize WebRTC. Field trials: " + fieldTrials);
            // Initialization must come before the builder in createPeerConnectionFactoryInternal.
            // The internal tracer is enabled here regardless of misc.tracing, which only controls
            // writing the capture file.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials(fieldTrials).setEnableInternalTracer(true).createInitializationOptions());

            // Create peer connection factory.
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            createPeerConnectionFactoryInternal(options);
        }
        return factory;
    }

    /**
     * Runs on the caller's thread. The first call builds one shared LocalMedia and attaches it to
     * the given peer. Later calls add the same tracks to another peer under the first call's
     * stream label, ignoring this call's label and video flag. It returns without effect while the
     * factory is null.
     */
    public void addLocalTrack(PeerConnection peer, String mediaStreamLabel, boolean video) {
        if(factory == null) {
            return;
        }
        if(localMedia == null) {
            localMedia = new LocalMedia();

            // Create a audio track
            final String audioTrackID = UUID.randomUUID().toString().replace("-", "");
            localMedia.audioSource = factory.createAudioSource(AudioUtils.instance().getAudioConstraints());
            // Create a AudioTrack
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
            localMedia.localAudioTrack = factory.createAudioTrack(audioTrackID, localMedia.audioSource);
            localMedia.localAudioTrack.setEnabled(true);
            localMedia.mediaStreamLabels = Collections.singletonList(mediaStreamLabel);
            peer.addTrack(localMedia.localAudioTrack, localMedia.mediaStreamLabels);
            AudioUtils.instance().audioToFileStart();
            // Video is created only on this first pass, so if the first call passes false, no
            // later call adds video.
            if(video) {
                // Create a video track
                localMedia.videoCapturer = VideoCapturerUtils.createVideoCapturer(appContext);
                final String videoTrackID = UUID.randomUUID().toString().replace("-", "");
                // The helper and the source must exist before initialize(), which wires the
                // capturer to the source's observer. Capture then starts at the configured
                // resolution and frame rate before the track is made.
                localMedia.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                localMedia.videoSource = factory.createVideoSource(localMedia.videoCapturer.isScreencast());
                localMedia.videoCapturer.initialize(localMedia.surfaceTextureHelper, appContext, localMedia.videoSource.getCapturerObserver());
                localMedia.videoCapturer.startCapture(WebrtcConfig.instance().video.videoResolution().getWidth(),
                        WebrtcConfig.instance().video.videoResolution().getHeight(),
                        WebrtcConfig.instance().video.cameraFPS);
                // Create a VideoTrack
                localMedia.localVideoTrack = factory.createVideoTrack(videoTrackID, localMedia.videoSource);
                localMedia.localVideoTrack.setEnabled(true);
                peer.addTrack(localMedia.localVideoTrack, localMedia.mediaStreamLabels);
            }
        }else {
            if(localMedia.localAudioTrack != null) {
                peer.addTrack(localMedia.localAudioTrack, localMedia.mediaStreamLabels);
            }
            if(localMedia.localVideoTrack != null) {
                peer.addTrack(localMedia.localVideoTrack, localMedia.mediaStreamLabels);
            }
        }
    }

    public boolean isMicrophoneMute() {
        if(localMedia != null && localMedia.localAudioTrack != null) {
            // Mute means the audio track is disabled. With no track, this reports false.
            return !localMedia.localAudioTrack.enabled();
        }
        return false;
    }

    public void microphoneMute(boolean mute) {
        // Toggles run on the single-thread executor, so they apply in call order. The getters read
        // immediately and may not yet reflect a queued change.
        ThreadManager.instance().executor.execute(() -> {
            if(localMedia != null && localMedia.localAudioTrack != null) {
                localMedia.localAudioTrack.setEnabled(!mute);
            }
        });
    }

    public boolean isSpeakerphone() {
        return AudioUtils.instance().isSpeakerphoneOn();
    }

    public void speakerphone(boolean isSpeaker) {
        ThreadManager.instance().executor.execute(() -> AudioUtils.instance().speakerphone(isSpeaker));
    }

    public boolean isVideoEnabled() {
        if(localMedia != null && localMedia.localVideoTrack != null) {
            return localMedia.localVideoTrack.enabled();
        }
        return false;
    }

    public void videoEnabled(boolean enable) {
        ThreadManager.instance().executor.execute(() -> {
            if(localMedia != null && localMedia.localVideoTrack != null) {
                localMedia.localVideoTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Stops capture but keeps the capturer, so startVideoSource can restart it. An interrupt is
     * only printed.
     */
    public void stopVideoSource() {
        ThreadManager.instance().executor.execute(() -> {
            if (localMedia == null || localMedia.videoCapturer == null) {
                return;
            }
            LoggerUtils.d(TAG, "Stop video source.");
            try {
                localMedia.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    public void startVideoSource() {
        ThreadManager.instance().executor.execute(() -> {
            if (localMedia == null || localMedia.videoCapturer == null) {
                return;
            }
            LoggerUtils.d(TAG, "Restart video source.");
            // The restart reads the resolution and frame rate from WebrtcConfig again, so config
            // changes made since the first start take effect.
            localMedia.videoCapturer.startCapture(
                    WebrtcConfig.instance().video.videoResolution().getWidth(),
                    WebrtcConfig.instance().video.videoResolution().getHeight(),
                    WebrtcConfig.instance().video.cameraFPS);
        });
    }

    public void switchCamera() {
        ThreadManager.instance().executor.execute(this::switchCameraInternal);
    }

    /**
     * Local media is released before the factory that created its sources and tracks. Afterwards
     * factory is null, so the next factory() call initializes WebRTC again. It runs on the executor
     * and waits for it, so media tasks queued before it end first and later ones find no media.
     */
    public void destroy() {
        try {
            // get() blocks the caller until the task finishes. Failures inside the task, or while
            // waiting, are logged and not rethrown.
            ThreadManager.instance().executor.submit(() -> {
                if(localMedia != null) {
                    localMedia.destroy();
                    localMedia = null;
                }
                if (factory != null && WebrtcConfig.instance().audio.aecdump) {
                    factory.stopAecDump();
                }
                if(factory != null) {
                    factory.dispose();
                    factory = null;
                }
                try {
                    // The EGL base is released after the factory and the texture helper that used
                    // its context. A release failure is only logged.
                    eglBase.release();
                } catch (Exception e) {
                    LoggerUtils.e(TAG, e.getMessage(), e);
                }
                // Tracing is stopped and shut down on every destroy, whether or not misc.tracing
                // started a capture. factory() enables the tracer again when it reinitializes.
                PeerConnectionFactory.stopInternalTracingCapture();
                PeerConnectionFactory.shutdownInternalTracer();
            }).get();
        } catch (Exception e) {
            LoggerUtils.e(TAG, e.getMessage(), e);
        }
    }
}
