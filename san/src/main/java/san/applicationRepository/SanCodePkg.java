package san.applicationRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import san.localization.Localization;

/**
 * SanCodePkg<br>
 * Konkretna reprezentacija aplikacije/skupa klasa smestenih u zip fajlu.
 */
public class SanCodePkg extends CodePackage {
	// entry u zip file-u aplikacije gde se nalazi manifest
	public static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

	// koren defaultnog foldera sa .class fajlovima
	public static final String BINARY_ENTRY = "bin";

	// separator za property i njegovu vrednost unutar zapisa manifest file-a
	public static final String MANIFEST_PROPERTY_SEPARATOR = ":";

	// podrazumevana ekstenzija .class fajlova
	public static final String BIN_EXTENSION = "class";

	/** poruka koja se vraca kada je paket vec zatvoren */
	public static final String CODE_PKG_CLOSED_EXCEPTION = Localization.getLocalization()
			.getString("M000005");

	/** ZIP data fajl jednog paketa */
	private ZipFile aplPkgZipFile = null;

	/**
	 * Konstruktor klase.
	 * 
	 * @param symLink
	 *            Deskriptor simbolickog linka paketa.
	 * @param aplPkgFile
	 *            Fizicki fajl koji predstavlja paket.
	 */
	public SanCodePkg(CodePackageSymLink symLink, File aplPkgFile) throws AplPkgException {
		// konstruktor bazne klase
		super(symLink, aplPkgFile);

		// Opening the zip here means an unreadable or non-zip file fails construction. Both
		// failure kinds become an AplPkgException that carries only the original message.
		try {
			aplPkgZipFile = new ZipFile(aplPkgFile);
		} catch (ZipException e) {
			throw new AplPkgException(e.getMessage());
		} catch (IOException e) {
			throw new AplPkgException(e.getMessage());
		}
	}

	/**
	 * Getter.
	 * 
	 * @return Ime zip fajla.
	 */
	public String getAplPkgZipFilename() {
		return aplPkgZipFile.getName();
	}

	/**
	 * Vraca SVA imena .class file-ova spakovana u paket.
	 * 
	 * @return puna imena klasa, ili null ako ih nema
	 */
	@Override
	public String[] getAllFullClassNamesFromPackage() throws AplPkgException {
		// A null zip file marks a closed package, set by close(). Every accessor checks this first
		// and throws the closed-package message.
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		Collection<String> classes = new ArrayList<String>();
		Enumeration<? extends ZipEntry> enumeration = aplPkgZipFile.entries();
		while (enumeration.hasMoreElements()) {
			ZipEntry zipEntry = enumeration.nextElement();

			// directory ne moze da bude klasa
			if (zipEntry.isDirectory())
				continue;

			// Entries outside bin/, or too short to hold the extension, map to null and are
			// skipped without being reported.
			String fullBinName = getFullBinNameFromFullName(zipEntry.getName());
			// za svako vazece puno ime dodati klasu u rezultujucu listu
			if (fullBinName != null) {
				classes.add(fullBinName);
			}
		}

		// An empty result is returned as null, never as a zero-length array, so callers must check
		// for null.
		if (classes.size() <= 0)
			return null;

		return classes.toArray(new String[0]);
	}

