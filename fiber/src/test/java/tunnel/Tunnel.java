package tunnel;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.core.IServerControl;
import san.core.Kernel;
import san.data.TransmitData;
import san.ident.Guid;

/**
 * Test application: starts fennorix towards the given tunnel end, then plays the outside packet
 * interceptor's part, handing fennorix data from the node's init, and waits until fennorix ends.
 * Arguments: tunnel end address and network, the data.
 */
public class Tunnel implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		try {
			Guid fennorix = applicationAPI.runApplication("fennorix", new String[] { args[0], args[1] });
			Thread.sleep(3000);
			IServerControl server = applicationAPI.getServerControl();
			((Kernel) server).sendDataToProcess(server.getInitGuid(), fennorix, new TransmitData(args[2].getBytes()));
			applicationAPI.waitForApplication(fennorix);
			out.println("fennorix ended");
		} catch (Exception e) {
			out.println(e);
		}
	}
}
