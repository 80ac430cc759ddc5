package com.lanmeno.log.utils;

/**
 * Progress of a long task, written by the task and read by whoever shows it, on any thread. The
 * reader may cancel; the task checks isCanceled and stops.
 */
public class ProgressModel {

    private volatile double progress;
    private volatile boolean canceled;

    /**
     * @return the done part, from 0 to 1
     */
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setProgress(long done, long total) {
        this.progress = total <= 0 ? 1.0 : Math.min(1.0, (double) done / total);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        this.canceled = true;
    }
}
