/*
 * One-shot result holder: get() blocks until another thread calls setResult. A private lock object
 * guards the result and links the two sides through wait and notifyAll. Cancellation is not
 * supported, since cancel and isCancelled return false.
 */
package com.zenvavo.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AsyncFuture<T> implements Future<T> {

    private final Object lock = new Object();
    /**
     * null means no result yet, so isDone and both get methods treat null as pending.
     */
    private T result = null;

    public AsyncFuture() {}

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return result != null;
        }
    }

    @Override
    public T get() throws InterruptedException {
        synchronized (lock) {
            // The loop checks again after each wakeup, so a spurious wakeup keeps waiting.
            while(result == null) {
                lock.wait();
            }
            return result;
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException {
        synchronized (lock) {
            // The wait is counted in nanoseconds up to a deadline, so a timeout under a
            // millisecond still ends. When the wait expires, null is returned instead of a
            // TimeoutException.
            long left = unit.toNanos(timeout);
            long deadline = System.nanoTime() + left;
            while( result == null && left > 0) {
                TimeUnit.NANOSECONDS.timedWait(lock, left);
                left = deadline - System.nanoTime();
            }
            return result;
        }
    }

    public void setResult(T result){
        synchronized (lock) {
            // A second call after a non-null result throws RuntimeException and keeps the first
            // value.
            if(this.result != null) {
                throw new RuntimeException();
            }
            this.result = result;
            // Wakes every waiting get, timed or untimed.
            lock.notifyAll();
        }
    }

}
