package san.interpreter.sanint.fiber.staticm;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.ReferenceConverter;
import san.interpreter.sanint.classLoading.StaticVariableInfo;
import san.interpreter.sanint.fiber.InterpretingException;
import san.interpreter.sanint.interpreter.InterpreterStack;
import san.interpreter.sanint.interpreter.References;

/**
 * Class for managing static variables of interpreted classes and for converting
 * references stored in static variables
 *
 */
public class StaticManager {

	/**
	 * Creates the two stores: byte buffers hold primitive statics and reference arrays hold
	 * reference statics, both keyed by getKey.
	 */
	private StaticManager() {
		byteBufferMap = new HashMap<String, ByteBuffer>();
		referenceArrayMap = new HashMap<String, Reference[]>();
		
		for (int i = 0; i < EXCLUDE_PACKAGE_ARRAY.length; i++) {
			
			EXCLUDE_PACKAGE_ARRAY[i].replace(".", "/");
			
			// A trailing slash makes each entry a whole-package prefix, so "java/" matches
			// "java/lang/X" but not "javax/X".
			if (!EXCLUDE_PACKAGE_ARRAY[i].endsWith("/")) {
				EXCLUDE_PACKAGE_ARRAY[i] += "/";
			}
		}
	}
	
	private static StaticManager staticManagerSingleton;
	
	/**
	 * Gives singleton of static manager
	 * @return
	 */
	public static synchronized StaticManager getInstance() {
		// The instance is created lazily on the first call and then shared by every caller.
		if (staticManagerSingleton == null) {
			staticManagerSingleton = new StaticManager();
		}
		
		return staticManagerSingleton;
	}
	
	/**
	 * Classes whose names start with one of these prefixes are never stored here; getStatic and
	 * setStatic return false for them.
	 */
	private static final String[] EXCLUDE_PACKAGE_ARRAY = {
		"java",
		"javax",
		"jdk",
		"org",
		"sun",
		"san"
	};
	
