package san.core;

import java.util.Collection;

import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.networkInterfaces.NetInterfaces;
import san.routing.IRoutingTableControl;
import san.routing.Router;
import san.routing.RoutingTable;

/**
 * Represents interface for managing server activity (storing new code into repository, running, 
 * waiting for processes, etc).
 */
public interface IServerControl {

    /**
     * Load a program from the local machine
     *
     * @param appLocation  program path     
     * @return identifier of the stored application
     * @throws AplStoreException if error store
     */
    public String storeApplication(String appLocation)
            throws AplStoreException;

    /**
     * Runs a program by name
     * @param appName  program name    
     * @param appArgs  program argument
     * @return Guid    of aplication on success
     * @throws ExecuteException
     */
    public Guid runApplication(String appName, String[] appArgs)
            throws ExecuteException;

    /**
     * Runs a program that is in the repository
     * @param appId   program identifier (hash of its code).
     * @param appArgs arguments for program       
     * @return Guid   of success program aplication
     * @throws ExecuteException
     */
    public Guid runApplication(CodePkgIdent appId, String[] appArgs)
            throws ExecuteException;

    /**
     * Runs a program by name
     * @param appName  program name    
     * @param appArgs  program arguments
     * @param callerId aplication, who runs.
     * @return Guid    running program
     * @throws ExecuteException
     */
    public Guid runApplication(String appName, String[] appArgs, Guid callerId)
            throws ExecuteException;

    /**
     * Runs a program that is in the repository
     * @param appId    program identifier (hash of its code).
     * @param appArgs  program arguments
     * @param callerId  calling application
     * @return Guid     running program

     * @throws ExecuteException
     */
    public Guid runApplication(CodePkgIdent appId, String[] appArgs, Guid callerId)
            throws ExecuteException;

    /**
     * Wait's on a running program
     * @param appId  program's guid 
     * @param apps   a set of programs, on which we are waiting
     * @throws InterruptedException
     */
    public void waitForApplication(Guid appId, Collection<Guid> apps)
            throws InterruptedException;

    /**
     * Creates a remote console for the application
     *
     * @param guid conected application    
     */
    public void createConsole(Guid guid);

    /**
     * Returns the interface for modifying the routing table.
     *
     * @return  routing table modification interface
     */
    public IRoutingTableControl getRoutingModification();

    /**
     * Shut's the server down
     */
    public void shutDownServer();

    /**
     * Returns the GUID of the initial application.
     *
     * @return  GUID of the initial application
     */
    public Guid getInitGuid();

    /**
     * Returns the routing table  server
     *
     * @return routing table 
     */
    public RoutingTable getRoutingTable();

    /**
     * Returns server packet forwarder
     *
     * @return router   implementation
     */
    public Router getRouter();

    /** 
     * Returns the network interfaces of the server.
     *
     * @return network interfaces  
     */
    public NetInterfaces getNetInterfaces();
}
