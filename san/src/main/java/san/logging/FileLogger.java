package san.logging;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * If object of this class is specified in server debug, system logs all debug
 * messages to file.
 * 
 */
public class FileLogger implements ILogger {
	private String logFile;
	private LogType level;

	/**
	 * Create new file logger.
	 * 
	 * @param logFile - log file location
	 * @param level   - level under which logs are not shows
	 */
	FileLogger(String logFile, LogType level) {
		this.logFile = logFile;
		this.level = level;
	}

	public synchronized void Log(Object message, LogType type) {
		if (level.compareTo(type) > 0) {
			return;
		}
		GregorianCalendar gc = new GregorianCalendar();
		String logRecort = gc.get(Calendar.DAY_OF_MONTH) + "." + (gc.get(Calendar.MONTH) + 1) + "."
				+ gc.get(Calendar.YEAR) + " " + +gc.get(Calendar.HOUR_OF_DAY) + ":" + gc.get(Calendar.MINUTE) + ":"
				+ gc.get(Calendar.SECOND) + "." + gc.get(Calendar.MILLISECOND) + " " + type + "" + "\n" + message
				+ "\n---\n\n" + "";
		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(logFile, true));
			out.write(logRecort);
			out.close();
		} catch (IOException e) {
			System.err.println("Error by using log file: " + logFile);
		}
	}

	public LogType getLogLevel() {
		return level;
	}

	public void setLogLevel(LogType level) {
		this.level = level;
	}

}
