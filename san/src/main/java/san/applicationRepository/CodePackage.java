package san.applicationRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import san.ident.CodePkgIdent;

/**
 * Trida zajistujici pristup k jednotlivym samostatnym balickum.
 */

public abstract class CodePackage {
	
	private static final transient Logger log = Logger.getLogger(CodePackage.class);
	public static final int BUFFER_LENGHT = 1024;
	
    /**
     * Oznacuje, u ktereho jmena v hlavne manifestu je definovane jmeno aplikace.
     */
	public static final String PACKAGE_NAME_MFP = "Package-Name";
	
	/**
     * Oznacuje, u ktereho jmena v hlavne manifestu je definovana hlavni trida aplikace.
     */
	public static final String APP_MAIN_CLASS_MFP = "Application-Main-Class";
	
	/**
     * Oznacuje, u ktereho jmena v hlavne manifestu je definovana hlavni trida kapsuly.
     */
	public static final String CAPSULE_MAIN_CLASS_MFP = "Capsule-Main-Class";
	
	/**
     * Soubor s aplikaci.
     */
    protected File aplPkgFile;
    
    /**
     * Symbolicky odkaz na soubor s aplikaci v repozitari.
     */
    protected CodePackageSymLink symLink = null;
	
	/**
	 * Only stores the link and file; nothing is opened or counted here.
	 */
	public CodePackage(CodePackageSymLink sl, File fl) throws AplPkgException{
		this.symLink = sl;
		this.aplPkgFile = fl;
	}
	/**
     * Vraci hlavni tridu aplikace.
     * @return <code>InputStream</code> na dany soubor.
     * @throws FileNotFoundException Pokud dany soubor neexistuje je vyvolana tato vyjimka.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     */
    public abstract InputStream getApplicationMainClass() throws FileNotFoundException, AplPkgException;
    
    /**
     * Vraci hlavni tridu startovacii casti kapsuly.
     * @return <code>InputStream</code> na dany soubor.
     * @throws FileNotFoundException Pokud dany soubor neexistuje je vyvolana tato vyjimka.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     */
    public abstract InputStream getCapsuleMainClass() throws FileNotFoundException, AplPkgException;
    
    /**
     * Vrati plne nazvy trid z balicku.
     * @return pole stringu s nazvy trid
     * @throws AplPkgException Tato vyjimka muze byt vyvolana ve spojitosti s  otevirani a zavirani streamu.
     * */
    public abstract String[] getAllFullClassNamesFromPackage() throws AplPkgException;
    
    /**
     * Vrati InputStream, do ktereho je slohene vyzadovane kodove rozhrani
     * @param fullClassName - plny nazev trdy s balicky, oddelenymi teckama.
     * @return <code>InputStream</code> na dany soubor.
     * @throws FileNotFoundException Pokud dany soubor neexistuje je vyvolana tato vyjimka.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     * */
    public abstract InputStream getClass(String fullClassName)throws FileNotFoundException, AplPkgException;
    
    /**
     * Vraci odpovidajici tridu v odpovidajicim balicku.
     * @param packageName nazev balicku
     * @param className nazev tridy s priponou
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci. */
    
    public abstract InputStream getClass(String packageName, String className) throws FileNotFoundException, AplPkgException;
    
    /**
     * Vraci hodnotu atributu v manifestu.
     * @param property Jmeno atributu v manifestu.
     * @return Hodnota atributu <code>property</code>.
     * @throws AplPkgException Tato vyjimka muze byt vyvolana v dusledku chyboveho stavu pri
     * otevirani soubor s aplikaci.
     */
    public abstract String getManifestPropertyValue(String property) throws AplPkgException;
    
    /**
     * Metoda snizi pocet oteviru souboru s aplikaci.
     * @throws IOException Pri chybe I/O operaci se souboru s aplikaci vyvola tato vyjimka.
     */
    public void close() throws IOException{
    	// Locks the shared symlink, so concurrent closes of packages on the same file each lower
    	// the count exactly once.
    	synchronized (symLink) {
			symLink.setNumberOfOpens(symLink.getNumberOfOpens() - 1);
	    	log.debug("package closed " + symLink.getPkgIdentification() + ", num of opens for " + symLink.getNumberOfOpens());			
		}    	
    }
    /**
     * Vraci byty proudu kodoveho balicku
     * @return - pole bytu 
     * */
    public byte[] getPkgBytes(){
    	// Reads the whole file in 1024-byte chunks. Any failure returns null instead of throwing.
    	try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		FileInputStream fis = new FileInputStream(this.aplPkgFile);
    		byte []buff = new byte [BUFFER_LENGHT];
    		int count = 0;
    		// read returns -1 at end of file, which ends the loop.
    		while ((count = fis.read(buff)) >0){
    			bos.write(buff, 0, count);
    		}
    		fis.close();
    		return bos.toByteArray();
			
		}catch(Exception ex){
			return null;
		}
    }
    /**
     * Zjisti pripony archivu z nazvu archivu.
     * @return pripona archivu
     * */
	public String getExtension(){
		String extensiion = this.aplPkgFile.getName();
		// Text after the last dot: app.v1.csp gives csp. A name with no dot comes back whole,
		// since lastIndexOf returns -1.
		extensiion = extensiion.substring(extensiion.lastIndexOf(".")+1);
		return extensiion;
	}
	
	//nazev balicku
	private String pkgName = "";
	
	//datum a cas vytoreni
	private long since;
	
    //jednoznacna identifikace apl.pkg
	private CodePkgIdent pkgIdentification;
	
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	
	public long getSince() {
		return since;
	}
	public void setSince(long since) {
		this.since = since;
	}
	public CodePkgIdent getPkgIdentification() {
		return pkgIdentification;
	}
	public void setPkgIdentification(CodePkgIdent pkgIdentification) {
		this.pkgIdentification = pkgIdentification;
	}

}
