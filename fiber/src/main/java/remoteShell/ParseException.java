package remoteShell;

/**
 * Class for thrown exception in case of the problem while
 * parsing the command.
 */
class ParseException extends Exception {
    /**
     * Class constructor.
     *   @param exception the description of the problem.
     */
    public ParseException(String exception) {
    	super(exception);
    }
}
