package san.core;

import san.ident.Guid;

/**
 * Common API shared by Application and Capsule. There is no difference 
 * between these two processing classes, so if you would do methods duplicity as 
 * calling entry call, looking into network names, there is this interface 
 * designed to eliminate this duplicity.
 */
public interface ICommonApi {

    /**
     * Provides common interface to calling some entry calls. You need to get allowed ID of
     * specified entry call registered on destination server.
     * @param entryCallId allowed entry call ID
     * @param input input data for entry call
     * @return the result of called entry call
     * @throws InterruptedException
     */
    public Object callEntryCallByID(Integer entryCallId, Object input) throws InterruptedException;

    /**
     * It does the same, as {@link #callEntryCallByID(Integer, Object)}
     * but with defined identifications in place of Integer IDs. It means, 
     * first you need to receive servers guids and then entry call names of specified guid.
     * @param serverId server guid
     * @param entryCallName entry call's name, that should be carried on targer server
     * @param input input data for entry call
     * @return the result of called entry call
     * @throws InterruptedException
     */
    public Object callEntryCallByName(Guid serverId, String entryCallName, Object input) throws InterruptedException;

    /**
     * This method returns all servers registered on current server, that have name 
     * <code>serverName</code>
     *
     * @param serverName server name
     * @return  All servers ID, whose name was
     */
    public Guid[] getServerGuidsByName(String serverName);

    /**
     * Returns the names of all the registered entry calls of the server with the ID <code>serverID</code>.
     *
     * @param serverId   ID server
     * @return  The names of the entry calls of the server with the given identifier,
     *          <code>null</code>       if there isn't the specified server
     */
    public String[] getEntryCallsNamesByGuid(Guid serverId);

    /**
     * Returns the identifier of the entry call with the given name for the server
     * with the given identifier.
     *
     * @param serverId   server ID
     * @param entryName  the name of the entry call
     * @return   ID of the entry call, if the server and the entry call are found,
     *           otherwise <code>null</code>
     */
    public Integer getEntryCallIdByGuidName(Guid serverId, String entryName);
}
