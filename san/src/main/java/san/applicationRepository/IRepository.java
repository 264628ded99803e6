package san.applicationRepository;

import java.util.Set;

import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.data.CodePkgData;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;

/**
 * Definice rozhrani repozitare kodovych balicku.
 */
public interface IRepository {

	/**
     * Uloží aplikacni balick do lokalniho repozitare se zadanym nazvem.
     * @param codePkgId Identifikace aplikace
     * @param pkgName jmeno balicku
     * @param pkgData Data balicku ulozena v poli bytu.
     * @param storeInCache - apl. baliek se zaregistruje jako ulozeny v cache
     */

    public void saveCodePkg(CodePkgIdent codePkgId, byte [] pkgData, String pkgName, boolean storeInCache);
    
    /**
     * Získá objekt CodePkg aplikace na zaklade jeji identifikace.
     * @param codePkgId Identifikace aplikace.
     * @return Objekt, do ktereho je mozno zapisovat data.
     * @throws AplPkgException tohle je vyjimka generovana pri chybe
     */
    public CodePackage getCodePkg(CodePkgIdent codePkgId) throws AplPkgException;
    
    /**
     * Ziska objekt codepkg na zaklade jmena baliku.
     * @param codePkgName Jmeno balicku vcetně pripony.
     * @return Objekt, do ktereho je mozno zapisovat data.
     * @throws AplPkgException tohle je vyjimka generovana pri chybe
     * */
    public CodePackage getCodePkg(String codePkgName) throws AplPkgException;
    
    /**
     * Zrusi ochranu aplikace pred smazanim.
     * @param codePkgId Identifikace aplikace.
     */
    
    public void dontProtectAppFromDeleteAnyLonger(CodePkgIdent codePkgId);
    
    /**
     * Otestuje, jestli se v dodane kapsuli nenachazi jeste nejakou aplikace, kterou
     * je treba si vysilat
     ***/
    public void tryToSendNextRequestForApp(TransmitCapsule capsule);
    
    /**
     * Vysle dalsi outdlazeny request
     * */
    public void tryToSendNextRequestForApp();
    
    /**
     * Zda se nachazi aplikacni balick v lokalnim repozitari.
     * @param codePkgId Identifikace aplikace.
     * @return <code>true</code>, pokud baliek je v repozitari, jinak <code>false</code>.
     */
    public boolean existCodePkg(CodePkgIdent codePkgId);
    
    /**
     * Vraci informace o balicku.
     * @param codePkgId Identifikace aplikace.
     * @return Informace o balicku.
     */
    
    public CodePkgData getCodePkgData(CodePkgIdent codePkgId);    
    
    /**
     * Vraci jmeno balicku pro danou identifikaci
     * */
    
    public String getCodePkgName(CodePkgIdent pkdId);    
    /**
     * Vraci mnozinu vsech nazvu kodovych balicku, ktere jsou
     * v repozitari ulozeny
     * */
    public Set<String> getCpBaseOnPkgNamesMapKeys();
    
    /**
     * Vraci mnozinu identifikaci apkacnich balicku, ktere jsou skladovany 
     * */
    
    public Set<CodePkgIdent> getCpBaseOnPkgIdentificationMapKeys();

    /**
     * Nastavi adresar repozitare
     * */
    public void setRepositoryDir(String repositoryDirectory);
    /**
	 * Nastavi novou distribucni strategi
	 */
	public void setCodeDistributionStrategy(CodeDistributionStrategy codeDistributionStrategy);
    
    /**
     * Getter pro pocet prichozich novych aplikaci
     * */
    public int getMaxNewAppsCount();
    /**
     * Setter novych prichozich aplikaci
     * */
    public void setMaxNewAppsCount(int maxNewAppscCount);
    
   

}
