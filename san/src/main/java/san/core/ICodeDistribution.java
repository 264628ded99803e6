package san.core;

import java.util.Collection;

import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;
import san.ident.NetIdentifier;

/**
 * Interface for code distribution
 *
 */
public interface ICodeDistribution { 

    /**
     * Accepts a capsule carrying program code and stores the code in the local repository.
     *
     * @param capsule
     * @see                   CodePkgIdent
     * @see                   CodePackage
     * @see                   CodePkgData
     */
    public void acceptedAplicationsCapsule(TransmitCapsule capsule);

    /**
     * Checks whether the code with the given identifier is an application.
     *
     * @param ident identifikator progremu
     * @return true if the code is an application
     */
    public boolean isAplication(CodePkgIdent ident);

    /**
     * Checks whether the application with the given identifier is needed.
     *
     * @param ident identifikator program executable during application
     * @return is this aplikace  
     */
    public boolean needAplicationFor(CodePkgIdent ident);

    /**
     * Tries to obtain the application for the given destination.
     *
     * @param ident  id javoveho programu
     * @param dest   destination
     * @return true if successfully done
     */
    public boolean needAplicationFor(CodePkgIdent ident, NetIdentifier dest);

    /**
     * Distributes the application with the given identifier to the set of remote servers.
     *
     * @param local  identifier of the program
     * @param remoteServers   the remote servers
     */
    public void distributeCode(CodePkgIdent local, Collection<NetIdentifier> remoteServers);
}
