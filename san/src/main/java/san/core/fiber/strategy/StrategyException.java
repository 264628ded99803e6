package san.core.fiber.strategy;

/**
 * Unchecked error of the fiber scheduler's strategy part.
 */
public class StrategyException extends RuntimeException {

	public StrategyException(String message) {
		super(message);
	}
}
