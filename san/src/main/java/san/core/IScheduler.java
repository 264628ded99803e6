package san.core;

import java.util.Collection;

import san.applicationRepository.CodePackage;
import san.core.fiber.api.IInfoAPI;
import san.ident.CodePkgIdent;
import san.ident.Guid;

/**
 * Scheduler interface for running programs (processes). It contains methods
 * for starting programs, waiting for them and reporting their end.
 *
 */
public interface IScheduler {
	
    /**
     * Informs that the process has finished its work.
     *
     * @param process   finished process
     */
    public void intepretingEnded(Process process);

    /**
     * Runs the program found in the repository with identifier codePkgId,
     * with args arguments and the given priority, on behalf of the caller callerId.
     * 
     * @return GUID of the started process
     */
    public Guid runApplication(CodePkgIdent codePkgId, String[] args, Process.PriorityClass priority, Guid callerId)
            throws ExecuteException;

    /**
     * Runs the program from the code package packagepkg with identifier codePkgId,
     * with args arguments and the given priority, on behalf of the caller callerId.
     *
     * @return GUID of the started process
     */
    public Guid runApplication(CodePkgIdent codePkgId, String[] args, Process.PriorityClass priority, Guid callerId, CodePackage packagepkg)
            throws ExecuteException;

    /**
     * The process with ID id waits for the given processes to end.
     *
     * @param id  ID  thread
     * @param ids  processes to wait for
     */
    public void waitForApplication(Guid id, Collection<Guid> ids)
            throws InterruptedException;

    /**
     * Returns the process with the given ID.
     *
     * @param id   ID thread
     * @return the process, or null if not found
     */
    public Process getProcess(Guid id);

    /**
     * Returns the processes running the given code
     *
     * @param codePkgId   identificator programu.
     * @return Collection of processes
     */
    public Collection<Process> getProcess(CodePkgIdent codePkgId);

    /**
     * Signals that program code was loaded locally
     *
     * @param ident   code identifier
     */
    public void codeExist(CodePkgIdent ident);

    /**
     * Runs a special application in its own process.
     *
     * @param plugin     aplication, which is runs.
     * @return GUID of the process of the special application
     */
    public Guid runSpecialProcess(ProcessApplication plugin, CodePackage codePackage);

    /**
     * Returns interface with information about programs 
     * @return information interface
     */
    public IInfoAPI getInfo();
}
