/*
 * Stand-in for the management platform's start parameters of a daemon.
 */
package com.nextenso.mgmt.reporter;

public class ReportingHandlerParams {
    private int version;
    private String applName;
    private String applInstance;
    private int applId;
    private String applHost;
    private int applPid;
    private String dbAddr;
    private int dbPort;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setApplName(String applName) {
        this.applName = applName;
    }

    public void setApplInstance(String applInstance) {
        this.applInstance = applInstance;
    }

    public String getApplInstance() {
        return applInstance;
    }

    public void setApplId(int applId) {
        this.applId = applId;
    }

    public void setApplHost(String applHost) {
        this.applHost = applHost;
    }

    public void setApplPid(int applPid) {
        this.applPid = applPid;
    }

    public void setDbAddr(String dbAddr) {
        this.dbAddr = dbAddr;
    }

    public void setDbPort(int dbPort) {
        this.dbPort = dbPort;
    }
}
