package remoteShell;

/**
 * Parsed command: its name and its attributes.
 */
class Command {

	private String commandName = "";

	private String[] attributes = new String[0];

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}
}
