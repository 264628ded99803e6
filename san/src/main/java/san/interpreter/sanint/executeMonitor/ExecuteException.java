/*
 * Checked exception whose stored description printReason writes to standard output.
 */
package san.interpreter.sanint.executeMonitor;

public class ExecuteException extends Exception{
	String desc = null;
	
	ExecuteException(){
		
	}
	
	ExecuteException(String desc){
		super(desc);
		this.desc = desc;
	}
	
	public void printReason(){
		// Prints "null" when the no-argument constructor was used.
		System.out.println(desc);
	}
}