	private final Map<String, ByteBuffer> byteBufferMap;
	private final Map<String, Reference[]> referenceArrayMap;
	/**
	 * Checks if class name is in some excluded package which is not accepted 
	 * for static initialization
	 * @param className
	 * @return
	 */
	private boolean isExcludedClass(String className) {
		
		// Plain startsWith match; the first matching prefix decides.
		for (String jrePackageName : EXCLUDE_PACKAGE_ARRAY) {
			if (className.startsWith(jrePackageName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The type char is part of the key, so the same class and variable with another type gets its
	 * own slot, e.g. "a/B", "x", 'I' gives "a/B#x#_:-)_#I".
	 */
	private static final String KEY_FORMAT_STRING = "%s#%s#_:-)_#%c";
	
	/**
	 * Create key for static variable
	 * @param ClassName name of class with static variable
	 * @param variableName name of variable
	 * @param staticVariableInfo info about the variable, its type is part of the key
	 * @return
	 */
	private String getKey(String ClassName, String variableName, StaticVariableInfo staticVariableInfo) {
		// getType is formatted with %c, so it must yield a char.
		return String.format(KEY_FORMAT_STRING, ClassName, variableName, staticVariableInfo.getType());
	}
	
	/**
	 * Get static data from manager to stack and reference to references
	 * @param className
	 * @param variableName
	 * @param staticVariableInfo
	 * @param stack
	 * @param references
	 * @param dataLength
	 * @param referenceCount
	 * @param referenceConverter
	 * @return
	 */
	public synchronized boolean getStatic(
			String className, String variableName, 
			StaticVariableInfo staticVariableInfo, InterpreterStack stack, 
			References references, int dataLength,  int referenceCount , 
			ReferenceConverter referenceConverter) {
		
		/**
		 * If class is from an excluded package, do not save it to stack
		 */
		if (isExcludedClass(className)) {
			// False tells the caller that nothing was pushed and the value must come from
			// elsewhere.
			return false;
		}
		
		final String key = getKey(className, variableName, staticVariableInfo);
		
		ByteBuffer byteBuffer = null;
		Reference[] referenceArray = null;
		
		// Reading before any setStatic for the same key throws. A type char not listed in either
		// switch pushes nothing and still returns true.
		switch (staticVariableInfo.getType()) {
			case 'B':
			case 'C':
			case 'D':
			case 'F':
			case 'I':
			case 'J':
			case 'S':
			case 'Z':
				byteBuffer = byteBufferMap.get(key);
				if (byteBuffer == null) {
					throw new InterpretingException("Accessing uninitialized static variable");
				}
				
				break;
			case '[':
			case 'L':
				referenceArray = referenceArrayMap.get(key);
				if (referenceArray == null) {
					throw new InterpretingException("Accessing uninitialized static reference");
				}
				break;
		}
		Reference ref;

		switch (staticVariableInfo.getType()) {

			case 'Z':
			case 'B':
				// Boolean and byte share one byte at the absolute offset; the value is
				// sign-extended when pushed as an int.
				byte byteData = byteBuffer.get(staticVariableInfo.getOffset());

				stack.write((int)byteData);

				break;

			case 'C':
			case 'S':
				// A short's 16 bits are sign-extended, so a stored 0xFFFF is pushed as -1; a char's
				// are not, so it is pushed as 65535.
				short shortData = byteBuffer.getShort(staticVariableInfo.getOffset());

				stack.write(staticVariableInfo.getType() == 'C' ? shortData & 0xFFFF : (int)shortData);

				break;

			case 'D':
			case 'J':
				// Double uses the long path, so its raw 8-byte bit pattern is kept unchanged.
				long longData = byteBuffer.getLong(staticVariableInfo.getOffset());

				stack.write(longData);

				break;

			case 'F':
			case 'I':
				// Float is stored and pushed as its raw 4-byte int bits.
				int intData = byteBuffer.getInt(staticVariableInfo.getOffset());

				stack.write(intData);

				break;
			case '[':
			case 'L':
				
				// Here the offset indexes the reference array, not bytes; the reference is
				// registered in references and its index is pushed.
				ref = referenceArray[staticVariableInfo.getOffset()];
				
				stack.write(references.putReference(ref));

				break;
		}
		
		return true;
	}
	
	/**
	 * Set static data from stack and reference from references
	 * @param className
	 * @param variableName
	 * @param staticVariableInfo
	 * @param stack
	 * @param references
	 * @param dataLength
	 * @param referenceCount
	 * @param referenceConverter
	 * @return
	 */
	public synchronized boolean setStatic(String className, String variableName, 
			StaticVariableInfo staticVariableInfo, InterpreterStack stack, 
			References references, int dataLength, int referenceCount, 
			ReferenceConverter referenceConverter) {
		
		/**
		 * If class is from an excluded package, do not save it
		 */
		if (isExcludedClass(className)) {
			return false;
		}
		
		final String key = getKey(className, variableName, staticVariableInfo);
		
		ByteBuffer byteBuffer = null;
		Reference[] referenceArray = null;
		
		switch (staticVariableInfo.getType()) {
			case 'B':
			case 'C':
			case 'D':
			case 'F':
			case 'I':
			case 'J':
			case 'S':
			case 'Z':
				byteBuffer = byteBufferMap.get(key);
				if (byteBuffer == null) {
					// The first set for a key allocates its buffer of dataLength bytes, at least 1
					// byte, so offsets must fit within dataLength.
					byteBuffer = ByteBuffer.allocate(Math.max(1, dataLength));
					byteBufferMap.put(key, byteBuffer);
				}
				
				break;
			case '[':
			case 'L':
				referenceArray = referenceArrayMap.get(key);
				if (referenceArray == null) {
					// Offset must be below referenceCount, the size fixed by the first set.
					referenceArray = new Reference[referenceCount];
					referenceArrayMap.put(key, referenceArray);
				}
				break;
		}

		switch (staticVariableInfo.getType()) {

			case 'Z':
			case 'B':
				// The int is narrowed, so 300 is stored as byte 44.
				byte byteData = (byte)stack.readInt();
				
				byteBuffer.put(staticVariableInfo.getOffset(), byteData);
				break;

			case 'C':
			case 'S':
				short shortData = (short)stack.readInt();
				
				byteBuffer.putShort(staticVariableInfo.getOffset(), shortData);
				break;

			case 'D':
			case 'J':
				long longData = stack.readLong();
				
				byteBuffer.putLong(staticVariableInfo.getOffset(), longData);
				break;

			case 'F':
			case 'I':
				int intData = stack.readInt();
				
				byteBuffer.putInt(staticVariableInfo.getOffset(), intData);
				break;
			case '[':
			case 'L':
				
				int referenceIndex = stack.readRef();
				Reference oldReference = referenceArray[staticVariableInfo.getOffset()];
				Reference newReference = references.getReference(referenceIndex);
				
				//Convert reference to soft reference; keep the old one if both are soft references to a plain Object
				try {
					newReference = StaticReferenceConverter.convert(newReference, referenceConverter);
				} catch (Exception e) {
					
				}
				
				// The old reference is kept only when old and new are both soft references to a
				// plain Object; otherwise the slot is overwritten, and a null new value clears it.
				if (!StaticReferenceConverter.areBothSoftReferencesToObject(newReference, oldReference)) {
					referenceArray[staticVariableInfo.getOffset()] = newReference;
				}
				
				break;
		}
		
		return true;
	}
}
