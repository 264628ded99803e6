package san.core.fiber.condition;

/**
 * Unchecked error of the fiber scheduler's condition part.
 */
public class ConditionException extends RuntimeException {

    public ConditionException(String message) {
        super(message);
    }
}
