package san.console;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * Interface defining simple console, that remote console can be visualized in
 * application.
 */
public interface IConsole {
    /**
     * Callers write console output through this PrintWriter. Whether it flushes by itself depends
     * on how the implementation created it.
     */
    public PrintWriter getOut();
    /**
     * This stream delivers the console's input to the reader.
     */
    public InputStream getIn();
}
