/*
 * Keeps a bounded on-disk store of code packages (.bsh and .spk files) in one directory and
 * indexes it three ways: by identifier, by package name, and from link record to the loaded
 * package object. initRepository scans the directory and marks each package it finds as protected.
 * saveCodePkg writes received bytes to a file named after the identifier, loads it, renames it to
 * name_identifier.ext and registers it. Capacity is the startup count plus maxNewAppsCount, and
 * when it is reached clearRepository evicts entries with zero opens that are not protected.
 * Missing packages are requested through capsules queued in capsulesWaitingForApp and sent through
 * the distribution strategy, with reqSent counting requests not yet answered.
 */
package san.applicationRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import san.Utility;
import san.codeDistribution.strategies.CodeDistributionStrategy;
import san.core.Kernel;
import san.data.CodePkgData;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;

public class Repository implements IRepository {

	private final transient static Logger log = Logger.getLogger(Repository.class);

	/**
	 * Relative path, so it resolves against the process working directory; setRepositoryDir
	 * replaces it and rebuilds all state.
	 */
	private String repositoryDir = "codeRepository";

	private File repositoryDirFile;

	/**
	 * The file extensions the directory filter admits; they also choose between BshCodePkg and
	 * SanCodePkg.
	 */
	public final static String BSH_EXTENSION = "bsh";
	public final static String SAN_EXTENSION = "spk";

	/**
	 * Number of distinct identifiers found on disk at init. Capacity is this plus maxNewAppsCount:
	 * for example, 3 startup files and the default of 2 allow 5 entries.
	 */
	private int originalAppsCount = 0;
	private int maxNewAppsCount = 2;
	/**
	 * Requests sent and not yet answered; saveCodePkg decrements it when fromFile is false, and
	 * tryToSendNextRequestForApp counts it against capacity.
	 */
	private int reqSent = 0;

	/**
	 * Klice: CodePkgIdent, ktere jednoznacne identifikuje aplikacni balicky,
	 * hash sumy aplikacnich balicku
	 */
	private Map<CodePkgIdent, CodePackageSymLink> codePackageIndetToSymLinkMap;
	/**
	 * Holds only links that have a name; for a repeated name, addSymLinkIntoMaps keeps the first
	 * link and only moves its since value forward.
	 */
	private Map<String, CodePackageSymLink> codePackageNameToSymLinkMap;
	/**
	 * Cache of opened package objects; getCodePackage fills it lazily and reopens entries that
	 * fail a probe.
	 */
	private Map<CodePackageSymLink, CodePackage> symLinkToCodePackageMap;

	/**
	 * True means clearRepository must not evict the identifier, and it also marks a request as
	 * already queued. A missing entry counts as unprotected; getCodePkg sets false once the
	 * package is opened.
	 */
	private Map<CodePkgIdent, Boolean> protectedApps;

	/**
	 * FIFO of capsules whose package still has to be requested; each send takes one from the head.
	 */
	private Queue<TransmitCapsule> capsulesWaitingForApp;

	/**
	 * Serializes the public methods that change maps or counters; getCodePkgName, existCodePkg and
	 * the key getters read without it and rely on the concurrent maps.
	 */
	private Object repositoryLock = new Object();

	/**
	 * Must be set before a request goes out, since tryToSendNextRequestForApp calls it without a
	 * check.
	 */
	private CodeDistributionStrategy codeDistributionStrategy;

	private Kernel kernel;

	/**
	 * The maps are not created here; initRepository or setRepositoryDir must run before any other
	 * method.
	 */
	public Repository(Kernel kernel) {
		this.kernel = kernel;
	}

