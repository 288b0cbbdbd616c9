/*
 * Stand-in for the management platform's daemon base: start() reads the properties file named by
 * the system property mgmt.properties, calls init(Config) with it, then run().
 */
package com.nextenso.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;

public abstract class ReportingHandler {
    private final ReportingHandlerParams params;

    public ReportingHandler(ReportingHandlerParams params) throws Exception {
        this.params = params;
    }

    public ReportingHandlerParams getParams() {
        return params;
    }

    public abstract void init(Config config) throws Exception;

    public abstract void run();

    public void start() throws Exception {
        init(new Config(Reporter.load(new File(System.getProperty("mgmt.properties", "mgmt.properties")))));
        run();
    }
}
