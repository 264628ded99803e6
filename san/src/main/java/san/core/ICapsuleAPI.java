package san.core;

import san.core.fiber.api.IConditionAPI;
import san.core.fiber.api.IInfoGetterAPI;
import san.core.fiber.api.IMonitorAPI;
import san.core.fiber.api.ISleepAPI;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.ii.Packet;
import san.routing.IRoutingTableControl;
import san.softstate.ISoftState;

/**
 * Represents API used by capsules to controll their environment.
 * 
 */
public interface ICapsuleAPI extends ICommonApi, IConditionAPI, IMonitorAPI, ISleepAPI, IInfoGetterAPI {

    /**
     * Defines destination. It is the destination node, where capsule should go.
     * It means network adress of destination.
     *
     * @param dst  destination's adress of capsule
     */
    public void setDestination(NetIdentifier dst);

    /**
     * Returns destination
     *
     * @return  destination's adress of capsule
     */
    public NetIdentifier getDestination();

    /**
     * Returns the application that started this capsule.
     *
     * @return GUID   source id application's
     */
    public Guid getSourceApplication();

    /**
     * Source node. This method return node from capsule started.
     *
     * @return source node, from which be started capsule.
     */
    public NetIdentifier getSource();

    /**
     * Sets the source node of the capsule.
     *
     * @param source node
     */
    public void setSource(NetIdentifier source);

    /**
     * Transmits data to the application that started the capsule.
     *
     * @param src   application's id
     * @param load  data's
     */
    public void sendData(Guid src, TransmitData load);

    /**
     * Transmits data to the capsules of the given code as their data load.
     *
     * @param src  capsule's ID
     * @param load data's for capsules
     */
    public void sendData(CodePkgIdent src, TransmitData load);

    /**
     * Sets data load
     *
     * @param input  data load
     */
    public void setDataLoad(TransmitData input);

    /**
     * Returns data load
     *
     * @return data load
     */
    public TransmitData getDataLoad();

    /**
     * Checks whether the given identifier denotes this server
     *
     * @param ipv6
     * @return           true if server is this
     */
    boolean isThisServer(NetIdentifier ipv6);

    /**
     * Signals that the program has finished its work.
     */
    public void finished();

    /**
     * Returns allocated Soft state (Soft state application container).
     */
    ISoftState getSoftState();

    /**
     * Returns the routing table modification interface of the server.
     */
    IRoutingTableControl getRoutingModification();

    /**
     * Injects a capsule with the given program code, carrying the given
     * data load, and sends it to the destination.
     *
     * @param codePkgIdent    interpretability application code
     * @param destination in which you should be capsuled go.
     * @param dataLoad      data started with capsule
     * @throws DestinationNotAvailableException  if there isn't an entry to the specific destination 
     */
    public void injectCapsule(CodePkgIdent codePkgIdent, NetIdentifier destination, TransmitData dataLoad) throws DestinationNotAvailableException;
    
    /**
     * This is the same signature as IApplicationAPI.getExecutedCodeIdent, so capsule and
     * application code can query it alike.
     */
    public CodePkgIdent getExecutedCodeIdent();
    
    public void setExecuteContinuously(boolean flag);
    
    /**
     * This returns a NetIdentifier, like getSource and getDestination. No setter for it is
     * declared in this interface.
     */
    public NetIdentifier getPrev();
    
    public NetIdentifier getOver();

    /**
     * Sends the entire packet defined by the programmer.
     *
     * @param packet
     */
    public void sendPayload(Packet packet);

    /**
     * Returns the interface for managing server activity.
     *
     * @return implementation of IServerControl
     */
    public IServerControl getServerControl();
}