	/**
	 * Svodi ime fajla unutar paketa na puno ime klase. Npr.
	 * bin/san/core/Main.class --> san.core.Main
	 * 
	 * @param fullNameOfFile
	 *            Ime fajla relativno u odnosu na root paketa.
	 * @return Puno ime klase, ili NULL ako fajl nije .class file u bin direktorijumu
	 */
	private String getFullBinNameFromFullName(String fullNameOfFile) {
		// direktorijum u kom se nalaze svi prihvatljivi .class file-ovi
		final String preffix = BINARY_ENTRY + "/";

		// da li zahtevan fajl pripada trazenom direktorijumu i je li to .class file?
		if (!fullNameOfFile.startsWith(preffix) || !fullNameOfFile.endsWith("." + BIN_EXTENSION))
			return null;

		// Example: bin/san/core/Main.class loses bin/ (4 chars) to give san/core/Main.class, then
		// the last 6 chars (.class) to give san.core.Main. A name like bin/a is shorter than the
		// extension, so substring throws and the catch returns null.
		try {
			// odseci "bin/" od imena fajla
			fullNameOfFile = fullNameOfFile.substring(preffix.length());

			// odseci ekstenziju (zajedno sa tackom)
			fullNameOfFile = fullNameOfFile.substring(0, fullNameOfFile.length() - BIN_EXTENSION.length() - 1);

			// umesto svih '/' postavi '.'
			return fullNameOfFile.replaceAll("/", "\\.");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Vraca byte kod klase.
	 * 
	 * @param fullClassName
	 *            Puno ime trazene klase iz paketa, na primer: san.utils.MFile
	 * @return stream sa byte kodom klase.
	 * @throws FileNotFoundException
	 *             - ako ne nadje trazenu klasu u paketu.
	 */
	@Override
	public InputStream getClass(String fullClassName) throws FileNotFoundException, AplPkgException {
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		// convert . to / in filename
		String fullName = fullClassName.replaceAll("\\.", "/");

		try {
			// A missing entry is turned into an IOException on purpose. That way absence and a
			// failed open both end in the same FileNotFoundException naming the requested class.
			ZipEntry ze = aplPkgZipFile.getEntry(BINARY_ENTRY + "/" + fullName + "." + BIN_EXTENSION);

			// ako ne postoji trazena klasa
			if (ze == null)
				throw new IOException();

			return aplPkgZipFile.getInputStream(ze);
		} catch (IOException e) { // if the file can't be opened or these operations are invalid
			Object[] values = { fullClassName };
			throw new FileNotFoundException(Localization.getLocalization().getString("M000052", values));
		}
	}

	/**
	 * Vraca byte kod klase.
	 * 
	 * @param packageName
	 *            Paket u kom se nalazi trazena klasa, na primer: san.utils
	 * @param className
	 *            Ime trazene klase, na primer: MFile
	 * @return stream sa byte kodom klase packageName/className.
	 * @throws FileNotFoundException
	 *             ako ne nadje trazenu klasu u paketu.
	 */
	@Override
	public InputStream getClass(String packageName, String className) throws FileNotFoundException, AplPkgException {
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		// convert . to / in filename
		String fullName = packageName.replaceAll("\\.", "/") + "/" + className;

		try {
			// Example: package san.utils and class MFile resolve to the entry
			// bin/san/utils/MFile.class.
			ZipEntry ze = aplPkgZipFile.getEntry(BINARY_ENTRY + "/" + fullName + "." + BIN_EXTENSION);

			// ako ne postoji trazena klasa
			if (ze == null)
				throw new IOException();
			return aplPkgZipFile.getInputStream(ze);
		} catch (IOException e) { // if the file can't be opened or these operations are invalid
			Object[] values = { className, packageName };
			throw new FileNotFoundException(
					Localization.getLocalization().getString("M000013", values));
		}
	}

	/**
	 * Daje klasu koja se inicijalno poziva kao startna tacka aplikacije.
	 * 
	 * @return stream sa byte kodom ulazne klase aplikacije.
	 * @throws FileNotFoundException
	 *             ako property ne postoji ili klasa ne moze da se otvori.
	 */
	@Override
	public InputStream getApplicationMainClass() throws FileNotFoundException, AplPkgException {
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		// The class name comes from the manifest. A package with no manifest, or with a manifest
		// lacking this key, fails here with M000007 naming the key.
		String mainClass = getManifestPropertyValue("Application-Main-Class");
		// property ne postoji
		if (mainClass == null) {
			Object[] values = { "Application-Main-Class" };
			throw new FileNotFoundException(
					Localization.getLocalization().getString("M000007", values));
		}

		// zameni tacke kosim crtama
		mainClass = mainClass.replaceAll("\\.", "/");
		try {
			ZipEntry ze = aplPkgZipFile.getEntry(BINARY_ENTRY + "/" + mainClass + "." + BIN_EXTENSION);

			// ako ne postoji trazena klasa
			if (ze == null)
				throw new IOException();
			return aplPkgZipFile.getInputStream(ze);
		} catch (IOException e) { // if the file can't be opened or these operations are invalid
			// mainClass already holds the slash form here, so the message shows the path form, not
			// the dotted name.
			Object[] values = { mainClass, aplPkgFile.getName() };
			throw new FileNotFoundException(
					Localization.getLocalization().getString("M000008", values));
		}
	}

	/**
	 * Daje klasu koja se inicijalno poziva kao startna tacka kapsule.
	 * 
	 * @return stream sa byte kodom ulazne klase kapsule.
	 * @throws FileNotFoundException
	 *             ako property ne postoji ili klasa ne moze da se otvori.
	 */
	@Override
	public InputStream getCapsuleMainClass() throws FileNotFoundException, AplPkgException {
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		// UZMI IME KLASE
		String mainClass = getManifestPropertyValue("Capsule-Main-Class");
		// property ne postoji
		if (mainClass == null) {
			Object[] values = { "Capsule-Main-Class" };
			throw new FileNotFoundException(
					Localization.getLocalization().getString("M000007", values));
		}

		// ZAMENI SA / SVE TACKICE IZ PUNOG IMENA KLASE
		mainClass = mainClass.replaceAll("\\.", "/");
		try {
			// GLEDAJ UNUTAR PODRAZUMEVANOG FOLDERA SA NAZIVOM KLASE
			ZipEntry ze = aplPkgZipFile.getEntry(BINARY_ENTRY + "/" + mainClass + "." + BIN_EXTENSION);

			// ako ne postoji trazena klasa
			if (ze == null)
				throw new IOException();
			return aplPkgZipFile.getInputStream(ze);
		} catch (IOException e) { // if the file can't be opened or these operations are invalid
			Object[] values = { mainClass, aplPkgFile.getName() };
			throw new FileNotFoundException(
					Localization.getLocalization().getString("M000009", values));
		}
	}

	/**
	 * Daje vrednost trazenog property-ja iz manifest file-a paketa.
	 * 
	 * @param property
	 *            Ime parametra manifest file-a.
	 * @return Vrednost parametra, ili null ako ne nadje odgovarajuci property.
	 */
	@Override
	public String getManifestPropertyValue(String property) throws AplPkgException {
		if (aplPkgZipFile == null)
			throw new AplPkgException(CODE_PKG_CLOSED_EXCEPTION);

		// get the manifest entry
		ZipEntry ze = aplPkgZipFile.getEntry(MANIFEST_ENTRY);

		// if there is no manifest, return
		if (ze == null)
			return null;

		// streamovi deklarisani spolja radi zatvaranja u finally bloku
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {
			// use a BufferedReader to look for the property entry
			is = aplPkgZipFile.getInputStream(ze);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String text = null;

			// Every line starting with the property name overwrites value, so the last match in
			// the manifest wins. The text after the first colon is taken and trimmed.
			String value = null;
			// read all lines of manifest
			while ((text = br.readLine()) != null) {
				// check the property entry
				if (text.startsWith(property)) {
					// find index of separator substring
					value = text.substring(text.indexOf(MANIFEST_PROPERTY_SEPARATOR) + 1);
				}
			}

			if (value != null)
				return value.trim();
			else
				return null;
		} catch (Exception e) {
			// Any read failure is reported the same way as a missing property: null.
			return null;
		} finally {
			// zatvori sve streamove ako je koji ostao otvoren
			try {
				// Each close is guarded separately so that a failure on one still lets the others
				// run.
				if (br != null)
					br.close();
			} catch (Exception e) {
			}

			try {
				if (isr != null)
					isr.close();
			} catch (Exception e) {
			}

			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void close() throws IOException {
		// The base class is closed before the zip. Setting the field to null afterwards makes
		// every later accessor throw the closed-package exception.
		super.close();

		// zatvori ZIP fajl
		aplPkgZipFile.close();

		// no more this object open indicator
		aplPkgZipFile = null;
	}
}
