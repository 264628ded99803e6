package san.interpreter.sanint.test;

/**
 * Capsule API for user to use.
 * 
 */
public interface ICapsule {

	/**
	 * Capsule entry point. Capsule behaviour is defined in this function.
	 */
	public abstract void main(ICapsuleAPI capsuleAPI);

}
