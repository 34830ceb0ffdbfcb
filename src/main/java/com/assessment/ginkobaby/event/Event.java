/*
 * A plain mutable holder posted on EventBus; data carries the result string, and extra is null
 * except for 1002.
 */
package com.assessment.ginkobaby.event;

/**
 * A result for the page: 1001 WeChat login, 1002 WeChat auth code (extra: errCode), 1003 pay.
 */
public class Event {

    public int code;
    public Object data;
    public Object extra;

    public Event(int code, Object data, Object extra) {
        this.code = code;
        this.data = data;
        this.extra = extra;
    }
}
