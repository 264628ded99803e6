package san.applicationRepository;

import san.ident.CodePkgIdent;

/**
 * Trida reprezentuje symbolicky odkaz na aplikaci v repozitari.
 */
public class CodePackageSymLink {
	
	//nazev balicku
	private String pkgName = "";
	//cesta k apl.pkg
	private String pkgLocation = "";
	//jednoznacna identifikace apl.pkg
	private CodePkgIdent pkgIdentification;
	//datum a cas vytoreni symlinku
	private long since;
	//pripona souboru apl.pkg
	private String fileExtension = "";
	//pocet momentalni otevreni souboru apl.pkg
	private int numberOfOpens = 0;


	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public String getPkgLocation() {
		return pkgLocation;
	}
	public void setPkgLocation(String pkgLocation) {
		this.pkgLocation = pkgLocation;
	}
	public CodePkgIdent getPkgIdentification() {
		return pkgIdentification;
	}
	public void setPkgIdentification(CodePkgIdent pkgIdent) {
		this.pkgIdentification = pkgIdent;
	}
	public long getSince() {
		return since;
	}
	public void setSince(long since) {
		this.since = since;
	}
	public String getFileExtension() {
		return fileExtension;
	}
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	/**
	 * Number of packages currently open on this file. CodePackage.close lowers it while holding a
	 * lock on this object.
	 */
	public int getNumberOfOpens() {
		return numberOfOpens;
	}
	/**
	 * Package-private, so only classes in this package can change the open count.
	 */
	void setNumberOfOpens(int numberOfOpens) {
		this.numberOfOpens = numberOfOpens;
	}

}
