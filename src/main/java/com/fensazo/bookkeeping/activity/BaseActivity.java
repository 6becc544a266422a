/*
 * Base for the app's activities: onCreate calls the subclass's processIntent right after the
 * framework's own setup, subclasses also supply showMessage, and showToast shows a short toast.
 */
package com.fensazo.bookkeeping.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processIntent();
    }

    protected abstract void processIntent();

    protected abstract void showMessage(boolean isSuccess, String msg);

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
