/*
 * Tests FingerprintCore against Robolectric's fingerprint shadow, with the in-memory
 * AndroidKeyStore provider installed, by counting listener calls. A start adds a true onResult and
 * a sensor match adds onSucceeded. Each failed match adds onHelp and, after 400 ms of main-looper
 * time, a restart.
 */
package com.fensazo.bookkeeping.widget.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCoreTest implements FingerprintCore.AuthListener {
    private ShadowFingerprintManager sensor;
    private FingerprintCore core;
    private int results;
    private int helps;
    private int successes;

    @Override
    public void onHelp(int helpCode, String help) {
        helps++;
    }

    @Override
    public void onError(int errorCode) {
    }

    @Override
    public void onSucceeded() {
        successes++;
    }

    @Override
    public void onResult(boolean result) {
        if (result) results++;
    }

    @Before
    public void setUp() {
        // Removing first matters because addProvider ignores a provider whose name is already
        // registered.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Context context = RuntimeEnvironment.getApplication();
        sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        core = new FingerprintCore(context);
        core.setListener(this);
    }

    @Test
    public void matchSucceeds() {
        assertTrue(core.isAvailable());
        assertTrue(core.hasEnrolledFingerprints());
        core.startAuthentication();
        // No looper idle has happened yet, so the start reports its result synchronously.
        assertEquals(1, results);
        sensor.authenticationSucceeds();
        assertEquals(1, successes);
    }

    @Test
    public void nonMatchRetriesAfter400msAtMostFiveTimes() {
        core.startAuthentication();
        sensor.authenticationFails();
        assertEquals(1, helps);
        // 399 ms is not enough; the restart fires at exactly 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(1, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, results);
        for (int i = 0; i < 5; i++) {
            sensor.authenticationFails();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        // Trace: 6 failures give 6 helps, but results are 1 start plus 5 restarts, so the sixth
        // failure is not retried.
        assertEquals(6, helps);
        assertEquals(6, results);
    }
}
