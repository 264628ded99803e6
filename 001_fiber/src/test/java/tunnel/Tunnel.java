package tunnel;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;

/**
 * Test application: starts fennorix towards the given node, then has its capsule, injected into
 * this node, send fennorix data, and waits until fennorix has taken it.
 * Arguments: tunnel end address and network, this node's address and network.
 */
public class Tunnel implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		try {
			Guid fennorix = applicationAPI.runApplication("fennorix", new String[] { args[0], args[1] });
			Thread.sleep(3000);
			NetIdentifier here = new NetIdentifier(Guid.parseGuid(args[2]), Guid.parseGuid(args[3]));
			applicationAPI.injectCapsule(applicationAPI.getExecutedCodeIdent(), here,
					new TransmitData(fennorix.toString().getBytes()));
			applicationAPI.waitForApplication(fennorix);
			out.println("fennorix took the data");
		} catch (Exception e) {
			out.println(e);
		}
	}
}
