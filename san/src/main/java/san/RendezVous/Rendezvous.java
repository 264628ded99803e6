package san.RendezVous;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import san.core.Kernel;
import san.core.ProcessApplication;
import san.ident.Guid;
import san.interpreter.sanint.fiber.call.RendezVousCall;

/**
 * Registry of rendezvous servers, their named entries and their queues of pending calls. A caller
 * blocks until a server has accepted its call and run the entry; neither holds a CPU meanwhile.
 */
public class Rendezvous {
	HashMap <Guid,  IRendezvousServer>tasks;
	HashMap <Guid, HashSet<Integer>> serverEntryCalls;
	HashMap <Guid, LinkedList<EntryCallParams>> calls;
	HashMap <Integer, EntrySet> entryCalls;
	/** Per server, the process waiting in accept and the entry names it takes (null: any). */
	HashMap <Guid, san.core.Process> acceptors = new HashMap<Guid, san.core.Process>();
	HashMap <Guid, HashSet<String>> acceptedNames = new HashMap<Guid, HashSet<String>>();
	private final Kernel kernel;
	/**
	 * Last issued entry id. Ids start at 1, grow by one and are never reused.
	 */
	private int klic = 0;
			
	public Rendezvous(Kernel kernel) {
		super();
		this.kernel = kernel;
		this.tasks = new HashMap<Guid, IRendezvousServer>();
		this.entryCalls = new HashMap<Integer, EntrySet>();
		this.serverEntryCalls =  new HashMap<Guid, HashSet<Integer> >();		
		this.calls = new HashMap<Guid, LinkedList<EntryCallParams> >();
	}
	/**
	 * Returns null for an unknown server. Names come in hash-set order, not in registration order.
	 */
	public synchronized String[] getEntryCallNamesByGuid(Guid server){
		HashSet<Integer> klice = serverEntryCalls.get(server);
		if (klice == null){
			return null;
		}else {
			String []names = new String[klice.size()];
			int i =0;
			for(Integer key : klice){
				names[i++] = entryCalls.get(key).getName();
			}
			return names;
		}
		
		
	}
	/**
	 * Returns null if the guid is taken. Otherwise creates the call queue and entry set, so a
	 * registered server never maps to null.
	 */
	public synchronized Guid registerServer(IRendezvousServer task, Guid guid){
		if (tasks.containsKey(guid)) return null;
		tasks.put(guid, task);
		calls.put(guid, new LinkedList<EntryCallParams>());
		serverEntryCalls.put(guid, new HashSet<Integer>());
		
		return guid;
	}
	
	/**
	 * Draws random guids until one is unused. Both the loop and the registration run under this
	 * lock.
	 */
	public synchronized  Guid registerServer(IRendezvousServer task){
		Guid guid = null;
		do {
			guid = Guid.randomGuid();
		}	while (tasks.containsKey(guid) );
				
		return registerServer(task, guid);
	}
	
	/**
	 * Returns null for an unknown server. Registering a name twice gives two ids.
	 */
	public synchronized Integer registerEntryCall(Guid server, String entryName){
		if (tasks.containsKey(server)){
			this.klic++;
			EntrySet set = new EntrySet(new Integer(this.klic), server, entryName);
			entryCalls.put(set.getId(), set);			
			serverEntryCalls.get(server).add(set.getId());
			return set.getId();
		}
			else return null;
				
	}

