/*
 * Stand-in for the unpublished PCT core (com.midara.core): counts the outcomes of intercepted calls
 * and logs the running figures.
 */
package com.midara.core.metric;

import com.midara.core.log.PctLogger;

public final class PctStatistics {
    private static long sIntercept;
    private static long sDirectHttp;
    private static long sDirectPct;
    private static long sPctResp;
    private static long sPctRespTime;
    private static long sPctCallTimeout;
    private static long sPctReadTimeout;
    private static long sPctError;

    private PctStatistics() {
    }

    public static synchronized void intercept() {
        sIntercept++;
        log();
    }

    public static synchronized void directHttp() {
        sDirectHttp++;
        log();
    }

    public static synchronized void directPct() {
        sDirectPct++;
        log();
    }

    public static synchronized void pctResp(long respTime) {
        sPctResp++;
        sPctRespTime += respTime;
        log();
    }

    public static synchronized void pctCallTimeout() {
        sPctCallTimeout++;
        log();
    }

    public static synchronized void pctReadTimeout() {
        sPctReadTimeout++;
        log();
    }

    public static synchronized void pctError() {
        sPctError++;
        log();
    }

    private static void log() {
        PctLogger.info("PctStatistics, intercept:%d, directHttp:%d, directPct:%d, pctResp:%d (%d ms),"
                        + " callTimeout:%d, readTimeout:%d, error:%d",
                sIntercept, sDirectHttp, sDirectPct, sPctResp, sPctRespTime,
                sPctCallTimeout, sPctReadTimeout, sPctError);
    }
}
