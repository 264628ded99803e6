package san.logging;

/**
 * Abstracts the messages logging. User specifies how logging have to work and
 * working encapsulated here. It's destined for debug sake, not inside server
 * communication.
 * 
 */
public interface ILogger {

	/**
	 * Logs the message with specified level.
	 * 
	 * @param message - message to log
	 * @param type    - level of log
	 */
	void Log(Object message, LogType type);

	/**
	 * Sets log level - message which type is under specified level will not be
	 * shown.
	 * 
	 * @param level - level to set
	 */
	public void setLogLevel(LogType level);

	/**
	 * Return log level.
	 * 
	 * @return level
	 */
	public LogType getLogLevel();

	/**
	 * Log levels.
	 */
	public enum LogType {

		/** Debug messages. */
		DEBUG,
		/** Information messages. */
		INFORMATION,
		/**
		 * Warning messages - warning happened, but execution can countinue safely.
		 */
		WARNING,
		/** Error messages - execution can't countinue. */
		ERROR
	}

}