	/**
	 * Recreates every map and the queue, so earlier entries and waiting capsules are dropped. If
	 * the directory is missing the maps stay empty and originalAppsCount keeps its previous value.
	 */
	public void initRepository() {
		codePackageNameToSymLinkMap = new ConcurrentHashMap<String, CodePackageSymLink>();
		codePackageIndetToSymLinkMap = new ConcurrentHashMap<CodePkgIdent, CodePackageSymLink>();
		symLinkToCodePackageMap = new ConcurrentHashMap<CodePackageSymLink, CodePackage>();

		protectedApps = new ConcurrentHashMap<CodePkgIdent, Boolean>();
		capsulesWaitingForApp = new ConcurrentLinkedQueue<TransmitCapsule>();

		try {
			Collection<String> extensions = new Vector<String>();
			extensions.add(BSH_EXTENSION);
			extensions.add(SAN_EXTENSION);

			FilenameFilter fileFilter = new ExtensionsFilter(extensions);

			repositoryDirFile = new File(repositoryDir);

			if (!repositoryDirFile.exists()) {
				log.debug("Repository dir " + repositoryDir
						+ " doesn't exists.");
				return;
			}

			// Only names ending in one of the two extensions are returned.
			File[] files = repositoryDirFile.listFiles(fileFilter);

			for (int i = 0; i < files.length; i++) {
				// symlink vytvoreny z nazvu lokalniho souboru
				CodePackageSymLink symlink = getCodePackageSymLinkFromLocalFile(files[i]);
				symlink.setNumberOfOpens(1);

				if (symlink != null) {
					// update maps
					addSymLinkIntoMaps(symlink);

					// Exact comparison; the filter has already admitted only these two lowercase
					// extensions.
					if (symlink.getFileExtension()
							.compareTo(Repository.SAN_EXTENSION) == 0) {
						// Startup packages are opened eagerly and cached, with identification,
						// name and since copied from the link parsed from the file name.
						CodePackage cp = new SanCodePkg(symlink, files[i]);
						cp
								.setPkgIdentification(symlink
										.getPkgIdentification());
						cp.setPkgName(symlink.getPkgName());
						cp.setSince(symlink.getSince());
						symLinkToCodePackageMap.put(symlink, cp);

						// Startup packages begin protected from eviction; the first getCodePkg for
						// them clears the flag.
						protectedApps.put(cp.getPkgIdentification(), true);
					} else if (symlink.getFileExtension().compareTo(
							Repository.BSH_EXTENSION) == 0) {
						CodePackage cp = new BshCodePkg(symlink, files[i]);
						cp
								.setPkgIdentification(symlink
										.getPkgIdentification());
						cp.setPkgName(symlink.getPkgName());
						cp.setSince(symlink.getSince());
						symLinkToCodePackageMap.put(symlink, cp);

						protectedApps.put(cp.getPkgIdentification(), true);
					} else {
						log.error("neznamy package, symlink neni vytvoren ani ulozen!");
					}
				} else {
					log.error("nepodarilo se vytvorit symlink pro " + files[i]);
				}
			}

			// Counted from the identifier map, so two files carrying the same identifier count
			// once.
			originalAppsCount = codePackageIndetToSymLinkMap.size();
			log.debug("originaly apps count " + originalAppsCount);
			log.debug("max total apps count " +
					(originalAppsCount + maxNewAppsCount));

		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Undoes one open from getCodePkg; only links whose count has returned to 0 are eviction
	 * candidates. Unknown identifiers are logged and otherwise ignored.
	 */
	public void dontProtectAppFromDeleteAnyLonger(CodePkgIdent ident) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("dontProtectAppFromDeleteAnyLonger(" + ident + ")");
			}

			CodePackageSymLink link = codePackageIndetToSymLinkMap
					.get(ident);

			if (link == null) {
				log.error("code package " + ident
						+ " is not in the repository");
			} else {
				link.setNumberOfOpens(link.getNumberOfOpens() - 1);

				if (log.isDebugEnabled()) {
					log.debug("num of opens for " + ident + " down to "
							+ link.getNumberOfOpens());
				}
			}

		}
	}

	/**
	 * Returns null for an unknown identifier without touching any counter. On a hit it clears
	 * protection and raises the open count, so the package stays held until
	 * dontProtectAppFromDeleteAnyLonger lowers it again.
	 */
	public CodePackage getCodePkg(CodePkgIdent ident) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("getCodePkg(" + ident + ")");
			}

			CodePackageSymLink link = codePackageIndetToSymLinkMap
					.get(ident);

			if (link == null) {
				return null;
			}

			protectedApps.put(link.getPkgIdentification(), false);

			link.setNumberOfOpens(link.getNumberOfOpens() + 1);
			log.debug("num of opens for " + ident + " up to "
					+ link.getNumberOfOpens());

			return getCodePackage(link);

		}
	}

	/**
	 * Same as the identifier lookup, but through the name map, which keeps the first link
	 * registered for a name.
	 */
	public CodePackage getCodePkg(String name) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("getCodePkg(" + name + ")");
			}

			CodePackageSymLink link = codePackageNameToSymLinkMap
					.get(name);

			if (link == null) {
				return null;
			}

			protectedApps.put(link.getPkgIdentification(), false);

			link.setNumberOfOpens(link.getNumberOfOpens() + 1);
			log.debug("num of opens for " + name + " up to "
					+ link.getNumberOfOpens());

			return getCodePackage(link);

		}
	}

	/**
	 * fromFile false means the bytes answer a request, so reqSent drops even when the package
	 * turns out to be a duplicate or is rejected as over capacity.
	 */
	public void saveCodePkg(CodePkgIdent hash, byte[] data, String extension,
			boolean fromFile) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("saveCodePkg(" + hash + ", " + data + ", "
						+ extension + ")");
			}

			if (!fromFile) {
				reqSent--;
			}

			// Save the package only if not already in repository
			if (codePackageIndetToSymLinkMap.get(hash) != null) {
				if (log.isDebugEnabled()) {
					log.debug("app " + hash + " is already in repository");
				}

				return;
			}

			// Realize a new place for an app
			if (codePackageIndetToSymLinkMap.size() >= originalAppsCount +
					maxNewAppsCount) {
				clearRepository();
			}

			// Check if clearing the repository was successful
			if (codePackageIndetToSymLinkMap.size() >= originalAppsCount
					+ maxNewAppsCount) {
				log.debug("canot save app " + hash
						+ ", repository full ( "
						+ codePackageIndetToSymLinkMap.size() + " apps)");
				// Marking the identifier unprotected lets tryToSendNextRequestForApp queue a new
				// request for it later instead of treating it as already sent.
				protectedApps.put(hash, false);
				return;
			}

			// Nacteni aplikace
			String tempFileName = repositoryDir + File.separator
					+ hash.toString() + "." + extension;

			String destinationFileName = null;

			File f = null;

			FileOutputStream fos = null;
			try {
				// Canonical paths catch identifier or name text such as ".." that would place the
				// file outside the directory.
				if (!isInsideRepositoryDir(new File(tempFileName))) {
					throw new IOException("file " + tempFileName
							+ " is outside of repository dir " + repositoryDir);
				}

				// uloz aplikacni balicek na disk
				fos = new FileOutputStream(tempFileName);
				fos.write(data);
				fos.flush();
				fos.close();

				f = new File(tempFileName);

				CodePackage cp = null;
				CodePackageSymLink symLink = new CodePackageSymLink();

				synchronized (symLink) {

					// vytvor balicek z docasneho souboru
					cp = getCodePackageFromTempFile(f, symLink);

					if (cp != null) {
						symLink.setFileExtension(cp.getExtension());
						symLink.setPkgIdentification(cp.getPkgIdentification());
						// Stays at the temporary path when the manifest gives no name or the
						// rename fails.
						symLink.setPkgLocation(tempFileName);
						symLink.setSince(System.currentTimeMillis());

						String pkgName = cp.getPkgName();

						if (pkgName != null && pkgName.length() > 0) {

							// name_identifier.ext is the pattern
							// getCodePackageSymLinkFromLocalFile parses at the next startup and
							// removeCodePackage rebuilds when deleting.
							destinationFileName = repositoryDir + File.separator
									+ pkgName + "_"
									+ cp.getPkgIdentification() + "." + extension;

							// Closed before the rename and not cached, so getCodePackage reopens
							// it from the final location on first use.
							cp.close();
							cp = null;

							// rename(prejmenuj) ukladaci soubor
							File destinationFile = new File(destinationFileName);
							if (isInsideRepositoryDir(destinationFile)
									&& f.renameTo(destinationFile)) {
								if (log.isDebugEnabled()) {
									log.debug("podarilo se prejmenovat " +
											f.getName() + " -> " +
											destinationFileName);
								}

								symLink.setPkgLocation(destinationFileName);
								symLink.setPkgName(pkgName);

							} else {
								log.error("NEpodarilo se prejmenovat " +
										f.getName() + " -> " +
										destinationFileName);
							}

						} else {
							log.error("code package " + cp
									+ " doesnt have a name, not added in map");
						}

						// nastavi pocet otevreni aplikace na 0
						symLink.setNumberOfOpens(0);
						log.debug("num of opens for "
								+ symLink.getPkgIdentification()
								+ " set to 0 after save");

						// Registered even when the rename failed or the name is missing; without a
						// name it only enters the identifier map.
						addSymLinkIntoMaps(symLink);

					} else {
						log.error("cannot create code package from temp file "
								+ tempFileName);
					}
				}

			} catch (Exception e) {
				// The partly written file is removed; reqSent and protectedApps are left as
				// already changed.
				log.error("Exception during saving program: " + hash, e);

				try {
					if (fos != null)
						fos.close();
				} catch (Exception ex) {
				}

				if (f != null && f.exists()) {
					f.delete();
				}

			}

		}

	}

	/**
	 * Capacity here counts stored packages plus outstanding requests. Example: 3 startup, max 2, 4
	 * stored and 1 pending gives 5 ≥ 5, so eviction runs; if nothing is freed the method returns
	 * and the capsule stays queued. Each call sends at most one request.
	 */
	public void tryToSendNextRequestForApp() {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("tryToSendNextRequestForApp()");
			}
			if (codePackageIndetToSymLinkMap.size() + reqSent >= originalAppsCount
					+ maxNewAppsCount) {
				clearRepository();
			}

			// Check if clearing the repository was successful
			if (codePackageIndetToSymLinkMap.size() + reqSent >= originalAppsCount
					+ maxNewAppsCount) {
				log
						.debug("canot send app request, repository full ( "
								+ codePackageIndetToSymLinkMap.size()
								+ " apps + " + reqSent
								+ " requests for app sent)");
				return;
			}

			if (capsulesWaitingForApp.size() > 0) {
				if (log.isDebugEnabled()) {
					log
							.debug("sending req, apps in repository:  "
									+ codePackageIndetToSymLinkMap.size());
				}

				// Counted as outstanding until saveCodePkg with fromFile false brings it back
				// down.
				reqSent++;
				codeDistributionStrategy.sendRequestForApp(capsulesWaitingForApp
						.poll());
			} else {
				log.debug("no capsules waiting for app");
			}
		}

	}

	/**
	 * If the package is already stored it is protected and the kernel is told at once. Otherwise a
	 * protected flag of true is read as a request already pending, so repeated capsules for one
	 * identifier produce one request.
	 */
	public void tryToSendNextRequestForApp(TransmitCapsule originalCapsule) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("tryToSendNextRequestForApp(" + originalCapsule + ")");
			}

			// mame ulozeno ? zavolat metodu "codeStored"
			if (codePackageIndetToSymLinkMap.get(originalCapsule
					.getHash()) != null) {
				if (log.isDebugEnabled()) {
					log.debug("code for " + originalCapsule.getHash()
							+ " is already in reposirory");
				}

				// Protection keeps the package from eviction until getCodePkg opens it.
				protectedApps.put(originalCapsule.getHash(), true);

				kernel.codeStored(originalCapsule.getHash());

				return;
			}

			// byl pozadavek uz odeslan?
			if (protectedApps.get(originalCapsule.getHash()) != null &&
					protectedApps.get(originalCapsule.getHash())) {
				if (log.isDebugEnabled()) {
					log.debug("request for app " + originalCapsule.getHash()
							+ " was already sent");
				}

			} else {
				protectedApps.put(originalCapsule.getHash(), true);

				// A copy is queued, not the caller's capsule.
				capsulesWaitingForApp.add(new TransmitCapsule(originalCapsule));

				tryToSendNextRequestForApp();
			}

		}
	}

	/**
	 * Unlike getCodePkg it leaves the open count and protection unchanged; returns null for an
	 * unknown identifier.
	 */
	public CodePkgData getCodePkgData(CodePkgIdent hash) {
		synchronized (repositoryLock) {

			if (log.isTraceEnabled()) {
				log.trace("getCodePkgData(" + hash + ")");
			}

			if (codePackageIndetToSymLinkMap.get(hash) == null) {
				return null;
			} else {

				CodePackage cp = getCodePackage(codePackageIndetToSymLinkMap
						.get(hash));
				return new CodePkgData(cp.getPkgBytes(), cp.getExtension());
			}

		}
	}

	/**
	 * Returns "unknown" for an absent identifier and null for a stored package without a name.
	 */
	public String getCodePkgName(CodePkgIdent ident) {
		if (codePackageIndetToSymLinkMap.get(ident) != null) {
			return codePackageIndetToSymLinkMap.get(ident).getPkgName();
		}

		return "unknown";
	}

	/**
	 * Live key view of a concurrent map, so it reflects later additions and removals.
	 */
	public Set<CodePkgIdent> getCpBaseOnPkgIdentificationMapKeys() {
		return codePackageIndetToSymLinkMap.keySet();
	}

	public Set<String> getCpBaseOnPkgNamesMapKeys() {
		return codePackageNameToSymLinkMap.keySet();
	}

	public void setCodeDistributionStrategy(
			CodeDistributionStrategy codeDistributionStrategy) {
		this.codeDistributionStrategy = codeDistributionStrategy;
	}

	/**
	 * Reinitializes everything, dropping waiting capsules; reqSent keeps its value.
	 */
	public void setRepositoryDir(String repositoryDir) {
		if (log.isTraceEnabled()) {
			log.trace("setRepositoryDir(" + repositoryDir + ")");
		}

		this.repositoryDir = repositoryDir;
		initRepository();
	}

	public boolean existCodePkg(CodePkgIdent ident) {
		return codePackageIndetToSymLinkMap.get(ident) != null;
	}

	/**
	 * The identifier must be present, since its link is dereferenced without a check. The deleted
	 * file path is rebuilt as name_identifier.ext rather than read from the link's location.
	 */
	private void removeCodePackage(CodePkgIdent cpi) {
		if (log.isTraceEnabled()) {
			log.trace("removeCodePackage(" + cpi + ")");
		}

		CodePackageSymLink symLink = codePackageIndetToSymLinkMap
				.get(cpi);

		String fileName = repositoryDir + File.separator + symLink.getPkgName()
				+ "_" + symLink.getPkgIdentification() + "."
				+ symLink.getFileExtension();

		try {
			// The cached package is closed before its file is deleted; a failure to close is
			// logged and removal continues.
			if (symLinkToCodePackageMap
					.get(symLink) != null) {
				symLinkToCodePackageMap.get(
						symLink).close();
			}
		} catch (Exception e) {
			log.error("package " + symLink.getPkgName()
					+ " cannot be closed", e);
		}

		// remove package from name symLink map; a package without a name was never added there
		if (symLink.getPkgName() != null)
			codePackageNameToSymLinkMap.remove(symLink.getPkgName());

		// remove package from identification symLink map
		codePackageIndetToSymLinkMap.remove(symLink.getPkgIdentification());

		// remove package from symLink code package map
		symLinkToCodePackageMap.remove(symLink);

		File f = new File(fileName);
		try {
			if (isInsideRepositoryDir(f)) {
				f.delete();
			} else {
				log.error("file " + fileName + " is outside of repository dir "
						+ repositoryDir);
			}
		} catch (Exception e) {
			log.error("file " + fileName + " cannot be deleted", e);
		}

	}

	/**
	 * Comparing canonical paths resolves ".." and links. The trailing separator keeps a sibling
	 * such as codeRepository2/a.bsh from matching base codeRepository/. Throws IOException when a
	 * path cannot be canonicalized.
	 */
	private boolean isInsideRepositoryDir(File file) throws IOException {
		String basePath = new File(repositoryDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Evicts links with zero opens whose protection flag is absent or false. Candidates are
	 * collected first so the map is not changed while its key set is iterated. It may free
	 * nothing, so callers check capacity again.
	 */
	private void clearRepository() {
		if (log.isTraceEnabled()) {
			log.trace("clearRepository()");
		}

		// Only evaluated when assertions are enabled with -ea.
		assert codePackageIndetToSymLinkMap.size() == codePackageNameToSymLinkMap
				.size();

		// packages are collected first and removed after the iteration
		Collection<CodePkgIdent> toRemove = new LinkedList<CodePkgIdent>();

		for (Iterator<CodePkgIdent> it = codePackageIndetToSymLinkMap
				.keySet().iterator(); it.hasNext();) {

			CodePkgIdent cpi = it.next();

			// vybrat do kolekce "apps waiting for delete" kdyz
			// "aplikace neni chranena" a "pocet otevreni = 0"

			if (codePackageIndetToSymLinkMap.get(cpi)
					.getNumberOfOpens() == 0) {
				if (protectedApps.get(cpi) == null ||
						!protectedApps.get(cpi)) {
					toRemove.add(cpi);

				}
			}
		}

		// remove package from disk, name symLink map, identification
		// symlink map, symlink code package map
		for (Iterator<CodePkgIdent> it = toRemove.iterator(); it.hasNext();) {
			removeCodePackage(it.next());

		}
	}

	/**
	 * Parses the identifier between the last underscore (or the start) and the last dot, and the
	 * extension after the dot, compared ignoring case. Example: "12ef.bsh" has no underscore, so
	 * identIndex is -1, the identification text is "12ef" and the extension is "bsh". Returns null
	 * for other extensions or when construction fails.
	 */
	private CodePackage getCodePackageFromTempFile(File location,
			CodePackageSymLink symLink) {
		int identIndex = 0;
		int extnsionIndex = 0;
		String name = location.getName();

		identIndex = name.lastIndexOf("_");
		extnsionIndex = name.lastIndexOf(".");

		if (identIndex < 0) {
			identIndex = -1;
		}

		// trimm identification
		String identification = name.substring(identIndex + 1,
				extnsionIndex);

		String extension = name.substring(extnsionIndex + 1);

		CodePackage aplPkg = null;

		try {
			if (extension.compareToIgnoreCase(BSH_EXTENSION) == 0) {
				aplPkg = new BshCodePkg(symLink, location);
			} else if (extension.compareToIgnoreCase(SAN_EXTENSION) == 0) {
				aplPkg = new SanCodePkg(symLink, location);
			}
		} catch (AplPkgException e) {
			log.error(e.getMessage(), e);
		}

		if (aplPkg != null) {
			aplPkg.setPkgIdentification(new CodePkgIdent(Utility
					.fromHexString(identification)));
			aplPkg.setSince(location.lastModified());

			try {
				// The temporary file name carries no package name, so it comes from the manifest.
				aplPkg.setPkgName(aplPkg
						.getManifestPropertyValue("Package-Name"));
			} catch (AplPkgException e) {
				log.error(e.getMessage(), e);
			}
		} else {
			log.error("aplication package is null");
		}

		return aplPkg;
	}

	/**
	 * For a name already present, the existing link wins and only its since value is advanced when
	 * the new one is later; the identifier map always takes the new link.
	 */
	private void addSymLinkIntoMaps(CodePackageSymLink symLink) {
		if (log.isTraceEnabled()) {
			log.trace("addSymLinkIntoMaps(" + symLink.getPkgName() + ")");
		}

		if (symLink == null) {
			return;
		}

		// add symlink into map
		if (symLink.getPkgName() != null) {
			CodePackageSymLink old = codePackageNameToSymLinkMap
					.get(symLink.getPkgName());

			if (old != null) {
				if (old.getSince() < symLink.getSince()) {
					codePackageNameToSymLinkMap.get(symLink.getPkgName())
							.setSince(symLink.getSince());
				}
			} else {
				codePackageNameToSymLinkMap.put(symLink.getPkgName(),
						symLink);
			}
		} else {
			log.error("SymLink " + symLink
					+ " doesnt have a name, not added in map");
		}

		// add symlink into map
		if (symLink.getPkgIdentification() != null) {
			codePackageIndetToSymLinkMap.put(symLink
					.getPkgIdentification(), symLink);

		} else {
			log
					.error("SymLink " + symLink
							+ " doesnt have a identification, not added in map");
		}
	}

	/**
	 * Returns the cached object, or creates and caches one for the link's location. A cached
	 * object is probed with getApplicationMainClass; an AplPkgException is taken to mean it was
	 * closed, so it is reopened and re-cached. Identification, since and name are then copied from
	 * the link onto the object.
	 */
	private CodePackage getCodePackage(CodePackageSymLink symLink) {
		CodePackage aplPkg = null;

		try {
			if (symLink.getFileExtension().compareToIgnoreCase(
					BSH_EXTENSION) == 0) {
				if (symLinkToCodePackageMap
						.get(symLink) == null) {
					aplPkg = new BshCodePkg(symLink, new File(symLink
							.getPkgLocation()));
					symLinkToCodePackageMap.put(symLink,
							aplPkg);
				} else {
					aplPkg = symLinkToCodePackageMap.get(
							symLink);

					// test, jestli balicek nebyl zavren
					try {
						aplPkg.getApplicationMainClass();
					} catch (AplPkgException e) {
						aplPkg = new BshCodePkg(symLink,
								new File(symLink.getPkgLocation()));
						symLinkToCodePackageMap.put(
								symLink, aplPkg);
					} catch (FileNotFoundException e) {
						log.error(e.getMessage(), e);
					}
				}
			} else if (symLink.getFileExtension().compareToIgnoreCase(
					SAN_EXTENSION) == 0) {
				if (symLinkToCodePackageMap
						.get(symLink) == null) {
					aplPkg = new SanCodePkg(symLink, new File(symLink
							.getPkgLocation()));
					symLinkToCodePackageMap.put(symLink,
							aplPkg);
				} else {
					aplPkg = symLinkToCodePackageMap.get(
							symLink);

					// test, jestli balicek nebyl zavren
					try {
						aplPkg.getApplicationMainClass();
					} catch (AplPkgException e) {
						aplPkg = new SanCodePkg(symLink,
								new File(symLink.getPkgLocation()));
						symLinkToCodePackageMap.put(
								symLink, aplPkg);
					} catch (FileNotFoundException e) {
						log.error(e.getMessage(), e);
					}
				}
			}

		} catch (AplPkgException e) {
			log.error(e.getMessage(), e);
		}

		if (aplPkg != null) {
			aplPkg.setPkgIdentification(symLink
					.getPkgIdentification());
			aplPkg.setSince(symLink.getSince());
			aplPkg.setPkgName(symLink.getPkgName());

		} else {
			log.error("aplication package is null");
		}

		return aplPkg;
	}

	/**
	 * Example: "calc_0a1b.spk" gives name "calc", identification from "0a1b", extension "spk". The
	 * name is null when there is no underscore or the underscore is the first character, because
	 * the check is identIndex > 0. The since value is the file's modification time.
	 */
	private CodePackageSymLink getCodePackageSymLinkFromLocalFile(
			File file) {
		if (file == null) {
			return null;
		}

		int identIndex = 0;
		int extnsionIndex = 0;
		String name = file.getName();

		identIndex = name.lastIndexOf("_");
		extnsionIndex = name.lastIndexOf(".");

		if (identIndex < 0) {
			identIndex = -1;
		}

		String pkgName = null;

		if (identIndex > 0) {
			// trimm name
			pkgName = name.substring(0, identIndex);
		}

		// trimm identification
		String identification = name.substring(identIndex + 1,
				extnsionIndex);

		String extension = name.substring(extnsionIndex + 1);

		// vytvor symlink
		CodePackageSymLink symlink = new CodePackageSymLink();
		symlink.setPkgIdentification(new CodePkgIdent(Utility
				.fromHexString(identification)));
		symlink.setPkgName(pkgName);
		symlink.setPkgLocation(file.getAbsolutePath());
		symlink.setSince(file.lastModified());
		symlink.setFileExtension(extension);

		return symlink;
	}

	/*
	 * file name filter
	 */
	private class ExtensionsFilter implements FilenameFilter {

		private Collection<String> permitExtensions;

		public ExtensionsFilter(Collection<String> permitExtensions) {
			this.permitExtensions = permitExtensions;
		}

		/**
		 * Compares the text after the last dot case-sensitively, so "a.b.bsh" passes and "a.BSH"
		 * or a name without a dot does not.
		 */
		public boolean accept(File dir, String name) {
			int lastDotIndex = name.lastIndexOf(".");

			if (lastDotIndex < 0) {
				return false;
			}

			name = name.substring(lastDotIndex + 1);

			return permitExtensions.contains(name);
		}

	}

	public int getMaxNewAppsCount() {
		return maxNewAppsCount;
	}

	/**
	 * Takes effect at the next capacity check; lowering it below the current count makes the next
	 * save or request run eviction.
	 */
	public void setMaxNewAppsCount(int maxNewAppsCount) {
		this.maxNewAppsCount = maxNewAppsCount;
	}

}
