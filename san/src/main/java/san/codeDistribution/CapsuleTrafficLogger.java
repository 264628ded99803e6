package san.codeDistribution;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import san.applicationRepository.IRepository;
import san.core.CapsuleAddedInQueueListener;
import san.core.CodeStoredListener;
import san.core.Kernel;
import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;
import san.ident.Guid;
import san.ident.NetIdentifier;
import san.networkInterfaces.NetInterface;
import san.networkInterfaces.NetInterfaces;
import san.outgoingQueue.OutgoingQueue;
import san.routing.RoutingRecord;
import san.routing.RoutingTable;

/**
 * Vodi trag o saobracaju kapsula u okviru kernela i omogucuje da se traffic
 * vadi na zahtev preko ispisa u html formatu.
 */
public class CapsuleTrafficLogger implements CodeStoredListener, CapsuleAddedInQueueListener {
	// logger
	private static final transient Logger log = Logger.getLogger(CapsuleTrafficLogger.class);

	/** ref na repository kernela cvora */
	private IRepository repository;

	/** ref na odlazni queue kernela cvora */
	private OutgoingQueue outQueue;

	/**
	 * Data struktura koja vodi log o cvorovima izmedju kojih je distribuirana
	 * konkretna aplikacija.
	 */
	private Map<CodePkgIdent, AppPlacementInfo> appPlacementLog = new Hashtable<CodePkgIdent, AppPlacementInfo>();
	/**
	 * Keyed by the next hop (getOver) of capsules entering the outgoing queue. Hashtable rejects
	 * null keys, so that value must be non-null there.
	 */
	private Map<NetIdentifier, CapsuleTrafficLoggerData> capsuleTrafficLog = new Hashtable<NetIdentifier, CapsuleTrafficLoggerData>();

	/** ref na servis lokalnih interfejsa */
	private NetInterfaces netInterfaces;

	/** ref na kernel kom je ova instanca dodeljena */
	private Kernel kernel;

	/**
	 * Totals across all next hops. Sent means the capsule's source is one of this node's
	 * interfaces or null; forward means any other source.
	 */
	private long dataCapsulesSentCount = 0;
	private long appCapsulesSentCount = 0;
	private long appReqCapsulesSentCount = 0;

	private long dataCapsulesForwardCount = 0;
	private long appCapsulesForwardCount = 0;
	private long appReqCapsulesForwardCount = 0;

	/**
	 * Konstruktor klase.
	 * 
	 * @param kernel
	 *            Instanca node kernela za koji je ova instanca servisa.
	 */
	public CapsuleTrafficLogger(Kernel kernel) {
		// Repository, outgoing queue and interfaces are fetched once here, so the kernel must
		// already provide them when this logger is built.
		this.kernel = kernel;
		repository = kernel.getRepository();
		outQueue = kernel.getOutQueue();
		netInterfaces = kernel.getNetInterfaces();

		/** oznaci sve aplikacije iz repository-ja kao lokalno smestene */
		for (CodePkgIdent cpi : kernel.getRepository().getCpBaseOnPkgIdentificationMapKeys()) {

			// ako je vec registrovana, reuse
			AppPlacementInfo capsuleInfo;
			// Applications already in the repository start as stored locally. The same loop runs
			// again in rereadLocalApps.
			if (appPlacementLog.containsKey(cpi)) {
				capsuleInfo = appPlacementLog.get(cpi);
			} else {
				capsuleInfo = new AppPlacementInfo(kernel);
				appPlacementLog.put(cpi, capsuleInfo);
			}

			capsuleInfo.setStoredLocaly(true);
		}

	}

	/**
	 * Marks every application now in the repository as stored locally. It only ever sets the flag
	 * to true, so entries for applications no longer in the repository keep their old value.
	 */
	public void rereadLocalApps() {
		/** oznaci sve aplikacije iz repository-ja kao lokalno smestene */
		for (CodePkgIdent cpi : kernel.getRepository().getCpBaseOnPkgIdentificationMapKeys()) {

			// ako je vec registrovana, reuse
			AppPlacementInfo capsuleInfo;
			if (appPlacementLog.containsKey(cpi)) {
				capsuleInfo = appPlacementLog.get(cpi);
			} else {
				capsuleInfo = new AppPlacementInfo(kernel);
				appPlacementLog.put(cpi, capsuleInfo);
			}

			capsuleInfo.setStoredLocaly(true);
		}
	}

