/*
 * An IOException type built only with a message, so call-timeout failures can be told apart by
 * type.
 */
package com.midara.ext.okhttp.exception;

import java.io.IOException;

/**
 * 用户自行设置的
 * OkHttp.Builder#callTimeout(long, TimeUnit)
 */
public class CallTimeoutException extends IOException {
    public CallTimeoutException(String message) {
        super(message);
    }
}
