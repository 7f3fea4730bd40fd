/*
 * An IOException type for a failed request call, with an optional message.
 */
package com.midara.ext.okhttp.exception;

import java.io.IOException;

/**
 * 请求出错时抛出的异常
 */
public class CallErrorException extends IOException {
    public CallErrorException() {
        super();
    }

    public CallErrorException(String message) {
        super(message);
    }
}
