package san.core.fiber.monitor;

/**
 * Unchecked error of the fiber scheduler's monitor part.
 */
public class MonitorException extends RuntimeException {

	public MonitorException(String message) {
		super(message);
	}
}