	/**
	 * Belezi za aplikaciju kapsule od kojih cvorova je dosla i kojim cvorovima je
	 * poslata, posebno za aplikacione i za data kapsule. Zahtev za aplikacijom
	 * uklanja posiljaoce iz liste cvorova od kojih je aplikacija dosla.
	 * 
	 * @param capsule
	 *            Kapsula koja se belezi.
	 */
	private synchronized void logCapsule(TransmitCapsule capsule) {
		// Synchronized so that the lookup and the insert of a new entry for one hash cannot
		// interleave with another logCapsule call.
		AppPlacementInfo capsuleInfo;

		// ako je vec registrovana, reuse
		if (appPlacementLog.containsKey(capsule.getHash())) {
			capsuleInfo = appPlacementLog.get(capsule.getHash());
		} else { // ako je nova, registruj je u log
			capsuleInfo = new AppPlacementInfo(kernel);
			appPlacementLog.put(capsule.getHash(), capsuleInfo);
		}

		// capsula nosi aplikaciju?
		if (capsule.isAplication()) {
			// zapamti cvorove od kojih je aplikacija dosla
			capsuleInfo.addNodeAppCameFrom(capsule.getSrc());
			// Both the original source and the previous hop count as holders of the application.
			// Own interfaces and null are dropped inside AppPlacementInfo.
			capsuleInfo.addNodeAppCameFrom(capsule.getPrev());

			// obelezi koji su sve cvorovi dobili ovu aplikaciju
			capsuleInfo.addNodeAppSentTo(capsule.getDest());
			capsuleInfo.addNodeAppSentTo(capsule.getOver());
		} // zahteva li aplikaciju?
		else if (capsule.isRequestForApplication()) {
			// cvorovi koji traze aplikaciju je vise nemaju
			capsuleInfo.removeNodeAppCameFrom(capsule.getSrc());
			// A node asking for the application no longer counts as a holder, whether it is the
			// requester or the hop that relayed the request.
			capsuleInfo.removeNodeAppCameFrom(capsule.getPrev());
		} // ni aplikacija ni zahtev za aplikacijom => data capsula
		else {
			// zapamti cvorove odakle dolaze podaci za ovu aplikaciju
			capsuleInfo.addNodeDataCameFrom(capsule.getSrc());
			capsuleInfo.addNodeDataCameFrom(capsule.getPrev());

			// obelezi koji su sve cvorovi dobili podatke za ovu aplikaciju
			capsuleInfo.addNodeDataSentTo(capsule.getDest());
			capsuleInfo.addNodeDataSentTo(capsule.getOver());
		}
	}

