package san.interpreter.sanint.fiber.staticm;

import san.interpreter.sanint.classLoading.HardReference;
import san.interpreter.sanint.classLoading.Reference;
import san.interpreter.sanint.classLoading.ReferenceArray;
import san.interpreter.sanint.classLoading.ReferenceConverter;
import san.interpreter.sanint.classLoading.SimpleArray;
import san.interpreter.sanint.classLoading.SoftReference;

/**
 * Class for converting objects to soft references
 *
 */
public class StaticReferenceConverter {

	/**
	 * Convert reference to soft reference
	 * @param ref
	 * @param referenceConverter
	 * @return
	 * @throws Exception
	 */
	public static Reference convert(Reference ref, ReferenceConverter referenceConverter) throws Exception {
		//Reference is null, so it can be assigned
		if (ref == null || ref.isNull()) {
			
			// A null or null-valued reference becomes Java null rather than a Reference.
			return null;
		}
		
		//This reference is already soft, so do not convert it
		else if (ref instanceof SoftReference) {
			
			return ref;
		}
		
		//This reference is hard reference - convert it to soft
		else if (ref instanceof HardReference) {
		
			// A hard reference is turned into its Java object first and then wrapped.
			Object o = referenceConverter.toJavaObject(ref, null);

			return new SoftReference(o, referenceConverter.getClassManager());
		}
		
		//This reference is simple array - convert it to soft
		else if (ref instanceof SimpleArray) {
			
			// Arrays are turned into Java arrays with toArray(null) and then wrapped.
			return new SoftReference(((SimpleArray)ref).toArray(null), referenceConverter.getClassManager());
		}
		
		//This reference is ref array - convert it to soft
		else if (ref instanceof ReferenceArray) {
			
			return new SoftReference(((ReferenceArray)ref).toArray(null), referenceConverter.getClassManager());
		}
		
		//Unknown reference type
		throw new RuntimeException("Unsuported reference type");
	}
	
	/**
	 * Check if reference ref is a soft reference to pure java object java.lang.Object
	 * @param ref
	 * @return
	 */
	public static boolean isSoftReferenceToObject(Reference ref) {
		
		//Check for null reference
		if (ref == null || ref.isNull()) {
			
			return false;
		}
		
		//Reference is not soft
		else if (!(ref instanceof SoftReference)) {
			
			return false;
		}
		
		// This is an exact class match, so an instance of a subclass of Object does not count.
		return ((SoftReference)ref).getReference().getClass().equals(Object.class);
	}
	
	/**
	 * Check if references ref1 and ref2 are references to pure java object 
	 * java.lang.Object
	 * @param ref1
	 * @param ref2
	 * @return
	 */
	public static boolean areBothSoftReferencesToObject(Reference ref1, Reference ref2) {
		// False if either side is null or not soft.
		return isSoftReferenceToObject(ref1) && isSoftReferenceToObject(ref2);
	}
}
