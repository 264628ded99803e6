package san.console;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JFrame;

import bsh.util.JConsole;

import san.core.BaseSettings;
import san.localization.Localization;

/**
 * This is simply window-based container for common console implementation
 * JConsole. So if you want to show GUI for interacting with app, just
 * create instance of this container. 
 * 
 */
public class WindowConsoleContainer extends JFrame implements IConsole {
    private JConsole console;

    /**
     * Writes each text straight into the window, so output shows without a flush.
     */
    private PrintWriter out;

    /**
     * Creates new console container. Notice that the component is not visible 
     * by default, you need to call <tt>setVisible</tt> method first.
     */
    public WindowConsoleContainer() {
        initComponents();
    }

    /**
     * It initializes all stuff.
     */
    private void initComponents() {
        // Closing this window exits the whole JVM, not just the console.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        Object[] values = {
            BaseSettings.getSettings().getServerName(), };
        // The server name is read only once, here, so a later setServerName does not change the
        // title.
        setTitle(Localization.getLocalization().getString("M000015", values));
        setSize(400, 400);
        console = new JConsole();
        setContentPane(console);
        out = new PrintWriter(new Writer() {
            public void write(char[] text, int offset, int length) {
                console.print(new String(text, offset, length));
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
        // Focus is requested on every call, including setVisible(false). Without it, keystrokes
        // would not reach the console when the window is shown.
        console.grabFocus();
    }

    /**
     * Returns console component, that can be used for install new handler,
     * whichever is needed.
     *
     * @return console component
     */
    public JConsole getConsole() {
        return console;
    }

    public PrintWriter getOut() {
        return out;
    }

    public InputStream getIn() {
        return console.getInputStream();
    }
}
