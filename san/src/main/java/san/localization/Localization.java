package san.localization;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Pobieranie lokalnie defioniowanych wartości (w katalogu resources /localization_*.properties), implementacja wzorca Singleton. 
 *
 */
public class Localization {
	/** Wywoływanie resource bundle */
	public static String LOCALIZATION_RESOURCE = "localization"; // nie da
																		// sie
																		// tutaj
																		// zrobic
																		// thisClass.getSimpleName()
	private static final Localization localization = new Localization();

	private ResourceBundle resourceBundle;

	private MessageFormat formatter = new MessageFormat("");

	private Localization() {
		resourceBundle = ResourceBundle.getBundle(LOCALIZATION_RESOURCE);
	}

	/**
	 * Pobranie lokalnego napisu z resource bundle.
	 * 
	 * @param key
	 *            - klucz napisu
	 * @return napis
	 */
	public String getString(String key) {
		return resourceBundle.getString(key);
	}

	/**
	 * Pobranie spformatowanego napisu z resource bundle.
	 * 
	 * @param key
	 *            - klucz napisu
	 * @param values
	 *            - parametry napisu
	 * @return sformatowane napis
	 */
	public String getString(String key, Object[] values) {
		formatter.applyPattern(resourceBundle.getString(key));
		return formatter.format(values);
	}

	/**
	 * Pobranie pojedynczej instancji lokalizacji.
	 * 
	 * @return Localization
	 */
	public static Localization getLocalization() {
		return localization;
	}
}
