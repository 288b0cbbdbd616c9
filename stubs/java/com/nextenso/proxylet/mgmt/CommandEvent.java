// Stand-in for the gateway platform's proxylet API: a management command sent to a Monitorable.
package com.nextenso.proxylet.mgmt;

public class CommandEvent {
	private final int commandId;

	public CommandEvent(int commandId) {
		this.commandId = commandId;
	}

	public int getCommandId() {
		return commandId;
	}
}
