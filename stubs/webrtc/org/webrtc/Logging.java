// Stand-in for the native WebRTC engine, to run the SDK on the JVM: keeps the requested log level
// (the stand-in engine writes no native log).
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    static volatile Severity loggingSeverity;

    public static synchronized void enableLogToDebugOutput(Severity severity) {
        loggingSeverity = severity;
    }
}
