/*
 * Abstract interpreted array, a Reference whose length comes from each subclass.
 */
package san.interpreter.sanint.classLoading;

import java.util.HashMap;

public abstract class Array extends Reference {
  public abstract int getLength();

  /**
   * A length of -1 marks a null array.
   */
  public boolean isNull() {
    return getLength() == -1;
  }

  public abstract Object toArray(HashMap<Long, Object> createdObjects) throws Exception;

}
