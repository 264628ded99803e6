/*
 * Creates an instance and prints its field aa, which starts at 1.
 */
package san.interpreter.sanint.interpreter;

public class test {

	public int aa = 1;
	
	public int foo() {
		return 0;
	}
	
	public static void main(String[] args) {
		int value = new test().aa;
		System.out.println(value);
	}
}
