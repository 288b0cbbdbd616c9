// Stand-in for the gateway platform's FastCache (an in-memory table store in this process):
// a command on one table, run by FastCacheCompatibility.execute. Command 256 deletes every key
// of the table that starts with the command's key.
package com.nextenso.fc.cmd;

public class EnumCommand {
	private final int tableId;
	private final byte[] key;
	private final int command;
	private final int param;
	private final byte[] data;

	// param and data are kept as given; command 256 does not use them.
	public EnumCommand(int tableId, byte[] key, int command, int param, byte[] data) {
		this.tableId = tableId;
		this.key = key == null ? null : key.clone();
		this.command = command;
		this.param = param;
		this.data = data == null ? null : data.clone();
	}

	public int getTableId() {
		return tableId;
	}

	public byte[] getKey() {
		return key == null ? null : key.clone();
	}

	public int getCommand() {
		return command;
	}
}
