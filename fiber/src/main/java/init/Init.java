/*
 * Creates a console for this application, starts the application named "shell" and blocks until it
 * ends. If starting it or waiting on it fails, the exception message is written to standard
 * output.
 */
package init;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.ExecuteException;
import san.core.IApplicationAPI;
import san.ident.Guid;

public class Init implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI,
			Guid applicationId) {
		applicationAPI.getServerControl().createConsole(applicationAPI.getId());
		PrintWriter out = applicationAPI.getStdOut();
		try {
			Guid shellGuid = applicationAPI.runApplication("shell", null);
			applicationAPI.waitForApplication(shellGuid);
		} catch (InterruptedException e) {
			out.write(e.getMessage());
		} catch (ExecuteException e) {
			out.write(e.getMessage());
		}
	}

}
