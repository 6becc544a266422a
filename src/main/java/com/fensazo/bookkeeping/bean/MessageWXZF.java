/*
 * Immutable event holding one int code; the pay test receives 888 and 444.
 */
package com.fensazo.bookkeeping.bean;

public class MessageWXZF {
    private final int code;

    public MessageWXZF(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
