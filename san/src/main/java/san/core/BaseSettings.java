package san.core;

import san.logging.ILogger.LogType;
import san.logging.LoggerFactory.LogOutput;

/**
 * Base setting information about current server. 
 * 
 */
public class BaseSettings {
    /**
     * The single instance is created lazily on the first getSettings call and shared by every
     * caller after that.
     */
    private static BaseSettings bs = null;
    /**
     * The defaults are an empty server name, ERROR level and FILE output, used until a setter
     * overrides them.
     */
    private String serverName = "";
    private LogType logLevel = LogType.ERROR;
    private LogOutput logOutput = LogOutput.FILE;

    /** no constructor for child */
    private BaseSettings() {
    }

    /**
     * Returns class BaseSettings  (Singleton)
     *
     * @return  settings
     */
    public static BaseSettings getSettings() {
        if (bs == null) {
            bs = new BaseSettings();
        }

        return bs;
    }

    /**
     * Returns log level as enum LogType
     *
     * @return  log level
     */
    public LogType getLogLevel() {
        return logLevel;
    }

    /**
     * Sets log level to <code>logLevel</code>
     *
     * @param logLevel  log level
     */
    public void setLogLevel(LogType logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns log output as enum LogOutput
     *
     * @return  log output
     */
    public LogOutput getLogOutput() {
        return logOutput;
    }

    /**
     * Sets log output to <code>logOutput</code>
     *
     * @param logOutput  log output
     */
    public void setLogOutput(LogOutput logOutput) {
        this.logOutput = logOutput;
    }

    /**
     * Returns server name
     *
     * @return  server name
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets final server name <code>serverName</code>
     *
     * @param serverName  server name
     */
    public void setServerName(String serverName) {
        // The value is stored as given, with no check, so null is accepted.
        this.serverName = serverName;
    }
}
