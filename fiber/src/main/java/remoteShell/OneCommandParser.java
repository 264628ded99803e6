package remoteShell;

import java.util.ArrayList;

/**
 * 
 * Split input text to the Command class representation.
 */
class OneCommandParser {

	private String inputTextStr;

	private Command command;

	/**
	 * Constructor.
	 * 
	 * @param inputText
	 *            text to parse.
	 */
	public OneCommandParser(String inputText) {
		this.inputTextStr = inputText;
		this.command = new Command();
	}

	/**
	 * Split the input string to the ArrayList of the string elements.
	 * 
	 * @param inputText
	 *            the string to split (with space spaces).
	 * @return ArrayList of the string elements.
	 */
	private ArrayList string2ArrayList(String inputText) throws ParseException {

		if (inputText.equals("")) {
			command = new Command();
			return new ArrayList();
		}

		ArrayList blocks = new ArrayList();

		// check the number of ""
		int an = 0;
		for (int i = 0; i < inputText.length(); i++) {
			if (inputText.charAt(i) == '"')
				an++;
		}
		if (an % 2 == 1)
			throw new ParseException("Missed '\"'");

		int blockNum = 0;
		String actualBlock = "";
		int i = 0;

		// delete the spaces at the end of the input string
		int j;
		for (j = inputText.length(); j > 0 && inputText.charAt(j - 1) == ' '; j--)
			;
		inputText = inputText.substring(0, j);

		// input consisting only of spaces
		if (inputText.equals(""))
			return blocks;

		// delete the spaces at the beginning of the input string
		for (; inputText.charAt(i) == ' '; i++)
			;

		for (; i < inputText.length(); i++) {
			// if is a space end a block
			if (inputText.charAt(i) == ' ') {
				// the space is in the string
				for (; inputText.charAt(i) == ' '; i++)
					;
				if (!actualBlock.equals(""))
					blocks.add(actualBlock);
				actualBlock = "";
			}
			// if the symbol is '"'
			if (inputText.charAt(i) == '"') {
				// if the block is not empty
				if (!actualBlock.equals("")) {
					// push the block into arraylist
					blocks.add(actualBlock);
					actualBlock = "";
				}

				// search for the end symbol '"'
				i++;
				while (inputText.charAt(i) != '"') {
					// add symbols to the block
					actualBlock = actualBlock + inputText.charAt(i);
					i++;
				}

				// u jeste je space, vyskoci ven, jinak pushi nasledujici
				// neprazdny blok
				i++;

				// push the block into the arraylist
				blocks.add(actualBlock);
				actualBlock = "";
			}

			// jestlize nemame konec inputText a soucasne neni mezera, tak pushni
			// symbol
			if ((i < inputText.length()) && (inputText.charAt(i) != ' '))
				actualBlock = actualBlock + inputText.charAt(i);
		}

		// push the last block
		if (!actualBlock.equals(""))
			blocks.add(actualBlock);

		// vrati vysledny seznam
		return blocks;
	}

	/**
	 * Split the command to the class representation.
	 * 
	 * @throws ParseException
	 *             in case of the error.
	 */

	public void parse() throws ParseException {
		// transform the string to the ArrayList
		ArrayList blocks = string2ArrayList(inputTextStr);

		// if length = 0 just return with new default command class
		if (blocks.size() == 0)
			return;

		// push the command
		command.setCommandName((String) blocks.get(0));

		// push attributes
		String[] attribs = new String[0];
		if (blocks.size() > 1) {
			attribs = new String[blocks.size() - 1];
			for (int k = 1; k < blocks.size(); k++) {
				attribs[k - 1] = (String) blocks.get(k);
			}
		}
		command.setAttributes(attribs);
	}

	// return the result
	public Command getCommand() {
		return command;
	}

}
