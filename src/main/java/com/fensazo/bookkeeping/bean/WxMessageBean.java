/*
 * A WeChat profile that Gson reads and writes by field name.
 */
package com.fensazo.bookkeeping.bean;

public class WxMessageBean {
    private String openid;
    private String nickname;
    private String headimgurl;
}
