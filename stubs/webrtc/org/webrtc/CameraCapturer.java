// Stand-in for the native WebRTC engine, to run the SDK on the JVM: a camera capturer without a
// camera. It keeps the capture state and format and reports to its observer and handlers as the real
// one does; it produces no frames. The getters after the real API let a test read that state.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

abstract class CameraCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator enumerator;
    private Thread thread;
    /** The camera thread: the start of capture and switch results are reported on it. */
    private final ExecutorService cameraThread = Executors.newSingleThreadExecutor(r -> {
        thread = new Thread(r, "CameraThread");
        thread.setDaemon(true);
        return thread;
    });
    private CapturerObserver capturerObserver;
    private Future<?> opening;
    private String cameraName;
    private boolean capturing;
    private int width, height, framerate;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
        }
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /** Ignored while capturing ("Session already open"); the observer hears onCapturerStarted on the camera thread. */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
        final String name = cameraName;
        opening = cameraThread.submit(() -> {
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(name);
            }
            if (capturerObserver != null) {
                capturerObserver.onCapturerStarted(true);
            }
        });
    }

    /** Waits for a start in progress, then stops and tells the observer before returning; the format is kept. */
    @Override
    public void stopCapture() {
        Future<?> pending;
        synchronized (this) {
            pending = opening;
        }
        try {
            if (pending != null && Thread.currentThread() != thread) {
                pending.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
        }
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            if (capturerObserver != null) {
                capturerObserver.onCapturerStopped();
            }
            if (eventsHandler != null) {
                cameraThread.execute(eventsHandler::onCameraClosed);
            }
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
        cameraThread.shutdown();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the other camera; the handler (may be null) hears the result on the camera thread. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        switchCamera(switchEventsHandler, names.length < 2 ? null
                : names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length]);
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        String error = cameraName == null ? "No camera to switch to."
                : !Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)
                ? "Attempted to switch to unknown camera device " + cameraName
                : capturing ? null : "switchCamera: camera is not running.";
        if (error == null) {
            this.cameraName = cameraName;
        }
        boolean front = enumerator.isFrontFacing(this.cameraName);
        cameraThread.execute(() -> {
            if (switchEventsHandler != null && error == null) {
                switchEventsHandler.onCameraSwitchDone(front);
            } else if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError(error);
            }
        });
    }

    public synchronized boolean isCapturing() {
        return capturing;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized int getFramerate() {
        return framerate;
    }

    public synchronized String getDeviceName() {
        return cameraName;
    }

    public synchronized boolean isFrontFacing() {
        return enumerator.isFrontFacing(cameraName);
    }
}
