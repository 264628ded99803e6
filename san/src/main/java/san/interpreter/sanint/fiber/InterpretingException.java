/*
 * Unchecked exception thrown while interpreting, for example when a special call cannot be
 * started; each constructor only passes its message and cause to RuntimeException.
 */
package san.interpreter.sanint.fiber;

public class InterpretingException extends RuntimeException {
	
	
	private static final long serialVersionUID = 1L;

	public InterpretingException() {
		super();
	}
	
	public InterpretingException(String str) {
		super(str);
	}

	public InterpretingException(Throwable t) {
		super(t);
	}

	public InterpretingException(String str, Throwable t) {
		super(str, t);
	}

}
