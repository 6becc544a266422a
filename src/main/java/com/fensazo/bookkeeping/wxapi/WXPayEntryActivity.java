/*
 * Receives the WeChat Pay result, shows a toast and broadcasts it on the default EventBus as a
 * MessageWXZF. ERR_OK posts 888, and every other errCode posts 444. The activity then finishes.
 * Responses that are not payments are ignored.
 */
package com.fensazo.bookkeeping.wxapi;

import com.fensazo.bookkeeping.activity.BaseActivity;
import com.fensazo.bookkeeping.app.MyApplication;
import com.fensazo.bookkeeping.bean.MessageWXZF;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void processIntent() {
        // The SDK reads the launching intent and calls onResp with the payment response.
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void showMessage(boolean isSuccess, String msg) {

    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are handled; for other types nothing is shown or posted.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    showToast("微信支付失败");
                    EventBus.getDefault().post(new MessageWXZF(444));
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    showToast("微信支付失败");
                    EventBus.getDefault().post(new MessageWXZF(444));
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    showToast("微信支付成功");
                    // Only ERR_OK posts 888; the cancel, error and default cases all post 444 with
                    // a failure toast.
                    EventBus.getDefault().post(new MessageWXZF(888));
                    break;
                default:
                    showToast("微信支付失败");
                    EventBus.getDefault().post(new MessageWXZF(444));
                    break;
            }
            // Finishes right after posting, so subscribers get the result even though this
            // activity closes.
            finish();
        }
    }
}
