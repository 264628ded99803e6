package remoteShell;

import san.application.ICapsule;
import san.core.ICapsuleAPI;
import san.data.TransmitData;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.logging.ILogger;
import san.logging.LoggerFactory;

public class RemoteShellCapsule implements ICapsule {

	public void main(ICapsuleAPI capsuleAPI) {
		try {
			// if is this destination, then began
			if (!capsuleAPI.isThisServer(capsuleAPI.getDestination()))
				return;

			// first level input data
			TransmitData data = capsuleAPI.getDataLoad();

			// capsule input data.
			RemoteCommand cmd = new RemoteCommand("");
			Util.readCapsuleData(data, cmd);

			// if is this destination, then began
			if (!capsuleAPI.isThisServer(capsuleAPI.getDestination()))
				return;

			if (cmd.isPathToSource()) {
				Guid sourceApp = capsuleAPI.getSourceApplication();

				capsuleAPI.sendData(sourceApp, data);
				capsuleAPI.finished();

				System.out.println("Prijmuto zpatky...");
				return;
			}

			cmd.setIsPathToSource();

			String command = cmd.getCommand();

			if (command.equals("getPublicKey")) {
				// TODO: toto asi bude predavat aplikace, metoda iApplicationAPI.getPublicKey();
				// vrati pole bytu, takze pole bytu prevest na retezce a poslat
				cmd.setArgument("TSSSS");
			} else if (command.equals("login")) {
				
				// TODO: nahrat priznak a hlavne i token
				
				cmd.setArgument("OK");
				
			} else if (command.equals("exit")) {
			}

			data = Util.createCapsuleData(cmd);

			NetIdentifier remoteShellDestination = capsuleAPI.getDestination();
			capsuleAPI.setDestination(capsuleAPI.getSource());
			capsuleAPI.setSource(remoteShellDestination);

			// the capsule takes the returned data back to the source
			capsuleAPI.setDataLoad(data);

			System.out.println("Posilam zpatky ...");

		} catch (Exception e) {

			LoggerFactory.createLogger().Log(e, ILogger.LogType.ERROR);
		}
	}

}
