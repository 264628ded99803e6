package san.interpreter.sanint.fiber.override;

import java.util.ArrayList;
import java.util.List;

import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Base class for JLR method overrides.<br>
 * In contrast to special calls, those calls are executed in body of invoke instruction.<br>
 * <br>
 */
public abstract class IMethodCall {

	/** List of all classes associated with JLR call */
	private final List<String> classNameList;
	/** List of all methods associated with JLR call */
	private final List<String> methodNameList;
	/** List of all methods descriptors associated with JLR call */
	private final List<String> methodDescriptorList;
	/** Return after execution flag */
	private final boolean returnAfterExecution;

	/**
	 * All lists start empty, so the call matches nothing until addClass and addMethod are used.
	 */
	public IMethodCall(final boolean returnAfterExecution_) {
		returnAfterExecution = returnAfterExecution_;
		classNameList = new ArrayList<>();
		methodNameList = new ArrayList<>();
		methodDescriptorList = new ArrayList<>();
	}

	/**
	 * Constructor. Creates and initializes instance with single class, method and descriptor.
	 * @param returnAfterExecution_
	 * @param methodFullName_
	 * @param methodDescriptor_
	 */
	public IMethodCall(final boolean returnAfterExecution_, final String methodFullName_, final String methodDescriptor_) {
		// Splits at the last dot, e.g. "java.lang.Thread.sleep" gives class "java/lang/Thread" and
		// method "sleep". A name without a dot throws StringIndexOutOfBoundsException.
		this(returnAfterExecution_);
		// add class
		addClass(methodFullName_.substring(0, methodFullName_.lastIndexOf(".")));
		// add single method
		addMethod(methodFullName_.substring(methodFullName_.lastIndexOf(".")+1), methodDescriptor_);
	}

	/**
	 * Adds another class to the list
	 * @param className_
	 */
	protected void addClass(final String className_){
		// Stored in slash form, so compareTo expects class names like "java/lang/Object".
		classNameList.add(className_.replace(".", "/"));
	}

	/**
	 * Adds another method to the list
	 * @param methodName_
	 * @param methodDescriptor_
	 */
	protected void addMethod(final String methodName_, final String methodDescriptor_){
		// Name and descriptor share an index, so both lists must always grow together for
		// compareTo to pair them.
		methodNameList.add(methodName_);
		methodDescriptorList.add(methodDescriptor_);
	}

	/**
	 * Returns the return after execution flag
	 * @return
	 */
	public boolean isReturnAfterExecution(){
		return returnAfterExecution;
	}

	/**
	 * Compares method explicitly specified with inner collection.
	 * @param className_
	 * @param methodName_
	 * @param methodDescriptor_
	 * @return
	 */
	public boolean compareTo(final String className_, final String methodName_, final String methodDescriptor_){
		// try to find match within a list of classes
		boolean match = false;
		// Classes and methods match independently. Any listed method on any listed class matches,
		// e.g. monitorExit on either API class of MonitorMethodCall.
		for (int c=0;c<classNameList.size();c++) if (className_.equals(classNameList.get(c))){match=true;break;}
		if (!match) return false;
		// class found - try to find match within a list of methods
		for (int m=0;m<methodNameList.size();m++) if (methodName_.equals(methodNameList.get(m)) && methodDescriptor_.equals(methodDescriptorList.get(m))) return true;
		// match not found
		return false;
	}

	/**
	 * This method is processing JRT call
	 * @param references
	 * @param interpreterStack
	 * @param process
	 * @throws InterpretingException
	 */
	public abstract void execute(final References references, final InterpreterStack interpreterStack, final san.core.Process process) throws InterpretingException;
}
