package com.zalvilor.notifybox.core;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * loadPkgs hands loadFromDb to the engine's own worker thread. Its messages run in order, so a
 * marker posted after it has run once loadFromDb is done.
 */
public final class EngineLoad {

    private EngineLoad() {
    }

    public static void await() throws Exception {
        Object engine = NotifyBoxEngine.getInstance();
        Field workerField = NotifyBoxEngine.class.getDeclaredField("worker");
        workerField.setAccessible(true);
        Object worker = workerField.get(engine);
        Field handlerField = worker.getClass().getField("handler");
        handlerField.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) handlerField.get(worker)).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