	/**
	 * Daje statistiku kapsula, tabelu rutiranja, interfejse i log smestaja
	 * aplikacija formatirane kao html.
	 * 
	 * @return String u HTML formatu.
	 */
	public String getAppPlacementLogInHtml() {
		if (log.isTraceEnabled())
			log.trace("getAppPlacementLogInHtml()");

		StringBuilder html = new StringBuilder();

		// --- 0. HEAD & BODY ---
		html.append("<html>");
		// --- 1. CAPSULE COUNTS ---
		html.append("<h1>Capsule statistics</h1>");
		html.append("<table cellPadding=\"5px\" border=\"1px solid black\">");
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>type</th><th>sent</th><th>forward</th>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td>data</td><td>" + dataCapsulesSentCount + "</td><td>" + dataCapsulesForwardCount + "</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td>app</td><td>" + appCapsulesSentCount + "</td><td>" + appCapsulesForwardCount + "</td>");
		html.append("</tr>");
		html.append("<tr>");
		html.append("<td>req4app</td><td>" + appReqCapsulesSentCount + "</td><td>" + appReqCapsulesForwardCount
				+ "</td>");
		html.append("</tr>");
		html.append("</table></p>");

		// --- 2. CAPSULES SENT (OVER) ---
		html.append("<h1>Capsules sent between nodes</h1>");
		html.append("<table cellPadding=\"5px\" border=\"1px solid black\">");
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>Remote interf.</th>");
		html.append("<th>type</th>");
		html.append("<th>sent</th>");
		html.append("<th>forward</th>");
		html.append("</tr>");
		// Hashtable iteration order is unspecified, so interface rows appear in no fixed order
		// between calls.
		for (NetIdentifier n : this.capsuleTrafficLog.keySet()) {
			CapsuleTrafficLoggerData data = this.capsuleTrafficLog.get(n);

			html.append("<tr>");
			// interfejs zauzima 3 vrste, po jednu za svaki tip kapsule
			html.append("<td rowspan=\"3\">[" + n + "]</td>");
			html.append("<td >data</td>");
			html.append("<td >" + data.getDataCapsulesSentCount() + "</td>");
			html.append("<td >" + data.getDataCapsulesForwardCount() + "</td>");
			html.append("</tr>");
			html.append("<tr>");
			html.append("<td >app</td>");
			html.append("<td >" + data.getAppCapsulesSentCount() + "</td>");
			html.append("<td >" + data.getAppCapsulesForwardCount() + "</td>");
			html.append("</tr>");
			html.append("<tr>");
			html.append("<td >req4app</td>");
			html.append("<td >" + data.getAppReqCapsulesSentCount() + "</td>");
			html.append("<td >" + data.getAppReqCapsulesForwardCount() + "</td>");
			html.append("</tr>");
		}
		html.append("</table></p>");

		// --- 3. PRIKAZ RUTING TABELE ---
		html.append("<h1>Routing table</h1>");
		html.append("<table cellPadding=\"5px\" border=\"1px solid black\">");
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>dest</th><th>rout info</th>");
		html.append("</tr>");

		RoutingTable rt = kernel.getRouter().getRoutingTable();
		// Each destination lists all of its routing records in the order of their sorted set.
		for (NetIdentifier ni : rt.getRoutingRecords().keySet()) {
			// sve rute do konkretnog cvora
			html.append("<tr>");
			html.append("<td> [" + ni + "]</td>");
			html.append("<td>");
			// prikazi sve zapise rutiranja ka cvoru
			for (RoutingRecord rr : rt.getRoutingRecords().get(ni))
				html.append("interface: [" + rr.getNetInterface() + "], gateway: [" + rr.getGateway() + "]<br/>");
			html.append("</td>");
			html.append("</tr>");
		}
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>network</th><th>default route</th>");

		for (Guid guid : kernel.getRouter().getDefaultGateways().keySet()) {
			// svi definisani gateway-evi
			html.append("<tr>");
			html.append("<td>" + guid + "</td>");
			html.append("<td>interface: ["
					+ kernel.getRouter().getDefaultGateways().get(guid).getNetInterface()
					+ "], gateway: [" + kernel.getRouter().getDefaultGateways().get(guid).getGateway()
					+ "]</td>");
			html.append("</tr>");
		}

		html.append("</table></p>");

		// --- 4. TABELA LOKALNIH & UDALJENIH INTERFEJSA ---
		html.append("<h1>Local & remote interfaces</h1>");
		html.append("<table cellPadding=\"5px\" border=\"1px solid black\">");
		// naslovna vrsta tabele
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>local</th><th>remote</th><th>ID</th>");
		html.append("</tr>");

		// ispisi sve lokalne interfejse i njima pridruzene udaljene ispod
		for (NetIdentifier n : netInterfaces.getNetInterfaces().keySet()) {
			html.append("<tr>");
			html.append("<td>Local interface</td>");
			html.append("<td>&nbsp;&nbsp;</td>");
			html.append("<td> [" + n + "]</td>");
			html.append("</tr>");

			NetInterface ni = netInterfaces.getNetInterfaces().get(n);
			for (NetIdentifier r : ni.getRemoteInterfaces().keySet()) {
				html.append("<tr>");
				html.append("<td style=\"valign: left;\">&nbsp;&nbsp;&nbsp;---></td>");
				html.append("<td>Remote interface</td>");
				html.append("<td> [" + r + "]</td>");
				html.append("</tr>");
			}
		}
		html.append("</table></p>");

		// --- 5. PRIKAZ APP PLACEMENT LOG-a ---
		html.append("<h1>App log</h1>");
		html.append("<table cellPadding=\"5px\" border=\"1px solid black\">");
		// naslovna vrsta tabele
		html.append("<tr style=\"background: #A8A8A8; color: white;\">");
		html.append("<th>application</th><th>hash</th><th>name</th><th>values</th>");
		html.append("</tr>");

		// ispisi sve aplikacije za koje postoji placement log evidencija
		for (CodePkgIdent i : this.appPlacementLog.keySet()) {
			// ime i hash aplikacije
			html.append("<tr>");
			// Each application takes seven rows: name, hash, stored flag and the four node lists.
			// The first two cells use rowspan 7 so the labels and values line up to their right.
			html.append("<td rowspan=\"7\">" + repository.getCodePkgName(i) + "</td>");
			html.append("</tr>");
			html.append("<tr>");
			html.append("<td rowspan=\"7\">" + i + "</td>");
			html.append("</tr>");

			// da li ovaj cvor skladisti ovu app?
			html.append("<tr >");
			html.append("<td>Stored In Node</td>");
			// This reads the repository now, not the storedLocaly flag, so the two can differ.
			if (repository.existCodePkg(i)) {
				html.append("<td style=\"background: #33CC33; color: white;\">true</td>");
			} else {
				html.append("<td style=\"background: #CC3366; color: white;\">false</td>");
			}
			html.append("</tr>");

			// cvorovi od kojih je dosla aplikacija
			html.append("<tr>");
			html.append("<td>Nodes App Came From</td>");
			html.append("<td>");
			for (NetIdentifier ni : this.appPlacementLog.get(i).getNodesAppCameFrom()) {
				html.append(" [" + ni + "], ");
			}
			html.append("</td>");
			html.append("</tr>");

			// cvorovi kojima je poslata aplikacija
			html.append("<tr>");
			html.append("<td>Nodes App Sent To</td>");
			html.append("<td>");
			for (NetIdentifier ni : this.appPlacementLog.get(i).getNodesAppSentTo()) {
				html.append(" [" + ni + "], ");
			}
			html.append("</td>");
			html.append("</tr>");

			// cvorovi od kojih su dosle data capsule
			html.append("<tr>");
			html.append("<td>Nodes Data Came From</td>");
			html.append("<td>");
			for (NetIdentifier ni : this.appPlacementLog.get(i).getNodesDataCameFrom()) {
				html.append(" [" + ni + "], ");
			}
			html.append("</td>");
			html.append("</tr>");

			// cvorovi kojima su poslate data capsule
			html.append("<tr>");
			html.append("<td>Nodes Data Sent To</td>");
			html.append("<td>");
			for (NetIdentifier ni : this.appPlacementLog.get(i).getNodesDataSentTo()) {
				html.append(" [" + ni + "], ");
			}
			html.append("</td>");
			html.append("</tr>");
		}
		html.append("</table>");
		// --- ZZZ. EXIT ---
		html.append("</html>");

		return html.toString();
	}

