package san.core;

import java.io.InputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import san.RendezVous.IRendezvousServer;
import san.core.fiber.api.IConditionAPI;
import san.core.fiber.api.IInfoGetterAPI;
import san.core.fiber.api.IMonitorAPI;
import san.core.fiber.api.ISleepAPI;
import san.data.TransmitData;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.ii.Packet;
import san.security.Crypto.KeyGenerator;
import san.softstate.ISoftState;

/**
 * API for programs. Programs can be communicated and operated with the help of this interface.
 * 
 */
public interface IApplicationAPI extends ICommonApi, IConditionAPI, IMonitorAPI, ISleepAPI, IInfoGetterAPI {

    /**
     * Sends a capsule carrying the given program to the destination.
     *
     * @param ident  program's identifier
     * @param dest   destination's netinfo
     * @param load   data's to send a capsule.
     * @throws DestinationNotAvailableException
     * 
     */
    public void injectCapsule(CodePkgIdent ident,
            NetIdentifier dest,
            TransmitData load)
            throws DestinationNotAvailableException;

    /**
     * This is the same injection as the three-argument form with an extra executeable flag, and it
     * declares the same DestinationNotAvailableException.
     */
    public void injectCapsule(final CodePkgIdent ident, final NetIdentifier dest, final TransmitData load, boolean executeable)
            throws DestinationNotAvailableException;

    /**
     * Returns the interface for transmission communication (<code>server</code>)
     *
     * @return IServerControl
     * @see              IServerControl
     */
    public IServerControl getServerControl();

    /**
     * Registers a listener for data sent by the given daemon.
     *
     * @param sender ID of the sending daemon
     */
    public void addOnSendDataListener(Guid sender);

    /**
     * Removes a listener for data received from a daemon.
     *
     * @param listener ID of the listener registered by addOnSendDataListener
     *
     * @return true if it was successful
     */
    public boolean removeOnSendDataListener(Guid listener);

    /**
     * Runs a program. Returns the ID of the program, usable in waitForApplication
     *
     * @param ident  program identifier
     * @param args   input argument of program.
     * @return ID    of running program, that will be given in waitforAplication
     */
    public Guid runApplication(CodePkgIdent ident, String[] args)
            throws ExecuteException;

    /**
     * Runs a program by name.
     *
     * @param name   program name
     * @param args   input arguments of program
     * @return ID    of running program
     */
    public Guid runApplication(String name, String[] args)
            throws ExecuteException;

    /**
     * Wait's to end program 
     *
     * @param id     program ID
     */
    public void waitForApplication(Guid id) throws InterruptedException;

    /**
     * Wait's to end programs.
     *
     * @param ids    program's IDs
     */
    public void waitForApplication(Collection<Guid> ids) throws InterruptedException;

    /**
     * Returns the program's standard input
     *
     * @return standard input
     */
    public InputStream getStdIn();

    /**
     * Returns the program's standard output
     *
     * @return standard output
     */
    public PrintWriter getStdOut();

    /**
     * Returns ID running program.
     *
     * @return ID 
     */
    public Guid getId();
    
    /**
     * ICapsuleAPI declares the same method, but it is not part of ICommonApi, so each API states
     * it separately.
     */
    public CodePkgIdent getExecutedCodeIdent();

    /**
     * Returns the SoftState manager
     *
     * @return  SoftState 
     */
    public ISoftState getSoftState();

    /**
     * Logs server user and session.
     *
     * @param name   user name
     * @param sesId  ID session
     *
     * @return true  if it was successful 
     */
    public boolean logUser(String name, String sesId);

    /**
     * Prevents the parent that started this program from reading
     * the name of its owner.
     */
    public void supressOwnerToParent();

    /**
     * Returns the name under which the program runs.
     *
     * @return  name of the running program's owner
     */
    public String whoAmI();

    /**
     * Returns the name of the owner of the parent program. Doesn't work
     * if the parent suppressed it by supressOwnerToParent; an empty string
     * is returned then.
     *
     * @return  name parent program 
     */
    public String getParentOwner();

    /**
     * Creates a key generator for encrypted communication between programs.
     *
     * @return KeyGenerator(keys) 
     */
    public KeyGenerator createKeyGenerator();

    /**
     * Encrypts the text with the given public key.
     *
     * @param text   text that you encrypt   
     * @param key    key for encryption
     *
     * @return  encrypted text
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String getEncryptedString(String text, PublicKey key)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException;

    /**
     * Decrypts text created by getEncryptedString with the given private key.
     *
     * @param text   encrypted text
     * @param key    key
     *
     * @return   decrypted text
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String getDecryptedString(String text, PrivateKey key)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException;

    /**
     * Sends a packet defined by the programmer.
     *
     * @param packet  packet to send
     */
    public void sendPayload(Packet packet);

    /**
     * Register the rendezvouse server
     *
     * @param server    register server
     *
     * @return  ID of the rendezvous server
     */
    public Guid registerServer(IRendezvousServer server);

    /**
     * Register's entry call
     *
     * @param serverId   ID of the rendezvous server
     * @param entryName  name of the entry call
     *
     * @return ID entry call 
     */
    public Integer registerEntryCall(Guid serverId, String entryName);

    /**
     * Unregisters the rendezvous server.
     *
     * @param serverId   ID of the rendezvous server
     */
    public void unregisterServer(Guid serverId);

    /**
     * Accepts a call on the rendezvous server.
     *
     * @param serverId  ID of the rendezvous server
     * @throws InterruptedException
     */
    public void makeAccept(Guid serverId) throws InterruptedException;

    /**
     * Accepts a call of one of the given entry calls.
     *
     * @param serverId   ID of the rendezvous server
     * @param entryName  names of the entry calls
     *
     * @throws InterruptedException
     */
    public void makeAccept(Guid serverId, String[] entryName) throws InterruptedException;

    /**
     * Registers the rendezvous server under the given ID.
     *
     * @param server   register server's
     * @param serverId ID of the rendezvous server
     *
     * @return false   if a server with this ID is already registered
     */
    public boolean registerServer(IRendezvousServer server, Guid serverId);

    /**
     * Returns the addresses and networks of the local interfaces, of the remote interfaces
     * connected to them, and the names of the applications in the repository.
     *
     * @return textual description of the node
     */
    public String getNodeInfo();
}
