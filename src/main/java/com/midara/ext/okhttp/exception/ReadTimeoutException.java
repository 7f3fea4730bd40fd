package com.midara.ext.okhttp.exception;

import java.io.InterruptedIOException;

/**
 * socket read time out
 * OkHttp.Builder#readTimeout(long, TimeUnit)
 * OkHttp.Builder#callTimeout(long, TimeUnit)
 */
public class ReadTimeoutException extends InterruptedIOException {
    /**
     * Extends InterruptedIOException, so a catch for that type also catches this one.
     */
    public ReadTimeoutException() {
        super();
    }

    public ReadTimeoutException(String message) {
        super(message);
    }
}