	/**
	 * Pozvan pri dodavanju kapsule; samo belezi kapsulu u placement log.
	 */
	@Override
	public void capsuleAdded(TransmitCapsule capsule) {
		this.logCapsule(capsule);
	}

	/**
	 * Pozvan pri dodavanju kapsule u queue sa datim imenom. Za odlazni queue
	 * azurira brojace poslatih i prosledjenih kapsula.
	 */
	@Override
	public synchronized void capsuleAdded(TransmitCapsule capsule, String name) {
		// konkretno u out queue?
		if (name.equals(OutgoingQueue.class.getName())) {
			// Only capsules entering the outgoing queue are counted, and that queue is recognized
			// by its class name. Per-hop counters are created on first use for each next hop.
			CapsuleTrafficLoggerData traffic = capsuleTrafficLog.get(capsule.getOver());
			if (traffic == null) {
				traffic = new CapsuleTrafficLoggerData();
				capsuleTrafficLog.put(capsule.getOver(), traffic);
			}

			// capsula nosi aplikaciju?
			if (capsule.isAplication()) {
				// da li je kapsula nastala na ovom cvoru
				if (kernel.isMyInterfaceOrNull(capsule.getSrc())) {
					appCapsulesSentCount++;
					traffic.incrementAppCapsulesSentCount();
				} else {
					appCapsulesForwardCount++;
					traffic.incrementAppCapsulesForwardCount();
				}
			} // zahteva li aplikaciju?
			else if (capsule.isRequestForApplication()) {
				// da li je zahtev nastao na ovom cvoru
				if (kernel.isMyInterfaceOrNull(capsule.getSrc())) {
					appReqCapsulesSentCount++;
					traffic.incrementAppReqCapsulesSentCount();
				} else {
					appReqCapsulesForwardCount++;
					traffic.incrementAppReqCapsulesForwardCount();
				}
			} // ni aplikacija ni zahtev za aplikacijom => data capsula
			else {
				// da li je data kapsula nastala na ovom cvoru
				if (kernel.isMyInterfaceOrNull(capsule.getSrc())) {
					dataCapsulesSentCount++;
					traffic.incrementDataCapsulesSentCount();
				} else {
					dataCapsulesForwardCount++;
					traffic.incrementDataCapsulesForwardCount();
				}
			}
		}

		// kapsula se belezi u placement log za svaki queue
		this.logCapsule(capsule);
	}

	/**
	 * Pozvan nakon smestanja aplikacije u repository.
	 * 
	 * @param hash
	 */
	@Override
	public void codeStored(CodePkgIdent hash) {
		// A package stored from a local file may have no entry yet, so the repository is read
		// again, which creates the entry and marks it stored.
		rereadLocalApps();
	}

	/**
	 * Pozvan nakon upisa aplikacije iz kapsule u repository.
	 * 
	 * @param capsule
	 */
	@Override
	public void codeStored(TransmitCapsule capsule) {
		// The capsule was logged when it entered the incoming queue, so its entry exists.
		appPlacementLog.get(capsule.getHash()).setStoredLocaly(true);
	}

	// GETTERs
	public Map<CodePkgIdent, AppPlacementInfo> getAppPlacementLog() {
		return appPlacementLog;
	}

	public AppPlacementInfo getAppPlacementInfo(CodePkgIdent i) {
		return appPlacementLog.get(i);
	}

}
