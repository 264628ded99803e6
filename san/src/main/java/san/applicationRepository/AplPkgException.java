package san.applicationRepository;

/**
 * Chybove stavy ve tride CodePackage.
 */
public class AplPkgException extends Exception {

    /**
     * Vytvori novou instanci tridy <code>AplPkgException</code> se specifikovanou
     * textovou zpravou.
     * @param msg Textova zprava.
     */
	public AplPkgException(String msg) {
		// Only the message is kept; no underlying cause is chained.
		super(msg);
	}
	
}
