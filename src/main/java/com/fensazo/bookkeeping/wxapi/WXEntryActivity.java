/*
 * Receives WeChat SDK responses sent to this activity and acts on them. A successful login returns
 * an auth code, which requestAccessToken trades for an access token and openid. requestUserInfo
 * then fetches the profile and saves it in MyApplication. Share results and cancelled or denied
 * requests only show a toast. Each of these paths ends by finishing the activity, which shows no
 * UI of its own.
 */
package com.fensazo.bookkeeping.wxapi;

import lib.net.http.callback.base.BaseCallback;
import lib.wechat.api.client.WxApiClient;

import com.fensazo.bookkeeping.activity.BaseActivity;
import com.fensazo.bookkeeping.app.MyApplication;
import com.fensazo.bookkeeping.bean.WxAccessTokenBean;
import com.fensazo.bookkeeping.bean.WxMessageBean;
import com.fensazo.bookkeeping.utils.LogUtil;
import com.fensazo.bookkeeping.utils.NetworkUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import okhttp3.Request;
import okhttp3.Response;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * Holds the profile from the last successful user-info request, the one that was saved.
     */
    private WxMessageBean userInfo;

    @Override
    protected void showMessage(boolean isSuccess, String msg) {

    }

    @Override
    protected void processIntent() {
        // Lets the SDK parse the launching intent and call back onReq or onResp on this activity.
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    /**
     * @param code 微信授权返回的code
     */
    private void requestAccessToken(String code) {
        // Every failure shows the same toast and finishes the activity; the catch covers
        // exceptions thrown while the request is being set up.
        try {
            if (NetworkUtil.isNetworkAvailable(this)) {
                WxApiClient.getInstance().getAccessToken(code, new BaseCallback<WxAccessTokenBean>() {
                    @Override
                    public void onRequestBefore() {
                    }

                    @Override
                    public void onSuccess(Response response, WxAccessTokenBean accessTokenBean) {
                        // Logs only whether a token arrived, masked as "***", so the token itself
                        // is never written to the log.
                        LogUtil.log("微信获取access_token：" + (accessTokenBean != null ? "***" : null));
                        // Chains the second request with the token and openid; that request's
                        // callbacks finish the activity.
                        if (accessTokenBean != null) {
                            // 获取微信个人信息
                            requestUserInfo(accessTokenBean.getAccess_token(), accessTokenBean.getOpenid());
                        }
                    }

                    @Override
                    public void onError(Response response, int code, Exception e) {
                        // Reads e.getMessage(), so this path expects a non-null exception.
                        LogUtil.log("onError:-------->" + e.getMessage());
                        showToast("微信获取数据失败");
                        finish();
                    }

                    @Override
                    public void onFailure(Request request, Exception ioExp) {
                        showToast("微信获取数据失败");
                        finish();
                    }
                });
            } else {
                showToast("微信获取数据失败");
                finish();
            }
        } catch (Exception e) {
            showToast("微信获取数据失败");
            LogUtil.log("警告异常" + e.toString());
            finish();
        }
    }

    /**
     * @param access_token 微信access_token
     * @param openid       微信openid
     */
    private void requestUserInfo(String access_token, String openid) {
        try {
            if (NetworkUtil.isNetworkAvailable(this)) {
                WxApiClient.getInstance().getUserInfo(access_token, openid, new BaseCallback<WxMessageBean>() {
                    @Override
                    public void onRequestBefore() {

                    }

                    @Override
                    public void onSuccess(Response response, WxMessageBean wxMessageBean) {
                        LogUtil.log("微信个人信息" + wxMessageBean);
                        userInfo = wxMessageBean;
                        if (userInfo != null) {
                            // Storage is left to the application object, which outlives this
                            // short-lived activity.
                            MyApplication.getInstance().saveWxUserInfo(userInfo);
                        } else {
                            showToast("获取信息失败");
                        }
                        // Finishes in both branches, so a null profile still closes the activity
                        // after its toast.
                        finish();
                    }

                    @Override
                    public void onError(Response response, int code, Exception e) {
                        showToast("微信获取数据失败");
                        finish();
                    }

                    @Override
                    public void onFailure(Request request, Exception ioExp) {
                        showToast("微信获取数据失败");
                        finish();
                    }
                });
            }

        } catch (Exception e) {
            showToast("微信获取数据失败");
            LogUtil.log("警告异常" + e.toString());
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        int type = resp.getType();
        // Logs errCode and type for each response before any branching.
        LogUtil.log("error_code:---->" + resp.errCode + "   type:---->" + type);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The cast is valid because the type check above has confirmed a SendAuth
                    // response.
                    String code = ((SendAuth.Resp) resp).code;
                    LogUtil.log("code:------>" + (code != null ? "***" : null));
                    requestAccessToken(code);
                    // Returns without finishing, so the activity stays open until the token and
                    // profile requests finish it.
                    return;
                } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    showToast("微信分享成功");
                    finish();
                    return;
                }
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Any type other than login or share gives an empty toast text.
                showToast(type == ConstantsAPI.COMMAND_SENDAUTH ? "取消了微信登录"
                        : type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX ? "取消了微信分享" : "");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // Shows the denial toast first, then the same login or share cancel text as a user
                // cancel.
                showToast("拒绝授权微信登录");
                showToast(type == ConstantsAPI.COMMAND_SENDAUTH ? "取消了微信登录"
                        : type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX ? "取消了微信分享" : "");
                break;
            case BaseResp.ErrCode.ERR_BAN:
                showToast("微信分享失败");
                break;
            default:
                break;
        }
        // Every case that breaks out of the switch closes the activity here.
        finish();
    }
}
