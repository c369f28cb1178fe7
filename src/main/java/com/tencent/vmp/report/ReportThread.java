/*
 * Runs a loop, meant for its own thread, that calls PerfReporter.report once per reporting period
 * while not paused; interrupting the thread ends it. pauseReport and resumeReport set the shared
 * flag under this object's lock, mirror it into GameState and wake the loop.
 */
package com.tencent.vmp.report;

/**
 * Sends the performance report every PerfReporter frequency seconds while resumed.
 */
public class ReportThread implements Runnable {
    private boolean paused = false;

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    while (paused) {
                        wait();
                    }
                    wait(PerfReporter.getFpsReportFrequency() * 1000L);
                    // A pause that woke the timed wait skips this report and parks the loop.
                    if (paused) {
                        continue;
                    }
                }
                PerfReporter.report();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void pauseReport() {
        paused = true;
        GameState.setReporting(false);
        notifyAll();
    }

    public synchronized void resumeReport() {
        paused = false;
        GameState.setReporting(true);
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
