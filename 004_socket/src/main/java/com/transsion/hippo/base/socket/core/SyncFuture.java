/*
 * One-shot holder for the reply to a sent package: a thread may block in get until setResponse
 * stores the reply and opens a single-count latch. When built with a callback and a worker pool,
 * setResponse also hands the reply to the callback on that pool. With the no-argument constructor
 * nothing is called back, and only waiters are released. Cancellation is not supported.
 */
package com.transsion.hippo.base.socket.core;

import com.transsion.hippo.base.socket.handler.Callback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncFuture implements Future<SocketPackage> {

    private String tag = "";
    private Callback callback;
    private ThreadPoolExecutor bizExecutor;

    private SocketPackage response;
    private CountDownLatch latch = new CountDownLatch(1);

    public SyncFuture() {
    }

    public SyncFuture(String tag, Callback callback, ThreadPoolExecutor bizExecutor) {
        this.tag = tag;
        this.callback = callback;
        this.bizExecutor = bizExecutor;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    /**
     * A null response releases waiters but leaves this false.
     */
    @Override
    public boolean isDone() {
        return response != null;
    }

    @Override
    public SocketPackage get() throws InterruptedException, ExecutionException {
        latch.await();
        return response;
    }

    @Override
    public SocketPackage get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        // Returns normally only if setResponse ran within the timeout; the reply can still be null
        // if null was set.
        if (latch.await(timeout, unit)) {
            return response;
        }
        throw new TimeoutException();
    }

    /**
     * The reply is stored before the latch opens, so a thread leaving await sees it. A second call
     * replaces the stored reply and queues the callback again, but waiters are released only once.
     */
    public void setResponse(final String connId, final SocketPackage response) {
        try {
            this.response = response;
            latch.countDown();
            // With no pool the callback is skipped even if one was given; if the pool rejects the
            // task, the callback does not run and the rejection is only logged.
            if (bizExecutor != null) {
                try {
                    bizExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (callback != null) {
                                    callback.callback(connId, response);
                                }
                            } catch (Exception e) {
                                log.error("[{}] [{}] callback error: [{}] - [{}]", tag, connId, response, e.getMessage(),
                                        e);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    log.error("[{}] [{}] setResponse biz executor error: [{}] - [{}]", tag, connId, response,
                            e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error("[{}] [{}] setResponse error: [{}] - [{}]", tag, connId, response, e.getMessage(), e);
        }
    }

}
