/*
 * Runs a received TransmitCapsule as a kernel process and gives the capsule's code its ICapsuleAPI
 * view. Reads and writes of source, destination, payload and routing fields go straight to the
 * wrapped capsule. Sending, injection and entry calls go to the kernel, tagged with this process's
 * id or with the process itself. Callers must call setCapsule before any capsule-backed method,
 * since the field starts null.
 */
package san.core;

import san.data.TransmitCapsule;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.ii.InterceptorInjector;
import san.ii.Packet;
import san.routing.IRoutingTableControl;
import san.routing.RoutingTable;
import san.softstate.ISoftState;

public class ProcessCapsule extends Process implements ICapsuleAPI
{
    /**
     * Stays null until setCapsule; every capsule-backed getter and setter dereferences it, so
     * calling them earlier throws NullPointerException.
     */
    private TransmitCapsule capsule = null;
    /**
     * Starts true and is read through isSendCapsuleOnExit; only finished() changes it, to false,
     * and nothing here sets it back to true.
     */
    private boolean sendCapsuleOnExit = true;
    
    public ProcessCapsule(Kernel kernel)
    {
        // Registers the process as type CAPSULE with an entry method named "main" whose JVM
        // descriptor takes one ICapsuleAPI and returns void.
        super(kernel, Type.CAPSULE, "main",
                "(Lsan/core/ICapsuleAPI;)V");
    }

    public TransmitCapsule getCapsule()
    {
        return capsule;
    }

    public void setCapsule(TransmitCapsule capsule)
    {
        this.capsule = capsule;
    }

    @Override
    public void sendData(Guid toProcess, TransmitData data)
    {
        // This process's id is passed as the sender, so the kernel can attribute the data to this
        // capsule.
        getKernel().sendDataToProcess(getId(), toProcess, data);
    }

    @Override
    public void sendData(CodePkgIdent processCode, TransmitData data)
    {
        getKernel().sendDataToProcess(getId(), processCode, data);
    }

    @Override
    public Guid getSourceApplication()
    {
        return capsule.getLocalApl();
    }

    @Override
    public NetIdentifier getSource()
    {
        return capsule.getSrc();
    }

    @Override
    public void setSource(NetIdentifier source)
    {
        capsule.setSrc(source);
    }

    @Override
    public boolean isThisServer(NetIdentifier ident)
    {
        return getKernel().getRouter().isThisNode(ident);
    }

    @Override
    public NetIdentifier getDestination()
    {
        return capsule.getDest();
    }

    @Override
    public void setDestination(NetIdentifier dest)
    {
        capsule.setDest(dest);
    }

    @Override
    public TransmitData getDataLoad()
    {
        return capsule.getData();
    }

    @Override
    public void setDataLoad(TransmitData data)
    {
        capsule.setData(data);
    }

    @Override
    public void finished()
    {
        // Only clears the flag; the kernel call made at exit decides what the flag means.
        sendCapsuleOnExit = false;
    }

    public void getServer()
    {
        throw new RuntimeException("Not implemented: ProcessCapsule.getServer()");
    }

    @Override
    public ISoftState getSoftState()
    {
        return kernel.getSoftState();
    }

    @Override
    public IRoutingTableControl getRoutingModification()
    {
        return kernel.getRoutingModification();
    }

    public boolean isSendCapsuleOnExit()
    {
        return sendCapsuleOnExit;
    }

    @Override
    public void injectCapsule(CodePkgIdent executedCode, NetIdentifier destination,
            TransmitData payload) throws DestinationNotAvailableException
    {
        getKernel().injectCapsule(executedCode, getId(), destination, payload);
    }

    @Override
    public CodePkgIdent getExecutedCodeIdent()
    {
        // codePackage is inherited and must be set through setCodePackage before this is called.
        return codePackage.getPkgIdentification();
    }

    @Override
    public void setExecuteContinuously(boolean b)
    {
        // Keeps the choice in the capsule itself, so the setting travels with the capsule rather
        // than with this process.
        capsule.setDestinationExecute(b);
    }

    @Override
    public NetIdentifier getOver()
    {
        return capsule.getOver();
    }

    @Override
    public NetIdentifier getPrev()
    {
        return capsule.getPrev();
    }
    
    @Override
    public void sendPayload(Packet p)
    {
        // Any exception from the injector is caught here, so the caller always sees a normal
        // return.
        try
        {
            InterceptorInjector.getInterceptorInjector().sendPayload(p);
        }
        catch (Exception ex)
        {
        }
    }

	@Override
	public String[] getEntryCallsNamesByGuid(Guid server) {
        return kernel.getEntryCallsNamesByGuid(server);
	} 
	
	@Override
	public Object callEntryCallByName(Guid server, String entry, Object param)
			throws InterruptedException {
		Object obj;
		// This process is passed along, so the kernel knows which caller made the entry call.
		obj = kernel.callEntryCallByName(server, entry, param, this);
		return obj;
	}
	
	@Override
	public Object callEntryCallByID(Integer entryID, Object param)
			throws InterruptedException {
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

    public RoutingTable getRoutingTable()
    {
        return kernel.getRoutingTable();
    }

    @Override
    public IServerControl getServerControl()
    {
        // The kernel object itself serves as the IServerControl.
        return getKernel();
    }
}
