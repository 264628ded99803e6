package san.applicationRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import san.localization.Localization;

/**
 * Trida zajistujici pristup k jednotlivym samotnym zdrojovym kodum balicku(csp).
 */
public class BshCodePkg extends CodePackage{
    
	private static final transient Logger log = Logger.getLogger(BshCodePkg.class);
	
    /**
     * Jmeno souboru s manifestem v archivu.
     */
	public static final String MANIFEST_ENTRY = "MANIFEST.MF";

    /**
     * Oddelovac jednotlivych sloupcu v manifestu.
     */
    public static final String MANIFEST_PROPERTY_SEPARATOR = ":";
    
    /**
     * File extension for bsh code files.
     * 
     * */
    public static final String BIN_EXTENSION = "java";
	
    /**
     * Chybova zprava, kdyz soubor aplikace je uzavren
     */
    public static final String CODE_PKG_CLOSED_EXCEPTION;
    
    static {
    	// Looked up once, when the class is loaded.
    	CODE_PKG_CLOSED_EXCEPTION = Localization.getLocalization().getString("M000005");
    }
    
	/**
     * Zip soubor spravovany timto objektem.
     */
    private ZipFile aplPkgZipFile = null;
    
    /**
     * Vytvori novou instanci tridy <code>BshCodePkg</code>, ktera je svazana s danym
     * souborem a symbolickym odkazem.
     * @param sl Symbolicky odkaz.
     * @param fl Soubor s aplikaci.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     */
    public BshCodePkg(CodePackageSymLink sl, File fl) throws AplPkgException{
    	super(sl, fl);
    	assert(fl != null);
    	
    	// Any zip or I/O failure while opening becomes an AplPkgException carrying only the
    	// original message.
    	try{
			aplPkgZipFile = new ZipFile(fl);
		}catch(ZipException ze){
            throw new AplPkgException(ze.getMessage());
		}catch(IOException ioe){
            throw new AplPkgException(ioe.getMessage());
		}
    }
    
   /**
    * At most two names: the capsule main class first, then the application main class. Absent ones
    * are skipped, and the array is empty if neither is set.
    */
   public String[] getAllFullClassNamesFromPackage() throws AplPkgException{
		String capsuleMainClass=getManifestPropertyValue(CAPSULE_MAIN_CLASS_MFP);
		String applicationMainClass=getManifestPropertyValue(APP_MAIN_CLASS_MFP);
		Collection<String> classes=new LinkedList<String> ();
		
		if (capsuleMainClass!=null){
			classes.add(capsuleMainClass);
		}
		if (applicationMainClass!=null){
			classes.add(applicationMainClass);
		}
		return classes.toArray(new String[0]);

	}
	
	/**
	 * Nedostupna implementace
	 * */
	public InputStream getClass(String fullClassName)throws FileNotFoundException, AplPkgException{
		// Always throws, whatever name is given.
		throw new FileNotFoundException(Localization.getLocalization().getString("M000006"));
		
	}
	/**
	 * Nedostupna implementace
	 * */
	
	public InputStream getClass(String packageName, String className) throws FileNotFoundException{
		throw new FileNotFoundException(Localization.getLocalization().getString("M000006"));
		
	}
	
	public InputStream getApplicationMainClass() throws FileNotFoundException, AplPkgException{
		if (aplPkgZipFile==null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);
		String mainClass=getManifestPropertyValue(APP_MAIN_CLASS_MFP);
		if (mainClass==null){
			Object values[]={APP_MAIN_CLASS_MFP};
			throw new FileNotFoundException(Localization.getLocalization().getString("M000007",values));
		}		
		// The dotted name becomes a zip path. a.b.Main gives a/b/Main, and the entry read is
		// a/b/Main.java.
		mainClass=mainClass.replaceAll("\\.","/");
		ZipEntry ze;
		try{
			ze=aplPkgZipFile.getEntry(mainClass+"."+BIN_EXTENSION);
			if (ze==null)
				throw new IOException();
			return aplPkgZipFile.getInputStream(ze);
		}catch(IOException e){
			Object values[]={mainClass,aplPkgFile.getName()}; 
			throw new FileNotFoundException(Localization.getLocalization().getString("M000008",values));
		}
	}
	
	/**
	 * Tato implementace vraci main class start casti kapsuly
	 * @throws AplPkgException 
	 * **/
	public InputStream getCapsuleMainClass() throws FileNotFoundException, AplPkgException{
		if (aplPkgZipFile==null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);	
		String mainClass=getManifestPropertyValue(CAPSULE_MAIN_CLASS_MFP);
		if (mainClass==null){
			Object values[]={CAPSULE_MAIN_CLASS_MFP};
			throw new FileNotFoundException(Localization.getLocalization().getString("M000007",values));
		}
		// Same conversion as for the application main class, e.g. x.Cap gives x/Cap.java.
		mainClass=mainClass.replaceAll("\\.","/");
		ZipEntry ze;
		try{
			ze=aplPkgZipFile.getEntry(mainClass+"."+BIN_EXTENSION);
			if (ze==null)
				throw new IOException();
			return aplPkgZipFile.getInputStream(ze);
		}catch(IOException e){
			Object values[]={mainClass,aplPkgFile.getName()}; 
			throw new FileNotFoundException(Localization.getLocalization().getString("M000009",values));
		}
	} 
    
    /**
     * Vraci hodnotu atributu v manifestu.
     * @param property Jmeno atributu v manifestu.
     * @return Hodnota atributu <code>property</code>.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     */
    public String getManifestPropertyValue(String property) throws AplPkgException{
		if(aplPkgZipFile == null){
            throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);
		}
		
		//entry do manifestoveho souboru v package.
		ZipEntry ze = aplPkgZipFile.getEntry(MANIFEST_ENTRY);
		// A package without a manifest reports every property as absent.
		if(ze == null){
			return null;
		}
		InputStream is = null;
        InputStreamReader isr = null;
		BufferedReader br = null;
				
		try{
			is = aplPkgZipFile.getInputStream(ze);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);

			String text = null;
			String value = null;
			// Every line is scanned and the last one starting with the property wins. A longer
			// name sharing the prefix also matches. The value is the text after the first colon,
			// trimmed, so "Capsule-Main-Class: a.B" gives "a.B". A line with no colon yields the
			// whole line.
			while((text = br.readLine()) != null){
				if(text.startsWith(property))
                    value = text.substring(text.indexOf(MANIFEST_PROPERTY_SEPARATOR)+1);
			}
			if (value!=null) value = value.trim();
			return value;
		}catch(Exception e){
			// Read failures are reported as a missing property, not thrown.
			return null;
		}finally{
			// Each stream is closed separately, so one failure does not skip the others.
			try{if(br != null)br.close();}catch(Exception e2){}
            try{if(isr != null)isr.close();}catch(Exception e2){}
            try{if(is != null)is.close();}catch(Exception e3){}
		}
	}
    
    /**
     * Metoda snizi pocet oteviru souboru s aplikaci a uzavre zip soubor.
     * @throws IOException Pri chybe I/O operaci se souboru s aplikaci vyvola tato vyjimka.
     */
    public void close() throws IOException{
    	// The shared open count is lowered before the zip itself is closed.
    	super.close();
		if(aplPkgZipFile == null && log.isDebugEnabled()){
            log.debug("aplPkgZipFile je null");
		}
    	
		aplPkgZipFile.close();
		// Once this is null, manifest and main-class reads throw the closed-package exception.
		aplPkgZipFile = null;
    }
    
    
}
