/*
 * Contract for a loaded class, covering running its methods, reading and writing its static fields
 * through an interpreter stack and references, looking methods up by name and signature, and
 * checking whether a cast is allowed.
 */
package san.interpreter.sanint.classLoading;

import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.LocalVars;
import san.interpreter.sanint.interpreter.References;

public interface Class {
  void runMethod(int methodId, References references, InterpreterStack stack, LocalVars localVars, boolean isStatic, boolean isSpecial, san.core.Process process) throws Exception;
  void getStaticVariable(String name, InterpreterStack stack, References refs) throws Exception;
  void setStaticVariable(String name, InterpreterStack stack, References refs) throws Exception;
  MethodInfo getMethod(String mName, String mSig);
  String getName();
  boolean canBeCasted(String variableClass);
}
