/*
 * An application-type process that gives interpreted code the application API, mostly by handing
 * each call on to the kernel, its scheduler, the security monitor or the crypto utilities.
 * Send-data listeners are kept as a list of Guids; firing them builds one child process per
 * listener that runs receiveData in this process's code package, with this process as its parent.
 * Logging in changes the owner only through setOwner, which rechecks the user. Rendezvous calls
 * pass this process itself to the kernel along with the server or entry they name.
 */
package san.core;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import san.RendezVous.IRendezvousServer;
import san.RendezVous.RendezvousServerRef;
import san.applicationRepository.SanCodePkg;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.ii.InterceptorInjector;
import san.ii.Packet;
import san.interpreter.sanint.fiber.call.ReceiveDataCall;
import san.networkInterfaces.NetInterface;
import san.security.Crypto.CryptUtil;
import san.security.Crypto.KeyGenerator;
import san.security.SecurityMonitor;
import san.softstate.ISoftState;

public class ProcessApplication extends Process implements IApplicationAPI {
	private static final transient Logger log = Logger.getLogger(ProcessApplication.class.getName());
	
	/**
	 * Guarded by locking the list itself in add, remove and fire, so firing never walks the list
	 * while it is changed. Duplicates are allowed, and remove drops only one occurrence.
	 */
	private Collection<Guid> onSendDataListeners = new LinkedList<>();
	
	/**
	 * Arguments passed to main function as array of strings
	 */
	private String[] args;

	public ProcessApplication(Kernel kernel) {
		// The entry point takes the argument array, this API and a Guid, and returns void.
		super(kernel, Type.APPLICATION, "main",
				"([Ljava/lang/String;Lsan/core/IApplicationAPI;Lsan/ident/Guid;)V");
	}

	@Override
	public void addOnSendDataListener(Guid listener) {
		synchronized (onSendDataListeners) {
			onSendDataListeners.add(listener);
		}
	}

	@Override
	public boolean removeOnSendDataListener(Guid listener) {
		synchronized (onSendDataListeners) {
			return onSendDataListeners.remove(listener);
		}
	}

	protected void fireOnSendDataListeners(Guid sender, TransmitData data) {
		synchronized (onSendDataListeners) {
			for (Guid l : onSendDataListeners) {
				// Each listener gets a fresh process whose main method is receiveData. Its
				// ReceiveDataCall makes getType report SPECIAL_CALL, and it runs with this
				// process's code package. With no listeners nothing is scheduled. Scheduling
				// happens while the list lock is held.
				ProcessApplication ps = new ProcessApplication(kernel);
				ps.setMainMethodName("receiveData");
				ps.setMainMethodDescriptor("(Lsan/ident/Guid;Lsan/data/TransmitData;Lsan/core/IApplicationAPI;)V");
				ps.setParent(this.id);
				ps.setSpecialCall(new ReceiveDataCall(l, sender, data));
				kernel.getScheduler().runSpecialProcess(ps, codePackage);
			}
		}
	}

	@Override
	public void injectCapsule(CodePkgIdent executedCode,
			NetIdentifier destination, TransmitData payload)
			throws DestinationNotAvailableException {
		// Passes this process's id as the source of the capsule. The overload below adds the
		// continuous-execution flag.
		getKernel().injectCapsule(executedCode, getId(), destination, payload);
	}
	
	@Override
	public void injectCapsule(CodePkgIdent executedCode,
			NetIdentifier destination, TransmitData payload, boolean executeContinuously) 
			throws DestinationNotAvailableException {
		getKernel().injectCapsule(executedCode, getId(), destination, payload, executeContinuously);
	}

	@Override
	public IServerControl getServerControl() {
		return getKernel();
	}

	@Override
	public Guid getId() {
		return super.getId();
	}

	@Override
	public CodePkgIdent getExecutedCodeIdent() {
		return codePackage.getPkgIdentification();
	}

	@Override
	public InputStream getStdIn() {
		// Returns null when no console is assigned, so callers must check before reading.
		if (console != null) {
			return console.getIn();
		}

		return null;
	}

	@Override
	public PrintWriter getStdOut() {
		// Like getStdIn, this yields null without a console.
		if (console != null) {
			return console.getOut();
		}

		return null;
	}

	@Override
	public Guid runApplication(CodePkgIdent ident, String[] args)
			throws ExecuteException {
		// Passes this process's id to the kernel along with the package and arguments.
		return kernel
				.runApplication(ident, args, this.id);
	}
	
	@Override
	public Guid runApplication(String name, String[] args)
			throws ExecuteException {
		return kernel
				.runApplication(name, args, this.id);
	}

	@Override
	public void waitForApplication(Collection<Guid> applId)
			throws InterruptedException {
		kernel.waitForApplication(this.id, applId);
	}

	@Override
	public void waitForApplication(Guid applId) throws InterruptedException {
		// Wraps the single Guid in a one-element collection, so both overloads reach
		// kernel.waitForApplication with this id.
		Collection<Guid> waitFor = new Vector<Guid>();
		waitFor.add(applId);
		waitForApplication(waitFor);
	}

	public String[] getArgs() {
		return args;
	}
	
	public void setArgs(String[] args) {
		this.args = args;
	}

	@Override
	public ISoftState getSoftState() {
		return kernel.getSoftState();
	}

	@Override
	public boolean logUser(String username, String password) {
		SecurityMonitor monitor = SecurityMonitor.getInstance();
		// The owner changes only on a successful login, and setOwner checks the user's validity
		// again. On failure the previous owner, "anonymous" by default, stays.
		boolean userLogged = monitor.log(username, password);
		
		if (userLogged){
			setOwner(username);
		}
		
		return userLogged;
	}

