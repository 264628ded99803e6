package remoteShell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import san.core.IApplicationAPI;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;

/**
 * 
 * Utilities for Remote shell.
 */
public class Util {

	public static void waitForReceivedData(TransmitData received)
			throws Exception {
		while (received == null) {
			Thread.sleep(1);
			System.out.println("Prooooc?");
			// TODO: if si timeout repeat sending
		}

		if (received == null)
			throw new Exception("Chyba pri prijmu dat od capsule");
	}

	/**
	 * Create simple byte array implied from the ICommand
	 * 
	 * @param command
	 *            input ICommand object.
	 * 
	 * @return data carrying the serialized command.
	 * @throws Exception
	 *             in case of any error.
	 */
	public static TransmitData createCapsuleData(ICommand command)
			throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeBoolean(command.isPathToSource());
		oos.writeUTF(command.getCommand());
		oos.writeUTF(command.getArgument());
		oos.writeUTF(command.getArgument2());

		oos.close();
		return new TransmitData(bos.toByteArray());
	}

	public static NetIdentifier getDestination(String addr, String net) {

		Guid toAddr = null;
		Guid toNet = null;
		NetIdentifier destination = null;

		try {
			toAddr = Guid.parseGuid(addr);
			toNet = Guid.parseGuid(net);
			destination = new NetIdentifier(toAddr, toNet);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return destination;
	}

	/**
	 * Read information from the byte array and fill into the ICommand
	 * 
	 * @param capsuleData
	 *            input byte array.
	 * 
	 * @param returnValue
	 *            output data represented as an ICommand object.
	 * @throws Exception
	 *             in case of any error.
	 */
	public static void readCapsuleData(TransmitData capsuleData,
			ICommand returnValue) throws Exception {
		System.out.println("Prestavam cekat ...");
		ByteArrayInputStream bais = new ByteArrayInputStream(capsuleData
				.getData());
		ObjectInputStream ois = new ObjectInputStream(bais);

		boolean pathBack = ois.readBoolean();
		String cmd = ois.readUTF();
		String arg = ois.readUTF();
		String arg2 = ois.readUTF();

		if (pathBack)
			returnValue.setIsPathToSource();
		returnValue.setCommand(cmd);
		returnValue.setArgument(arg);
		returnValue.setArgument2(arg2);

		System.out.println("Vse jsem precetl ...");
	}

	public static void sendCapsule(IApplicationAPI applicationAPI,
			NetIdentifier netIdent, ICommand command) throws Exception {

		// get code package identifier for RemoteShellCapsule
		// TODO: toto vyridit, mozna oddelat nebo jinak (nacist staticky z
		// config...)
		CodePkgIdent capsulePkgIdent = applicationAPI.getExecutedCodeIdent();

		applicationAPI.injectCapsule(capsulePkgIdent, netIdent,
				Util.createCapsuleData(command));
	}

	/**
	 * Interface for command and his attributes.
	 */
	interface ICommand {

		public void setCommand(String command);
		public void setSourceAddress(String sourceAddress);
		public void setSourceNet(String sourceNet);
		public void setDestinationAddress(String destinationAddress);
		public void setDestinationNet(String destinationNet);
		public void setArgument(String arg);
		public void setArgument2(String arg2);
		public void setIsPathToSource();
		public boolean isPathToSource();

		public String getSourceAddress();
		public String getSourceNet();
		public String getDestinationAddress();
		public String getDestinationNet();
		public String getCommand();
		public String getArgument();
		public String getArgument2();
	}
}
