/*
 * Holds one remote-shell request or reply: a command name, two arguments, source and destination
 * address and net strings, and a return-trip flag. Util.createCapsuleData serializes only the
 * flag, the command and both arguments, so the address and net fields stay local to the object
 * that sets them.
 */
package remoteShell;

import san.ident.NetIdentifier;

class RemoteCommand implements Util.ICommand {

	private String command = "";

	private String arg = "";

	private String arg2 = "";

	private String sourceAddress = "";

	private String sourceNet = "";

	private String destinationAddress = "";

	private String destinationNet = "";

	/**
	 * Can only be switched on, never cleared; readCapsuleData sets it when the serialized flag is
	 * true, and the capsule then hands the data to the source application instead of replying.
	 */
	private boolean pathToSource = false;

	public RemoteCommand(String command) {
		this.command = command;
	}
	public RemoteCommand(String command, String arg) {
		this.command = command;
		this.arg = arg;
	}
	public RemoteCommand(String command, String arg, String arg2) {
		this.command = command;
		this.arg = arg;
		this.arg2 = arg2;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}
	public void setSourceNet(String sourceNet) {
		this.sourceNet = sourceNet;
	}
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	public void setDestinationNet(String destinationNet) {
		this.destinationNet = destinationNet;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public void setArgument(String arg) {
		this.arg = arg;
	}

	public void setArgument2(String arg) {
		arg2 = arg;
	}

	public String getCommand() {
		return command;
	}

	public String getArgument() {
		return arg;
	}

	public String getArgument2() {
		return arg2;
	}

	public void setIsPathToSource() {
		pathToSource = true;
	}

	public boolean isPathToSource() {
		return pathToSource;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public String getSourceNet() {
		return sourceNet;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public String getDestinationNet() {
		return destinationNet;
	}

	/**
	 * Both identifier getters delegate to Util.getDestination, which parses both strings as Guids
	 * and returns null when either parse throws NumberFormatException.
	 */
	public NetIdentifier getDestinationIdentifier() {
		return Util.getDestination(destinationAddress, destinationNet);
	}

	public NetIdentifier getSourceIdentifier() {
		return Util.getDestination(sourceAddress, sourceNet);
	}

}