	@Override
	public String whoAmI() {
		return this.getOwner();
	}
	
	@Override
	public String getParentOwner() {
		// Falls back to "anonymous" while this process has no parent.
		String currentUser = "anonymous";
		
		if (this.getParent() != null) {
			// Reads the parent's current owner through the scheduler by the parent Guid.
			currentUser = this.kernel.getScheduler().getProcess(this.getParent()).getOwner();
		}
		
		return currentUser;
	}
	
	@Override
	public KeyGenerator createKeyGenerator() {
		KeyGenerator gen = new KeyGenerator();
		return gen;
	}
	
	@Override
	public String getEncryptedString(String message, PublicKey publicKey) 
			throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Latin-1 maps each cipher byte to one character and back.
		return new String(CryptUtil.getEncryptedBytes(message.getBytes(), publicKey), StandardCharsets.ISO_8859_1);
	}

	@Override
	public String getDecryptedString(String encryptedMessage, PrivateKey privateKey) 
			throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// This reverses getEncryptedString: Latin-1 turns each character back into its exact
		// cipher byte. The plaintext bytes are then decoded with the platform default charset,
		// matching the message.getBytes() call used to encrypt.
		return new String(CryptUtil.getDecryptedBytes(encryptedMessage.getBytes(StandardCharsets.ISO_8859_1), privateKey));
	}
	
	/**
	 * Get information about addresses and networks of the local and remote interfaces
	 * and the names of the applications in the repository.
	 * @return textual description of the node
	 */
	@Override
	public String getNodeInfo() {
		// Each local interface's address and network are listed first, followed by its remote
		// interfaces indented two tabs. The repository's package names come last, one per line.
		String info = "";
		
		for (NetIdentifier n : kernel.getNetInterfaces().getNetInterfaces().keySet()) {
			info += "Local interface: \n";
			info += "address: " + n.getAddress().toString() + "\n";
			info += "network: " + n.getNetwork().toString() + "\n";
			
			NetInterface ni = kernel.getNetInterfaces().getNetInterfaces().get(n);
			for (NetIdentifier r : ni.getRemoteInterfaces().keySet()) {
				info += "\t\tRemote interface: \n";
				info += "\t\taddress: " + r.getAddress().toString() + "\n";
				info += "\t\tnetwork: " + r.getNetwork().toString() + "\n";
			}
		}
		
		info += "Applications: \n";
		for (String s : kernel.getRepository().getCpBaseOnPkgNamesMapKeys()) {
			info += "app: " + s + "\n";
		}
		
		return info;
	}

	@Override
	public void sendPayload(Packet p) {
		try {
			// Any exception from the injector is caught and dropped, so the call returns normally
			// either way.
			InterceptorInjector.getInterceptorInjector().sendPayload(p);
		} catch (Exception ex) {}
	}
	
	@Override
	public Guid registerServer(IRendezvousServer entryClass) {
		// Only a RendezvousServerRef is registered, after it is tagged with this application's id
		// and its code package cast to SanCodePkg. Any other implementation returns null without
		// calling the kernel.
		if (entryClass instanceof RendezvousServerRef) {
	    	((RendezvousServerRef) entryClass).setAppGuid(id);
	    	((RendezvousServerRef) entryClass).setCodePkg((SanCodePkg) codePackage);
			return kernel.registerServer(entryClass);
		} else {
			return null;
		}
	}

	@Override
	public boolean registerServer(IRendezvousServer entryClass, Guid serverId) {
		// Follows the same rule as the overload above, but registers under the given server id and
		// returns false for other implementations.
		if (entryClass instanceof RendezvousServerRef) {
	    	((RendezvousServerRef) entryClass).setAppGuid(id);
	    	((RendezvousServerRef) entryClass).setCodePkg((SanCodePkg) codePackage);
			return kernel.registerServer(entryClass, serverId);
		} else {
			return false;
		}
	}

	@Override
	public Integer registerEntryCall(Guid server, String entryName) {
		return kernel.registerEntryCall(server, entryName);
	}

	@Override
	public void makeAccept(Guid server) throws InterruptedException {
    	// Passes this process with the server id; the overload below limits the call to the named
    	// entries.
    	kernel.makeAccept(server, this);
	}

	@Override
	public void makeAccept(Guid server, String[] entryNames) throws InterruptedException {
    	kernel.makeAccept(server, entryNames, this);
	}

	@Override
	public void unregisterServer(Guid server) {
    	kernel.unregisterServer(server);
	}

	@Override
	public String[] getEntryCallsNamesByGuid(Guid server) {
		return kernel.getEntryCallsNamesByGuid(server);
	}

	@Override
	public Object callEntryCallByName(Guid server, String entry, Object param)
		throws InterruptedException {
		// Hands this process to the kernel with the server, entry name and parameter, and returns
		// the kernel's result unchanged.
		Object obj = kernel.callEntryCallByName(server, entry, param, this);
		return obj;
	}

	@Override
	public Object callEntryCallByID(Integer entryID, Object param) throws InterruptedException {
		return kernel.callEntryCallByID(entryID, param, this);
	}

	@Override
	public Guid[] getServerGuidsByName(String entryName) {
    	return kernel.getServerGuidsByName(entryName);
	}

	@Override
	public Integer getEntryCallIdByGuidName(Guid server, String entryName) {
		return kernel.getEntryCallIdByGuidName(server, entryName);
	}
}
