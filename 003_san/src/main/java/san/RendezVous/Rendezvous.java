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
 * blocks until a server accepts its call.
 */
public class Rendezvous {
	HashMap <Guid,  IRendezvousServer>tasks;
	HashMap <Guid, HashSet<Integer>> serverEntryCalls;
	HashMap <Guid, LinkedList<EntryCallParams>> calls;
	HashMap <Integer, EntrySet> entryCalls;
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
	public Object callEntryCallByID(Integer entryCallId, Object parameter) throws InterruptedException{
		
	
		// An unknown id returns null at once. Otherwise the call is queued, one waiting accept is
		// woken, and the caller blocks until a result is set.
		EntrySet ecs = getEntryCallSet(entryCallId);
		if (ecs == null) {
			return null;
		}
		EntryCallParams ecp = new EntryCallParams(ecs.getName(), parameter);
		List<EntryCallParams> list; 
		list = calls.get(ecs.getServer());
		synchronized (list) {
		list.add(ecp);		
		list.notify();
	
		}
		
		synchronized (ecp) {
			
			// The loop absorbs spurious wakeups. setResult holds this same monitor, so its notify
			// cannot be lost.
			while(ecp.isWaitingForResult()){
				ecp.wait();
			}			
		}
		
		return ecp.getResult();
	}
	
	
	public Object callEntryCallByName(Guid guid, String entryName, Object parameter) throws InterruptedException{
		
		// An unknown server or name gives a null id, which the next call answers with null.
		Integer entryCallId = this.getEntryCallId(guid, entryName);
		return callEntryCallByID(entryCallId, parameter); 
	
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

	private synchronized EntrySet getEntryCallSet(Integer entryId) {
		return entryCalls.get(entryId);
	}

	/**
	 * Serves the oldest queued call, waiting if the queue is empty. The entry runs as a special
	 * child process of the given process. The list lock stays held meanwhile, so new calls to this
	 * server block until it returns.
	 */
	public void accept(Guid guid, san.core.Process process) throws InterruptedException{
		List<EntryCallParams> list;
		list = calls.get(guid);
		if (list == null) return;
		//	zpracovavaji se vsechny entry
		synchronized (list) {
				if(list.isEmpty()){
					list.wait();
				}
				
				EntryCallParams ecp = list.remove(0);
				RendezvousServerRef task; 
				// The server must have been registered as a RendezvousServerRef.
				task = ((RendezvousServerRef)(tasks.get(guid)));
				
				String name = ecp.getEntryName();
				
				ProcessApplication specialProcess = new ProcessApplication(this.kernel);
				
				//	Main metoda
				specialProcess.setMainMethodName("entry");
				//	Description
				specialProcess.setMainMethodDescriptor("(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
				//	Nastaveni rodice
				specialProcess.setParent(process.getId());
				
				//	Nastaveni specialniho volani
				specialProcess.setSpecialCall(new RendezVousCall(name, ecp.getParam(), task.getReference()));
												
				this.kernel.getScheduler().runSpecialProcess(specialProcess, task.getCodePkg());
								
				ecp.setResult(specialProcess.getReturnValue());
		}
		
	}
	/**
	 * Serves the earliest queued call whose name is in entryNames and leaves the other calls
	 * queued in place. It waits and rescans until a matching call arrives.
	 */
	public void accept(Guid guid, String[] entryNames, san.core.Process process) throws InterruptedException{
		LinkedList<EntryCallParams> list;
		list = calls.get(guid);
		if (list == null) return;
		HashSet<String> accEntry = new HashSet <String> (Arrays.asList(entryNames));
		synchronized (list) {
				//	testime, zda nejaky entry call muzeme vyvolat				
				EntryCallParams ecp = null;
				// Counts the calls skipped so far, so it ends as the match's position. For queue
				// [a, b, c] and names {c}, index is 2.
				int index = 0;				
				do
				{					
					// New calls are only appended, so after a wakeup the scan resumes past calls
					// already rejected.
					Iterator<EntryCallParams> it = list.listIterator(index);
				
					while(it.hasNext()){
						EntryCallParams call = it.next();
						if (accEntry.contains(call.getEntryName())== true  ){								
							ecp = call;
							break;
						}
						++index;
					}
					if(ecp == null){						
						list.wait();
					}
				} while( ecp== null);//while ecp
				
				list.remove(index);
				//	index jsme vypocitali, poku existuje hodnota
									
				RendezvousServerRef task; 
				task = ((RendezvousServerRef)(tasks.get(guid)));
				
				String name = ecp.getEntryName();
				
				ProcessApplication specialProcess = new ProcessApplication(this.kernel);
				
				//	Main metoda
				specialProcess.setMainMethodName("entry");
				//	Description
				specialProcess.setMainMethodDescriptor("(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
				//	Nastaveni rodice
				specialProcess.setParent(process.getId());
				
				//	Nastaveni specialniho volani
				specialProcess.setSpecialCall(new RendezVousCall(name, ecp.getParam(), task.getReference()));
												
				this.kernel.getScheduler().runSpecialProcess(specialProcess, task.getCodePkg());
								
				ecp.setResult(specialProcess.getReturnValue());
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
