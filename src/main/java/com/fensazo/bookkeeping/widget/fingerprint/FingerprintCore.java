/*
 * Wraps Android's fingerprint API so that a caller can start a scan, cancel it and hear the
 * outcome through an AuthListener. authenticateWith asks the FingerprintManager to authenticate
 * with a crypto object from CryptoHelper, or with none if that throws a SecurityException.
 * Framework callbacks go through one shared AuthenticationCallback to the listener, which is held
 * weakly. Failed scans and help messages cancel the scan and restart it 400 ms later, up to five
 * times before a success. authState is shared by the callbacks, cancelAuthentication and
 * isAuthenticating. release() tears everything down and should be the last call.
 */
package com.fensazo.bookkeeping.widget.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import lib.common.text.util.StringUtil;

import java.lang.ref.WeakReference;

@TargetApi(23)
public class FingerprintCore {

    private FingerprintManager fingerprintManager;
    private CryptoHelper cryptoHelper;
    private CancellationSignal cancelSignal;
    private FingerprintManager.AuthenticationCallback authCallback;
    private int authState = 0; // 0: idle  1: cancelled  2: authenticating
    private WeakReference<AuthListener> listenerRef;
    /**
     * Counts scheduled retries and is reset only in notifySucceeded, so the cap of five covers
     * every failed or help callback since the last match, not one touch.
     */
    private int failedAttempts = 0;
    /**
     * Set once in the constructor and never refreshed, so it does not track hardware changes later
     * on.
     */
    private boolean available = false;
    /**
     * Posts retries on the main looper; release() sets it to null, and scheduleRetry then skips
     * posting.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetches a fresh crypto object from the helper on each run; once release() has cleared
     * cryptoHelper, a pending run does nothing.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (cryptoHelper != null) authenticateWith(cryptoHelper.getCryptoObject());
        }
    };

    /**
     * Returns null instead of throwing if the system service lookup fails, so callers must handle
     * a null manager.
     */
    public static FingerprintManager getFingerprintManager(Context context) {
        FingerprintManager fm = null;
        try {
            fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Throwable ignored) {
        }
        return fm;
    }

    public FingerprintCore(Context context) {
        fingerprintManager = getFingerprintManager(context);
        // Must come after the manager is assigned, because isHardwareDetected reads the field; a
        // null manager makes it false without calling it.
        available = fingerprintManager != null && isHardwareDetected();
        initCryptoHelper();
    }

    private void initCryptoHelper() {
        try {
            // Starts authentication each time CryptoHelper calls this lambda with a crypto object;
            // any failure to build the helper leaves cryptoHelper null, and scans then run without
            // crypto.
            cryptoHelper = new CryptoHelper(cryptoObject -> {
                authenticateWith(cryptoObject);
            });
        } catch (Throwable ignored) {
        }
    }

    private void notifyError(int errorCode, CharSequence error) {
        if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onError(errorCode);
    }

    private void notifyHelp(int helpCode, String help) {
        if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onHelp(helpCode, help);
    }

    private void notifySucceeded() {
        failedAttempts = 0;
        if (listenerRef != null && listenerRef.get() != null) listenerRef.get().onSucceeded();
    }

    /**
     * Only the boolean reaches the listener; msg, such as a stack trace, is dropped here.
     */
    private void notifyResult(boolean success, String msg) {
        if (listenerRef.get() == null)
            return;
        listenerRef.get().onResult(success);
    }

    // Restarts authentication after a short delay, at most 5 times
    private void scheduleRetry(int errorCode, String error) {
        // Returns early when StringUtil.isNotEmpty rejects the text, so such callbacks are neither
        // counted nor retried.
        if (!StringUtil.isNotEmpty(error)) return;
        this.failedAttempts++;

        // Example: the first five failures take failedAttempts from 1 to 5 and each schedules a
        // retry; the sixth makes it 6 and returns with the scan left stopped.
        if (this.failedAttempts > 5)
            return;

        // Cancelling nulls cancelSignal, so the retry's initCallbacks makes a new signal; a
        // cancelled signal cannot be reused.
        this.cancelAuthentication();

        if (this.mainHandler != null) {
            // Clearing any pending run first means quick repeated failures leave only one retry
            // queued.
            this.mainHandler.removeCallbacks(retryRunnable);
            this.mainHandler.postDelayed(retryRunnable, 400);
        }
    }

