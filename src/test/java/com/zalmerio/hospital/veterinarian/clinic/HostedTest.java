/*
 * Gives Robolectric tests a base that drives the game through the static state of UnityHost, so
 * each test reads like a script. A test calls start to launch the activity and line for each
 * scripted step. It checks results with assertPrinted or assertNotPrinted, which search everything
 * written to System.out since host ran or clear was last called.
 */
package com.zalmerio.hospital.veterinarian.clinic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in the start's set-up (UnityHost): the host is ready before, the game is ended after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected UnityPlayerNativeActivity game;

    @Before
    public void host() throws Exception {
        UnityHost.host();
    }

    @After
    public void end() throws Exception {
        UnityHost.end();
    }

    protected UnityPlayerNativeActivity start() throws Exception {
        game = UnityHost.open(new Intent(Intent.ACTION_MAIN));
        return game;
    }

    protected static void line(String line) throws Exception {
        UnityHost.line(line);
    }

    /** Forgets what was printed so far. */
    protected static void clear() {
        UnityHost.printed.reset();
    }

    protected static void assertPrinted(String text) {
        assertTrue("printed: " + text, UnityHost.printed.toString(UTF_8).contains(text));
    }

    protected static void assertNotPrinted(String text) {
        assertFalse("not printed: " + text, UnityHost.printed.toString(UTF_8).contains(text));
    }
}
