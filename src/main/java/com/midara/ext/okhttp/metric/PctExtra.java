/*
 * Turns how a request was handled on the pct path into one state code plus a reason: pctIgnored
 * sets a skip directly, while update derives the state from an attached PctHttpMetric.
 * pctExecState stays -1 until one of these sets it.
 */
package com.midara.ext.okhttp.metric;

public class PctExtra {
    private static final int PCT_IGNORED = 0;
    private static final int PCT_UNAVAILABLE = 1;
    private static final int PCT_FALLBACK = 2;
    int pctExecState = -1;
    String stateReason;
    PctHttpMetric pctMetric;

    /**
     * intercept ignored
     */
    public void pctIgnored(String reason) {
        pctExecState = PCT_IGNORED;
        stateReason = reason;
    }

    public void setPctMetric(PctHttpMetric metric) {
        pctMetric = metric;
    }

    public void update() {
        if (pctMetric == null) {
            return;
        }

        // The http check wins over task failure; when neither holds, the earlier state is kept
        // unchanged.
        if ("http".equals(pctMetric.execType)) {
            pctExecState = PCT_UNAVAILABLE;
            stateReason = pctMetric.fallbackReason;
        } else if (pctMetric.isTaskFailed) {
            pctExecState = PCT_FALLBACK;
            stateReason = pctMetric.taskFailedMsg;
        }
    }

    public int getPctExecState() {
        return pctExecState;
    }

    public String getStateReason() {
        return stateReason;
    }

    public PctHttpMetric getPctMetric() {
        return pctMetric;
    }
}
