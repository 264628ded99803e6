/*
 * Bundles a server task with the reference and code package that Rendezvous hands to the special
 * process it starts for an entry; entry simply forwards to the task.
 */
package san.RendezVous;

import san.applicationRepository.SanCodePkg;
import san.ident.Guid;
import san.interpreter.sanint.classLoading.Reference;

/**
 * Rendezvous casts each server it serves a call for to this class, so servers registered there
 * must be instances of it.
 */
public class RendezvousServerRef implements IRendezvousServer {
	
	private IRendezvousServer serverTask;
	private Reference reference;
	private SanCodePkg codePkg;
	private Guid appGuid;
	
	public SanCodePkg getCodePkg() {
		return codePkg;
	}

	public void setCodePkg(SanCodePkg codePkg) {
		this.codePkg = codePkg;
	}

	public Reference getReference() {
		return reference;
	}

	public Guid getAppGuid() {
		return appGuid;
	}

	public void setAppGuid(Guid appGuid) {
		this.appGuid = appGuid;
	}

	public IRendezvousServer getServerTask() {
		return serverTask;
	}

	public RendezvousServerRef(IRendezvousServer serverTask, Reference reference) {
		super();
		this.serverTask = serverTask;
		this.reference = reference;
	}

	public Object entry(String name, Object param) {
		return this.serverTask.entry(name, param);
	}

}
