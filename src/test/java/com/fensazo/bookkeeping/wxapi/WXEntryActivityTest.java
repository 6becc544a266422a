/*
 * Runs the WeChat entry activity end to end under Robolectric. deliver packs a response the way
 * the SDK does and builds the activity from the resulting intent. A MockWebServer answers the API
 * calls, reached through the base-URL property that setUp sets and tearDown clears. The login test
 * queues a token answer and a profile answer, waits for the activity to finish, then checks both
 * requests in order and the profile JSON saved in preferences. The other tests cover an errcode
 * answer, which stops after one request and saves nothing, and a cancelled login and a successful
 * share, which finish at once with a toast.
 */
package com.fensazo.bookkeeping.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.fensazo.bookkeeping.app.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import lib.wechat.api.client.WxApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final MockWebServer server = new MockWebServer();

    /** Hands resp to the entry activity the way WeChat does, and starts it. */
    static <T extends Activity> T deliver(Class<T> activityClass, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = activityClass.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // Robolectric records the activity that send starts instead of launching it, and the next
        // line takes that intent.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup runs create through resume, so a response that needs no network can finish the
        // activity before get returns.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s: sleeping lets OkHttp's threads answer, and idling
        // runs the callbacks they posted to the main looper.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    private static SendAuth.Resp login(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // Each login response carries CODE1, which the token request must pass on.
        resp.code = "CODE1";
        return resp;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same file that MyApplication writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFS_NAME, 0);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        // WxApiClient reads this property on every request, so each call in the test reaches the
        // mock server.
        System.setProperty(WxApiClient.BASE_URL_PROPERTY, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests get the default base address again.
        System.clearProperty(WxApiClient.BASE_URL_PROPERTY);
        server.shutdown();
    }

    @Test
    public void loginSavesUserInfoFromWeChat() throws Exception {
        // The app under test must be MyApplication, whose onCreate set wxApi and gave WxApiClient
        // its ID and secret.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(MyApplication.wxApi);
        // Answers are served in queue order: the token answer first, then the profile.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"TOKEN1\",\"openid\":\"OPENID1\"}"));
        server.enqueue(new MockResponse().setBody("{\"openid\":\"OPENID1\",\"nickname\":\"Li\",\"headimgurl\":\"http://img/1\"}"));

        awaitFinish(deliver(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_OK)));

        // takeRequest returns requests in arrival order, which shows the token call came before
        // the profile call.
        RecordedRequest token = server.takeRequest();
        assertEquals("/sns/oauth2/access_token", token.getRequestUrl().encodedPath());
        assertEquals("CODE1", token.getRequestUrl().queryParameter("code"));
        RecordedRequest info = server.takeRequest();
        assertEquals("/sns/userinfo", info.getRequestUrl().encodedPath());
        assertEquals("TOKEN1", info.getRequestUrl().queryParameter("access_token"));
        assertEquals("OPENID1", info.getRequestUrl().queryParameter("openid"));
        JsonObject saved = JsonParser.parseString(prefs().getString(MyApplication.KEY_WX_USER_INFO, "")).getAsJsonObject();
        assertEquals("OPENID1", saved.get("openid").getAsString());
        assertEquals("Li", saved.get("nickname").getAsString());
        assertEquals("http://img/1", saved.get("headimgurl").getAsString());
    }

    @Test
    public void weChatErrorAnswerSavesNothing() throws Exception {
        // Status 200 with a nonzero errcode, which WxApiClient sends to onError.
        server.enqueue(new MockResponse().setBody("{\"errcode\":40029,\"errmsg\":\"invalid code\"}"));

        awaitFinish(deliver(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_OK)));

        assertEquals("微信获取数据失败", ShadowToast.getTextOfLatestToast());
        // After the failed token call, no profile request follows.
        assertEquals(1, server.getRequestCount());
        assertFalse(prefs().contains(MyApplication.KEY_WX_USER_INFO));
    }

    @Test
    public void cancelledLoginAndShareAreReported() {
        // A cancel needs no network, so the activity is already finishing when deliver returns.
        assertTrue(deliver(WXEntryActivity.class, login(BaseResp.ErrCode.ERR_USER_CANCEL)).isFinishing());
        assertEquals("取消了微信登录", ShadowToast.getTextOfLatestToast());

        // The same entry activity also reports share responses.
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(deliver(WXEntryActivity.class, share).isFinishing());
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
    }
}
