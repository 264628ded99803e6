package san.interpreter.sanint.fiber.override;

public class MethodCallOverride {

	/** Array of known method overrides */
	private static final IMethodCall[] METHOD_CALL_ARRAY;

	static {
		// Array order matters: tryOverride returns the first override that matches, and null when
		// none does.
		METHOD_CALL_ARRAY = new IMethodCall[]{
			new SleepMethodCall(),
			new YieldMethodCall(),
			new MonitorMethodCall(),
			new ObjectConditionCall(),
			new ThreadInitMethodCall(),
			new FillInStackTraceMethodCall(),
			new CallerClassMethodCall()
		};
	}

	/**
	 * Tries to find an override for particular java class and method call.<br>
	 * <br>
	 * @param className
	 * @param methodName
	 * @param methodDescriptor
	 * @return matching override or null if no override is found
	 */
	public static IMethodCall tryOverride(final String className, final String methodName, final String methodDescriptor){
		// search for method
		for (int c=0;c<METHOD_CALL_ARRAY.length;c++) if (METHOD_CALL_ARRAY[c].compareTo(className, methodName, methodDescriptor))return METHOD_CALL_ARRAY[c];
		// no method found
		return null;
	}
}
