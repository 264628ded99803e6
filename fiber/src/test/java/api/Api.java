package api;

import java.io.PrintWriter;

import san.application.IApplication;
import san.core.IApplicationAPI;
import san.ident.Guid;
import san.security.Crypto.KeyGenerator;
import san.softstate.ISoftState;

/**
 * Test application: calls the application API the way the node's applications do and prints
 * what it gets.
 */
public class Api implements IApplication {

	public void main(String[] args, IApplicationAPI applicationAPI, Guid guid) {
		PrintWriter out = applicationAPI.getStdOut();
		try {
			applicationAPI.logUser("bob", "pw");
			out.println("owner " + applicationAPI.whoAmI() + ", parent owner " + applicationAPI.getParentOwner());
			KeyGenerator keys = applicationAPI.createKeyGenerator();
			String secret = applicationAPI.getEncryptedString("secret text", keys.getPublicKey());
			out.println("decrypted " + applicationAPI.getDecryptedString(secret, keys.getPrivateKey()));
			applicationAPI.addOnSendDataListener(guid);
			out.println("listener removed " + applicationAPI.removeOnSendDataListener(guid));
			ISoftState softState = applicationAPI.getSoftState();
			Guid kept = softState.add("kept", 60000);
			Guid gone = softState.add("gone", 100);
			Thread.sleep(2500);
			out.println("soft state " + softState.get(kept) + " " + softState.get(gone));
			out.print(applicationAPI.getNodeInfo());
		} catch (Exception e) {
			out.println(e);
		}
	}
}
