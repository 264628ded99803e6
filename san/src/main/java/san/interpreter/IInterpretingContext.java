package san.interpreter;

import san.interpreter.sanint.classLoading.ClassManager;
import san.interpreter.sanint.fiber.stack.CallStackLevel;
import san.interpreter.sanint.fiber.stack.StaticVariableCallStackLevel;
import san.interpreter.sanint.fiber.stack.SystemInitCallStackLevel;

public interface IInterpretingContext
{
  /**
   * @return Application classes.
   */
  public ClassManager getClassManager();

  /**
   * Return new call for executing.
   */
  public CallStackLevel getNewCall();
  
  /**
   * Return new system init call for executing.
   */
  public SystemInitCallStackLevel getNewSystemInitCall();
  
  /**
   * Return new static variable call for executing.
   */
  public StaticVariableCallStackLevel getNewStaticVariableCall();
  
  /**
   * Pop actual call. Resume previous.
   * @return Actual call.
   */
  public CallStackLevel popCall();
  
  /**
   * @return Top of callstack.
   */
  public CallStackLevel peekCall();
  
  
  
  /**
   * @return Size of call stack.
   */
  public int getCallStackSize();
  
  /**
   * @return True, if call stack is empty.
   */
  public boolean isCallStackEmpty();
  
  /**
   * Replace return value by new value. Check if returned value is ok for result
   * variable in the program-
   * @param returnVal New return value.
   */
  public void replaceReturnValue(boolean returnVal);
  
  /**
   * Replace return value by new value. Check if returned value is ok for result
   * variable in the program-
   * @param returnVal New return value.
   */
  public void replaceReturnValue(int returnVal);

  /**
   * Replaces the object reference on top of the current frame's stack.
   */
  public void replaceReturnValue(Object returnVal);
}
