// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/** A command string that the host hands to an adapter's executeCommand. */
public class GmsRtViewDsCommand {
	private String commandString;

	public GmsRtViewDsCommand(String commandString) {
		this.commandString = commandString;
	}

	public String getCommandString() {
		return commandString;
	}
}
