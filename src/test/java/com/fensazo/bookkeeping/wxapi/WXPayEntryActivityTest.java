/*
 * Feeds PayResp objects to the payment entry activity through WXEntryActivityTest.deliver. It
 * checks that the activity finishes at once, shows a toast and posts a MessageWXZF: errCode 0
 * gives code 888 and -2 gives 444.
 */
package com.fensazo.bookkeeping.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensazo.bookkeeping.bean.MessageWXZF;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    private final List<Integer> codes = new ArrayList<>();

    @Subscribe
    public void onPayResult(MessageWXZF message) {
        codes.add(message.getCode());
    }

    private static PayResp pay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void payResultIsShownAndPosted() {
        // Unregistered in finally, so a failing assertion leaves no stale subscriber on the shared
        // default bus.
        EventBus.getDefault().register(this);
        try {
            assertTrue(WXEntryActivityTest.deliver(WXPayEntryActivity.class, pay(0)).isFinishing());
            assertEquals("微信支付成功", ShadowToast.getTextOfLatestToast());
            assertTrue(WXEntryActivityTest.deliver(WXPayEntryActivity.class, pay(-2)).isFinishing());
            assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
            // The default POSTING mode delivers each event during post, so both codes are here
            // without waiting.
            assertEquals(Arrays.asList(888, 444), codes);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
