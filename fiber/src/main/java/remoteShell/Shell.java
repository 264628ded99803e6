package remoteShell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import san.application.IApplication;
import san.core.AplStoreException;
import san.core.ExecuteException;
import san.core.IApplicationAPI;
import san.core.IServerControl;
import san.ident.Guid;

/**
 * Shell application.
 */
public class Shell extends Thread implements IApplication {

    /** API for application. */
    private IApplicationAPI applicationAPI;

    /** Control for server. */
    private IServerControl serverControl;

    /** Input stream reader. */
    private BufferedReader input;

    /** Output print stream. */
    private PrintWriter output;


    /** If shell runs */
    private boolean running = true;


    /**
     * Shell main.
     *   @param args parameters of command.
     *   @param applicationAPI API for application.
     *   @param guid unique Guid of this application.
     */
    public void main (String[] args, IApplicationAPI applicationAPI, Guid guid) {

	this.applicationAPI = applicationAPI;
	// the node's own shell controls its node
	if (serverControl == null)
	    serverControl = applicationAPI.getServerControl();

	// Initialization
	input = new BufferedReader( new InputStreamReader(applicationAPI.getStdIn()));

	output = applicationAPI.getStdOut();

	try {
	    // read and execute commands while the shell runs
	    while (running) {
		output.print("> ");
		executeCommand(input.readLine());
	    }

	} catch(IOException e) {
	    System.err.println("Error reding console input.");
	}
    }

    /**
     * Set object for server control.
     * @param serverControlAPI server control object.
     */
    public void setServerControlAPI(IServerControl serverControlAPI) {
	this.serverControl = serverControlAPI;
    }


    /**
     * Parses and execute command.
     *   @param readSeq string to parse and on which is the command executed.
     */
    private void executeCommand (String readSeq) {
	// the input has ended: nothing more to execute
	if (readSeq == null) {
		running = false;
		return;
	}

	// cut the line at the first line break
	int enterIndex= readSeq.indexOf("\n");
	if (enterIndex>0)
		readSeq = readSeq.substring(0,enterIndex);

	if (readSeq.length() == 0)
	    return;

	// empty line, nothing to execute
	if (readSeq.charAt(0)=='\n')
		return;

	// parse the command
	OneCommandParser p = new OneCommandParser(readSeq);
	try {
	    p.parse();
	    // run the command
	    runOneCommand(p.getCommand());
	} catch(ParseException e) {
	    output.print("Error in parsing: " + e.getMessage() + "\n");
	} catch(ExecuteException e) {
	    output.print("Error in executing: " + e.getMessage() + "\n");
	} catch(AplStoreException e) {
	    output.print("Error in storing: " + e.getMessage() + "\n");
	}
    }


    /**
     * Run the parsed command.
     *   @param command parse representation of the command.
     */
    private void runOneCommand(Command command)
	    throws ExecuteException, AplStoreException {

	String[] att = command.getAttributes();

	if (command.getCommandName().compareTo("echo") == 0) {

	    for(int i=0; i<att.length; i++)
		output.print(att[i] + " ");

	} else if (command.getCommandName().compareTo("exit") == 0) {

	    serverControl.shutDownServer();
	    running = false;

	} else if (command.getCommandName().compareTo("store") == 0) {
	    if (att.length != 1)
	    	throw new ExecuteException("An invalid argument of the store command.");
	    String ident = serverControl.storeApplication(att[0]);
	    output.print("Application was stored with identificator:\n" + ident + "\n");

	} else if (command.getCommandName().compareTo("run") == 0) {
	    if(att.length<1) throw new ExecuteException("To few for the command.");

	    String[] appArgs = new String[att.length-1];
	    for(int i=0;i<appArgs.length;i++) appArgs[i] = att[i+1];

	    try {
		Guid appGuid = serverControl.runApplication(att[0], appArgs, applicationAPI.getId());
		output.print("app guid " + appGuid );
		applicationAPI.waitForApplication(appGuid);
	    } catch (InterruptedException e) {}

	} else {
	    throw new ExecuteException("This command is not supported: " + command.getCommandName());
	}
    }
}
