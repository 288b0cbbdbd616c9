/*
 * Stand-in for the management platform's reporter. The configuration is one properties file,
 * named by the system property mgmt.properties: startReporting() delivers it to the
 * application, and delivers it again whenever the file changes. Alarms go to standard error.
 */
package com.nextenso.mgmt.reporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;

public class Reporter {
    private final ReporterInterface application;

    public Reporter(ReporterInterface application, int major, int minor, String[] args, int flags) {
        this.application = application;
    }

    public void setDefaultPropertyListener() {
    }

    public void addPropertyListener(String module) {
    }

    public void doStatisticsReporting() {
    }

    public void acceptApplicationCommands() {
    }

    public void setParentInstance(String instance) {
    }

    public void startReporting() throws ReporterException {
        final File file = new File(System.getProperty("mgmt.properties", "mgmt.properties"));
        try {
            application.propertiesUpdated(new HashSet(load(file).entrySet()));
        } catch (IOException e) {
            throw new ReporterException("Cannot read " + file, e);
        }
        Thread watcher = new Thread("mgmt.properties watcher") {
            public void run() {
                long seen = file.lastModified();
                while (true) {
                    try {
                        Thread.sleep(500);
                        if (file.lastModified() != seen) {
                            seen = file.lastModified();
                            application.propertiesUpdated(new HashSet(load(file).entrySet()));
                        }
                    } catch (Exception e) {
                        System.err.println("Reporter: " + e);
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public void sendAlarm(short code, short severity, String message) {
        System.err.println("ALARM " + code + "/" + severity + ": " + message);
    }

    static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