    private void initCallbacks() {
        // A new signal is made only when cancelAuthentication has cleared the old one; the
        // callback object is built once and reused for every scan.
        if (cancelSignal == null) cancelSignal = new CancellationSignal();

        if (this.authCallback == null) {
            this.authCallback = new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // State 1 means this class cancelled the scan itself, so the error the
                    // framework reports for that cancel is not passed to the listener.
                    if (authState != 1) notifyError(errorCode, errString);
                    authState = 0;
                }

                @Override
                public void onAuthenticationFailed() {
                    // The state goes back to idle, so isAuthenticating reports false while the
                    // delayed retry is pending.
                    authState = 0;
                    notifyHelp(0, "onAuthenticationFailed");
                    scheduleRetry(-1, "onAuthenticationFailed");
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    authState = 0;
                    notifyHelp(helpCode, helpString.toString());
                    scheduleRetry(helpCode, helpString.toString());
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    authState = 0;
                    notifySucceeded();
                }
            };
        }
    }

    private void authenticateWith(FingerprintManager.CryptoObject cryptoObject) {
        initCallbacks();
        authState = 2;
        SecurityException failure;
        try {
            try {
                fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, authCallback, null);
                // True here means only that the framework took the request; a matching finger is
                // reported later through onSucceeded.
                notifyResult(true, "");
                return;
            } catch (SecurityException e) {
                // retry without a crypto object
                try {
                    // Second try without a crypto object on the same signal and callback; a second
                    // SecurityException is reported as failure below.
                    fingerprintManager.authenticate(null, cancelSignal, 0, authCallback, null);
                    notifyResult(true, "");
                    return;
                } catch (SecurityException retryError) {
                    failure = retryError;
                }
            }
        } catch (Throwable e) {
            // Catches other errors, for example a NullPointerException when release() has already
            // cleared fingerprintManager.
            if (listenerRef != null) notifyResult(false, Log.getStackTraceString(e));
            return;
        }
        notifyResult(false, Log.getStackTraceString(failure));
    }

    public void cancelAuthentication() {
        // Does nothing if no scan was started or it is already cancelled, so repeated calls are
        // harmless.
        if (cancelSignal == null || authState == 1) return;
        authState = 1;
        cancelSignal.cancel();
        cancelSignal = null;
    }

    public boolean isAuthenticating() {
        return authState == 2;
    }

    /**
     * Any exception, including a null manager, reads as no hardware.
     */
    public boolean isHardwareDetected() {
        boolean res = false;
        try {
            res = fingerprintManager.isHardwareDetected();
        } catch (Throwable ignored) {
        }
        return res;
    }

    public boolean hasEnrolledFingerprints() {
        boolean res = false;
        try {
            res = fingerprintManager.hasEnrolledFingerprints();
        } catch (Throwable ignored) {
        }
        return res;
    }

    public boolean isAvailable() {
        return available;
    }

    public void release() {
        // Cancels first, while cancelSignal and authState still describe the running scan.
        cancelAuthentication();
        mainHandler = null;
        authCallback = null;
        listenerRef = null;
        cancelSignal = null;
        fingerprintManager = null;
        if (cryptoHelper != null) {
            cryptoHelper.destroy();
            cryptoHelper = null;
        }
    }

    public void setListener(AuthListener listener) {
        // Held weakly, so the caller must keep its own strong reference or callbacks stop
        // silently.
        this.listenerRef = new WeakReference<>(listener);
    }

    public void startAuthentication() {
        // With no helper, the scan runs with a null crypto object.
        this.authenticateWith(cryptoHelper == null ? null : cryptoHelper.getCryptoObject());
    }

    /**
     * onResult reports whether a scan was started, onSucceeded a match, onHelp each failed or
     * guided attempt, and onError framework errors other than this class's own cancel.
     */
    public interface AuthListener {
        void onHelp(int helpCode, String help);

        void onError(int errorCode);

        void onSucceeded();

        void onResult(boolean result);
    }
}
