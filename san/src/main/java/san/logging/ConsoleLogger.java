package san.logging;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * If object of this class is specified in server debug, system shows all
 * debugging messages to console.
 * 
 */
public class ConsoleLogger implements ILogger {

	private LogType level;

	/**
	 * Create new console logger.
	 * 
	 * @param level - level under which logs are not showed
	 */
	public ConsoleLogger(LogType level) {
		this.level = level;
	}

	public void Log(Object message, LogType type) {
		if (level.compareTo(type) > 0) {
			return;
		}
		GregorianCalendar gc = new GregorianCalendar();
		String logRecort = gc.get(Calendar.DAY_OF_MONTH) + "." + (gc.get(Calendar.MONTH) + 1) + "."
				+ gc.get(Calendar.YEAR) + " " + +gc.get(Calendar.HOUR_OF_DAY) + ":" + gc.get(Calendar.MINUTE) + ":"
				+ gc.get(Calendar.SECOND) + "." + gc.get(Calendar.MILLISECOND) + " " + type + "" + ": " + message
				+ "\n---\n" + "";

		switch (type) {
		case ERROR:
			System.err.println(logRecort);
			break;
		default:
			System.out.println(logRecort);
			break;
		}
	}

	public void setLogLevel(LogType level) {
		this.level = level;
	}

	public LogType getLogLevel() {
		return level;
	}
}
