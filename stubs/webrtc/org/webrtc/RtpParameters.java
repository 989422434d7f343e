// Stand-in for the native WebRTC engine, to run the SDK on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Integer maxBitrateBps;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    /** A deep copy, so that changes count only once given to setParameters. */
    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding e : encodings) {
            Encoding copy = new Encoding(e.rid, e.active, e.scaleResolutionDownBy);
            copy.maxBitrateBps = e.maxBitrateBps;
            list.add(copy);
        }
        return new RtpParameters(list);
    }
}
