package san.interpreter.sanint.fiber.call;

/**
 * Base class for JLR special calls.<br>
 * In contrast to method overrides, those calls are executed in body of interrupt of the fiber.<br>
 * <br>
 */
public abstract class ISpecialCall {

	public enum Type{
		RECEIVE_DATA,
		RENDEZ_VOUS
	}

	/**
	 * Fixed at construction; each subclass passes its own constant, so callers can branch on the
	 * type.
	 */
	private final Type type;

	public ISpecialCall(final Type type_) {
		type = type_;
	}

	/**
	 * Returns type of special call
	 * @return
	 */
	public Type getType(){
		return type;
	}
}
