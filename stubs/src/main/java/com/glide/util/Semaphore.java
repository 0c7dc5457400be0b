// Stand-in for the platform's Semaphore: permits under a maximum that can be changed while in use.
package com.glide.util;

public class Semaphore {
    private int fMaxSize;
    private int fAvailable;

    public Semaphore(int maxSize) {
        fMaxSize = maxSize;
        fAvailable = maxSize;
    }

    /** Waits for a permit; false only when interrupted. */
    public synchronized boolean get() {
        try {
            while (fAvailable <= 0) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        fAvailable--;
        return true;
    }

    public synchronized void release() {
        fAvailable++;
        notifyAll();
    }

    /** The free permits move by the change of the maximum. */
    public synchronized void setMaxSize(int maxSize) {
        fAvailable += maxSize - fMaxSize;
        fMaxSize = maxSize;
        notifyAll();
    }

    public synchronized int getMaxSize() {
        return fMaxSize;
    }

    public synchronized int availablePermits() {
        return fAvailable;
    }
}
