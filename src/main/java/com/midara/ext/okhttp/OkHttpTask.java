package com.midara.ext.okhttp;

/**
 * One call run as a PCT task; {@link PctEventListener} events carry it. The transfer that runs the
 * task adds the bytes it sends and receives, so both counts grow while it runs.
 */
public class OkHttpTask {
    private final long taskId;
    /**
     * pct服务域名
     */
    private final String pctHost;
    //隧道类型
    private final int tunnelType;

    /**
     * Running totals that start at 0 and are never reset. Each add accumulates, so adding 100 and
     * then 28 gives 128.
     */
    private long sentBytes;
    private long receivedBytes;

    /**
     * Id, host and tunnel type are fixed for the task's life. Only the byte counts change.
     */
    public OkHttpTask(long taskId, String pctHost, int tunnelType) {
        this.taskId = taskId;
        this.pctHost = pctHost;
        this.tunnelType = tunnelType;
    }

    public void addSentBytes(long bytes) {
        sentBytes += bytes;
    }

    public void addReceivedBytes(long bytes) {
        receivedBytes += bytes;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getPctHost() {
        return pctHost;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public int getTunnelType() {
        return tunnelType;
    }
}
