/*
 * Stand-in for the management platform's reporter callbacks.
 */
package com.nextenso.mgmt.reporter;

import com.nextenso.mgmt.bos.UserMessage;

import java.util.Set;

public interface ReporterInterface {
    void propertiesUpdated(Set properties);

    int[] getStatistics();

    void applicationCommandReceived(int id, String instance, UserMessage user);
}
