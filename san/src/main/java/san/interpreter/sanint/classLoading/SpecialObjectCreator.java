package san.interpreter.sanint.classLoading;

import java.io.ByteArrayInputStream;
import java.io.File;

import san.ident.Guid;
import san.ident.NetIdentifier;

/**
 * This class constructs some special objects from specific classes.  
 */
public class SpecialObjectCreator {
	
	/**
	 * Created on the first call to createjava_io_File and returned by every later call.
	 */
	private static File globalfile=null;

	/**
	 * Constructs minimal java.io.InputStream.
	* @return new java.io.InputStream
	**/
	public static Object createjava_io_InputStream(){
		try{
			// A stream over a single zero byte.
			return new ByteArrayInputStream(new byte[]{0});
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}	
	}
	
	/**
	 * Constructs minimal java.io.File.
	* @return new java.io.File
	 **/
	public static Object createjava_io_File() {
		try {
			if (globalfile == null) {
				globalfile = new File("c:\\dummy");
				if (!globalfile.exists()) {
					globalfile.createNewFile();
				}
			}
			return globalfile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Constructs minimal san.ident.NetIdentifier.
	* @return new san.ident.NetIdentifier
	 **/
	public static Object createsan_ident_NetIdentifier(){	
		// Both parts are fresh random Guids, so each call yields a distinct identifier.
		return new NetIdentifier(Guid.randomGuid(), Guid.randomGuid());
	}
}
