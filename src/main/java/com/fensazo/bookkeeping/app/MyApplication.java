/*
 * Sets WeChat up once per process: onCreate records the instance for getInstance, creates and
 * registers the shared IWXAPI, and gives the app ID and secret to the WxApiClient singleton, which
 * needs them before it can send a token request.
 */
package com.fensazo.bookkeeping.app;

import android.app.Application;

import com.fensazo.bookkeeping.bean.WxMessageBean;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import lib.wechat.api.client.WxApiClient;

public class MyApplication extends Application {
    // Placeholders: replace with the App ID and AppSecret of the app's own WeChat registration
    public static final String WX_APP_ID = "wx0000000000000000";
    public static final String WX_APP_SECRET = "00000000000000000000000000000000";
    public static final String PREFS_NAME = "bookkeeping";
    public static final String KEY_WX_USER_INFO = "wx_user_info";

    public static IWXAPI wxApi;
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);
        WxApiClient.getInstance().init(WX_APP_ID, WX_APP_SECRET);
    }

    public void saveWxUserInfo(WxMessageBean userInfo) {
        // Overwrites any earlier profile stored under the same key, and apply writes it to disk in
        // the background.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_WX_USER_INFO, new Gson().toJson(userInfo)).apply();
    }
}
