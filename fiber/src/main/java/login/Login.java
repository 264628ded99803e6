/*
 * Logs a user in with the first argument as login and the second as password. On success it calls
 * supressOwnerToParent and prints the whoAmI result; otherwise it prints a denial. With fewer than
 * two arguments the array access throws ArrayIndexOutOfBoundsException.
 */
package login;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

public class Login implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI,
			Guid applicationId) {
		PrintWriter out = applicationAPI.getStdOut();
		
		out.println();
		out.println("Login Guid: " + applicationAPI.getId());
		String login = args[0];
		String pass = args[1];
		if (applicationAPI.logUser(login, pass)){
			applicationAPI.supressOwnerToParent();
			out.println(applicationAPI.whoAmI() + " logged.");	
		} else
			out.println("Login denied.");
	// Flushes the writer so that whatever it buffered on either path is pushed out.
	out.flush();
	}

}
