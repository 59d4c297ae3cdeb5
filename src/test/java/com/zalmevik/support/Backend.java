package com.zalmevik.support;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** Starts the stub backend once per test JVM and points the app's address settings at it. */
public final class Backend {
    public static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("zalmevik.baseUrl", SERVER.baseUrl());
        System.setProperty("zalmevik.updateUrl", SERVER.updateUrl());
    }

    private Backend() {
    }

    /** Runs the main looper until the condition holds, as the app's HTTP callbacks arrive on it. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
