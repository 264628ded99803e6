package san.interpreter.sanint.interpreter;

import java.util.ArrayList;

import san.interpreter.sanint.classLoading.Reference;

/**
 * Holds references for the interpreter; the returned index is what goes on the stack.
 */
public class References {

	private ArrayList<Reference> references = null;
	
	
	/**
	 * Creates temporary references
	 * @param capacity initial capacity of references
	 */
	public References(int capacity)
	{
		references = new ArrayList<Reference>(capacity);
	}
	
	/**
	 * Add reference, this reference can be obtained by returned pointer
	 * @param ref add reference
	 * @return pointer to ref
	 */
	public int putReference(Reference ref)
	{
		// Appending means pointers are 0, 1, 2 and so on, and are never reused since nothing is
		// removed.
		int index = references.size();
		references.add(index, ref);
		
		return index;
	}
	
	/**
	 * Get reference from pointer
	 * @param pointer pointer from putReference method
	 * @return reference stored under the pointer
	 */
	public Reference getReference(int pointer)
	{
		// An unknown pointer throws IndexOutOfBoundsException.
		return references.get(pointer);
	}
}
