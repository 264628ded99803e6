package node;

import java.awt.Frame;
import java.io.PrintStream;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import san.console.WindowConsoleContainer;
import san.core.Kernel;

/**
 * Starts a node as Kernel.main does and copies what its console window shows to standard output,
 * so that a test can read it; what the node itself prints goes to standard error.
 */
public class ConsoleMirror {

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out;
		System.setOut(System.err);
		Kernel.main(args);
		Document shown = null;
		while (shown == null) {
			Thread.sleep(100);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof WindowConsoleContainer && ((WindowConsoleContainer) frame).getConsole() != null) {
					shown = ((JTextComponent) ((WindowConsoleContainer) frame).getConsole().getViewport().getView()).getDocument();
				}
			}
		}
		int copied = 0;
		while (true) {
			int length = shown.getLength();
			if (length > copied) {
				out.print(shown.getText(copied, length - copied));
				out.flush();
				copied = length;
			}
			Thread.sleep(50);
		}
	}
}
