package san.core.fiber.scheduler;

/**
 * Unchecked error of the fiber scheduler's scheduler part.
 */
public class SchedulerException extends RuntimeException {

  public SchedulerException(String message) {
    super(message);
  }
}
