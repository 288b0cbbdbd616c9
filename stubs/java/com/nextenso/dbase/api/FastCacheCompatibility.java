// Stand-in for the gateway platform's FastCache (an in-memory table store in this process):
// runs an EnumCommand on the store. Command 256 deletes every key of the command's table that
// starts with the command's key; listeners see each as a removed event (4).
package com.nextenso.dbase.api;

import com.nextenso.fc.cmd.EnumCommand;

public class FastCacheCompatibility {
	public static final int CMD_DELETE_PREFIX = 256;

	public static void execute(EnumCommand cmd) throws FastCacheException {
		if (cmd.getCommand() != CMD_DELETE_PREFIX) {
			throw new FastCacheException(-1, "unsupported command " + cmd.getCommand());
		}
		FastCache.removeByPrefix(cmd.getTableId(), cmd.getKey());
	}
}
