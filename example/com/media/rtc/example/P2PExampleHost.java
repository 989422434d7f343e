package com.media.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs P2PExample as a process of its own with Robolectric as its Android host; args: bob|alice
 * [port]. The main looper is driven in step with real time until the example is done.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PExampleHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("p2p.example", String.join(" ", args));
        Result result = JUnitCore.runClasses(P2PExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws InterruptedException {
        String[] args = System.getProperty("p2p.example").split(" ");
        P2PExample example = new P2PExample(args[0]);
        example.start(RuntimeEnvironment.getApplication(), "ws://127.0.0.1:" + (args.length > 1 ? args[1] : "8188"));
        while (!example.done) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
