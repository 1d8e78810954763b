package com.drarobex.main;

import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;
import server.NodeServer;
import unnamed.HttpHelper;

/** Starts the stand-in VPN node and API server on 127.0.0.1 once, points the app at them and drops state left by the test before. */
public final class TestServers {
    private static ApiServer api;
    private static NodeServer node;

    public static synchronized void start() {
        try {
            if (api == null) {
                node = new NodeServer();
                node.start();
                api = new ApiServer().start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Set on every call: a test may have pointed the app elsewhere.
        System.setProperty("node.port", String.valueOf(node.getPort()));
        System.setProperty("api.base", api.getBaseUrl());
        System.setProperty("domestic.probe.host", "127.0.0.1");
        // A loading dialog left by the test before belongs to a window of the reset main looper,
        // and its replies still on their way would land in this test (an account reply logs in).
        ReflectionHelpers.setStaticField(unnamed.LoadingDialog.class, "dialog", null);
        for (int i = 0; i < 250 && HttpHelper.createClient(null).dispatcher().runningCallsCount() > 0; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
