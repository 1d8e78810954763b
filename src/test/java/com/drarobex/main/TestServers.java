package com.drarobex.main;

import server.ApiServer;
import server.NodeServer;

/** Starts the stand-in VPN node and API server on 127.0.0.1 once and points the app at them. */
public final class TestServers {
    private static ApiServer api;
    private static NodeServer node;

    public static synchronized void start() {
        if (api != null) {
            return;
        }
        try {
            node = new NodeServer();
            node.start();
            System.setProperty("node.port", String.valueOf(node.getPort()));
            api = new ApiServer().start();
            System.setProperty("api.base", api.getBaseUrl());
            System.setProperty("domestic.probe.host", "127.0.0.1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
