/*
 * Prints a blank line, then this application's guid and the name whoAmI returns, to the
 * application's standard output; if either call throws, only the exception message is printed.
 */
package whoami;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;

public class WhoAmI
  implements IApplication {

  public void main( String[] args,
                    IApplicationAPI applicationAPI,
                    Guid guid ) {
    PrintWriter out = applicationAPI.getStdOut();

    out.println();
    try {
      out.println("WhoAmI Guid: " + applicationAPI.getId());
      out.println("I am " + applicationAPI.whoAmI() + ".");
    }
    catch (Exception ex) {
      out.println(ex.getMessage());
    }
  }

}