	/**
	 * Wakes every queued caller with a null result, so none stays blocked after the server is
	 * gone.
	 */
	public synchronized void unregisterServer(Guid guid){
		if(tasks.remove(guid)!= null){
			Iterator<Integer> it;
			HashSet<Integer> idecka = this.serverEntryCalls.remove(guid);
			it = idecka.iterator();
			while(it.hasNext()){
				this.entryCalls.remove(it.next());
			}
			idecka.clear();
			List<EntryCallParams> call = this.calls.remove(guid);
			Iterator<EntryCallParams> it1 = call.iterator();
			while(it1.hasNext()){
				EntryCallParams ecp = it1.next();
				ecp.setResult(null);			
			}
		}
	}
	
//	Volajici ceka, dokud entry call nevrati vysledek.
	/**
	 * An unknown id returns null at once. Otherwise the call is queued and the caller blocks, off
	 * its CPU, until the entry has run: its result then replaces the null returned here.
	 */
	public synchronized Object callEntryCallByID(Integer entryCallId, Object parameter, san.core.Process caller) throws InterruptedException{
		EntrySet ecs = entryCalls.get(entryCallId);
		if (ecs == null) {
			return null;
		}
		caller.setBlockedState(san.core.Process.BlockedReason.RENDEZVOUS);
		calls.get(ecs.getServer()).add(new EntryCallParams(ecs.getName(), parameter, caller));
		serveCall(ecs.getServer());
		return null;
	}
	
	
	public Object callEntryCallByName(Guid guid, String entryName, Object parameter, san.core.Process caller) throws InterruptedException{
		
		// An unknown server or name gives a null id, which the next call answers with null.
		Integer entryCallId = this.getEntryCallId(guid, entryName);
		return callEntryCallByID(entryCallId, parameter, caller); 
	
	}

//	Vrati id entrycallu. Parametrem je guid serveru a jeho nazev.
	public synchronized Integer getEntryCallId(Guid guid, String entryName){
		
		HashSet<Integer> serverEntry = serverEntryCalls.get(guid);
		if (serverEntry == null) return null;
		
		Iterator<Integer> it = serverEntry.iterator();
		
		while (it.hasNext()){
			Integer entryId = it.next();
			EntrySet ecs = entryCalls.get(entryId);
			if (ecs.getName().equals(entryName)) return entryId;
		}
		
		return null;
	}

	/**
	 * Serves the oldest queued call. The accepting process blocks, off its CPU, until a call comes
	 * and its entry has run as a special child process of it.
	 */
	public void accept(Guid guid, san.core.Process process) throws InterruptedException{
		accept(guid, null, process);
	}

	/**
	 * Serves the oldest queued call of one of the given entries, or of any with null names, as
	 * the method above.
	 */
	public synchronized void accept(Guid guid, String[] entryNames, san.core.Process process) throws InterruptedException{
		if (calls.get(guid) == null) return;
		process.setBlockedState(san.core.Process.BlockedReason.RENDEZVOUS);
		acceptors.put(guid, process);
		acceptedNames.put(guid, entryNames == null ? null : new HashSet<String>(Arrays.asList(entryNames)));
		serveCall(guid);
	}

	/**
	 * Runs the entry of the oldest queued call that the server's waiting accept takes, if both
	 * are there.
	 */
	private void serveCall(Guid guid) {
		san.core.Process process = acceptors.get(guid);
		if (process == null) return;
		HashSet<String> accEntry = acceptedNames.get(guid);
		Iterator<EntryCallParams> it = calls.get(guid).iterator();
		while (it.hasNext()) {
			EntryCallParams ecp = it.next();
			if (accEntry == null || accEntry.contains(ecp.getEntryName())) {
				it.remove();
				acceptors.remove(guid);
				ecp.setAcceptor(process);
				RendezvousServerRef task = (RendezvousServerRef) tasks.get(guid);
				ProcessApplication specialProcess = new ProcessApplication(this.kernel);
				//	Main metoda
				specialProcess.setMainMethodName("entry");
				//	Description
				specialProcess.setMainMethodDescriptor("(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
				//	Nastaveni rodice
				specialProcess.setParent(process.getId());
				//	Nastaveni specialniho volani
				specialProcess.setSpecialCall(new RendezVousCall(ecp.getEntryName(), ecp.getParam(), task.getReference(), ecp));
				this.kernel.getScheduler().runSpecialProcess(specialProcess, task.getCodePkg());
				return;
			}
		}
	}

	/**
	 * The id must be registered, or a NullPointerException results.
	 */
	public synchronized Guid getServerGuidByEntryId(Integer entryId){
		return this.entryCalls.get(entryId).getServer(); 
	}
	
	/**
	 * Returns one guid per matching entry, so a server may appear more than once. The list is
	 * empty if nothing matches.
	 */
	public synchronized List<Guid> getServerGuidByEntryName(String name){
		List<Guid> list = new ArrayList<Guid>();
		Iterator<Map.Entry<Integer, EntrySet>> it = this.entryCalls.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<Integer, EntrySet> entry = it.next();
			if (entry.getValue().getName().equals(name))
				list.add(entry.getValue().getServer());		
		}
		return list;		
	}
}
