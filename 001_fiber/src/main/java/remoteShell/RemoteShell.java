package remoteShell;

import java.io.PrintWriter;
import java.security.PublicKey;
import java.util.Collection;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.core.IServerControl;
import san.data.ReceiveDataListener;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.NetInterfaces;
import san.routing.IRoutingTableControl;
import san.routing.Router;
import san.routing.RoutingTable;
import san.security.Crypto.KeyReader;

/**
 * 
 * Remote shell application.
 */
public class RemoteShell implements IApplication, ReceiveDataListener {

	IApplicationAPI applicationAPI;

	PrintWriter out;

	private void Init(IApplicationAPI applicationAPI) {
		this.applicationAPI = applicationAPI;
		this.out = applicationAPI.getStdOut();
	}

	private TransmitData received = null;

	private void sendCommand(NetIdentifier netIdent, RemoteCommand cmd)
			throws Exception {

		Util.sendCapsule(applicationAPI, netIdent, cmd);
	}

	private void readCommand(RemoteCommand cmd) throws Exception {

		Util.readCapsuleData(received, cmd);
	}

	class RemoteServerControl implements IServerControl {

		NetIdentifier netIdent;

		public RemoteServerControl(NetIdentifier netIdent) {
			this.netIdent = netIdent;
		}

		public Guid getInitGuid() {
			return null;
		}

		public String storeApplication(String localPath) {
			return null;
		}

		public Guid runApplication(String name, String[] attr) {
			return null;
		}

		public Guid runApplication(CodePkgIdent appIdent, String[] attr) {
			return null;
		}

		public Guid runApplication(String name, String[] attr, Guid parentAppl) {
			return null;
		}

		public Guid runApplication(CodePkgIdent appIdent, String[] attr,
				Guid parentAppl) {
			return null;
		}

		public void waitForApplication(Guid app, Collection<Guid> applId) {
		}

		public void createConsole(Guid id) {
		}

		public RoutingTable getRoutingTable() {
			return null;
		}

		public NetInterfaces getNetInterfaces() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public Router getRouter() {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		public IRoutingTableControl getRoutingModification() {
			return null;
		}

		public void shutDownServer() {
			try {
				RemoteCommand cmd = new RemoteCommand("exit");

				sendCommand(netIdent, cmd);
				readCommand(cmd);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Remote shell main.
	 * 
	 * @param args
	 *            In this application we use this:
	 * <br />
	 *            args[0] - address of the remote server.
	 * <br />
	 *            args[1] - net of the remote server.
	 * <br />
	 *            args[2] - login.
	 * <br />
	 *            args[3] - password.
	 * @param applicationAPI
	 *            API for application.
	 * @param guid
	 *            unique Guid of this application.
	 */
	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {

		Init(applicationAPI);

		applicationAPI.addOnSendDataListener(guid);

		try {

			String login = args[2];
			String pass = args[3];

			// get public key
			RemoteCommand cmd = new RemoteCommand("getPublicKey");
			cmd.setDestinationAddress(args[0]);
			cmd.setDestinationNet(args[1]);

			// TODO: nuceno zjistit adresu a sit

			cmd.setSourceAddress("0001");
			cmd.setSourceNet("0001");

			sendCommand(cmd.getDestinationIdentifier(), cmd);

			System.out.println("Poslana kapsule s zadosti o verejny klic");

			while (received == null)
				Thread.sleep(1);

			readCommand(cmd);
			System.out.println(cmd.getArgument());

			KeyReader keyReader = new KeyReader();
			PublicKey publicKey = keyReader.getPublicKey(cmd.getArgument()
					.getBytes());

			System.out.println(publicKey.toString());

			// encrypt login and password by public key
			login = applicationAPI.getEncryptedString(login, publicKey);
			pass = applicationAPI.getEncryptedString(pass, publicKey);

			System.out.println(pass);

			// try to log in
			cmd.setCommand("login");
			cmd.setArgument(login);
			cmd.setArgument2(pass);

			System.out.println(pass);

			sendCommand(cmd.getDestinationIdentifier(), cmd);
			readCommand(cmd);

			System.out.println(cmd.getArgument());
			if (cmd.getArgument().equals("OK")) {
				// if login and password OK, run shell
				RemoteServerControl remoteServer = new RemoteServerControl(cmd
						.getDestinationIdentifier());
				Shell shell = new Shell();
				shell.setServerControlAPI(remoteServer);
				shell.main(null, applicationAPI, guid);
			}
		} catch (Exception ex) {
			out.println(ex.getMessage());
		}
	}

	public void receiveData(Guid sender, TransmitData data,
			IApplicationAPI applicationAPI) {
		received = data;

		System.out.println("prijmuto!");
		
		RemoteCommand cmd = new RemoteCommand("");

		System.out.println("haaaaaaaaaaaa!");
		try {
			Util.readCapsuleData(data, cmd);
			if (!cmd.isPathToSource()) {
			}
		} catch (Exception ex) {
			
		}
	}
}
