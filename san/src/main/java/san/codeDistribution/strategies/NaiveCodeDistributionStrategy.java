package san.codeDistribution.strategies;

import java.util.Set;

import org.apache.log4j.Logger;

import san.applicationRepository.IRepository;
import san.codeDistribution.CapsuleTrafficLogger;
import san.core.Kernel;
import san.data.CodePkgData;
import san.data.TransmitCapsule;
import san.ident.NetIdentifier;
import san.routing.IRouting;

/*
 * V této strategii se žádost o aplikaci posílá na zdroj původních dat
 * a kapsule s kódem se vrací žadateli.
 */
public class NaiveCodeDistributionStrategy extends CodeDistributionStrategy {
	private static final transient Logger log = Logger.getLogger(NaiveCodeDistributionStrategy.class);

	public NaiveCodeDistributionStrategy(IRepository repository, IRouting router, Kernel kernel, CapsuleTrafficLogger capsuleTrafficLogger) {
		super(repository, router, kernel, capsuleTrafficLogger);
	}

	@Override
	NetIdentifier getBestAppLocation(TransmitCapsule capsuleDataArrivedIn) {
		// The request goes straight to the node where the data started, however many hops away.
		return capsuleDataArrivedIn.getSrc(); // odkud (od koho /z jakého ID/) přišla puvodni data
	}
	
	@Override
	public void sendRequestForApp(TransmitCapsule originalCapsule) {
		if(log.isTraceEnabled())
			log.trace("sendRequestForApp(" + originalCapsule + ")");
		
		assert(!originalCapsule.isAplication());
		TransmitCapsule requestCapsule = new TransmitCapsule();
		requestCapsule.setSrc(null);
		requestCapsule.setPrev(null);
		requestCapsule.setDest(getBestAppLocation(originalCapsule));
		requestCapsule.setOver(null);
		requestCapsule.setIsRequestForAplication(true);
		requestCapsule.setHash(originalCapsule.getHash());
		kernel.sendCapsule(requestCapsule);
	}

	@Override
	public boolean shouldCapsuleBeStoredInQueue(TransmitCapsule capsule) {
		// Application capsules are left out of the execute clause. So passing code is stored only
		// when addressed to this node, and otherwise just forwarded.
		if(	(!capsule.isRequestForApplication() && !capsule.isAplication() && capsule.isDestinationExecute()) ||
			 router.isThisNode(capsule.getDest())) {
			
			// žádost o aplikaci se do fronty neukládá
			if(capsule.isRequestForApplication()) return false;
			return true;
		}
		
		return false;
	}
	
	@Override
	public void dealWithCapsuleAfterQueue(TransmitCapsule capsule) {
		if(log.isTraceEnabled())
			log.trace("dealWithCapsuleAfterQueue(" + capsule + ")");
		
		// uloží do fronty, nebo něco provede? (nic netransmituje)
		if(shouldCapsuleBeStoredInQueue(capsule))
			return;
		
		// KAPSULI URČENOU PRO NÁS NEUKLÁDÁME DO FRONTY, VYŘEŠÍME PŘÍPADNOU ŽÁDOST NEBO JI POSUNEME DÁL
		if(capsule.isRequestForApplication() && router.isThisNode(capsule.getDest())) {
			sendApplicationFor(capsule);
		} else {
			// ostatní kapsule pošleme dál
			capsule.setOver(null);
			capsule.setPrev(null);
			kernel.sendCapsule(capsule);
			if(log.isDebugEnabled())
				log.debug("preposilam kapsuli dal");
		}
	}

	@Override
	void sendApplicationFor(TransmitCapsule originalCapsule) {
		if(log.isTraceEnabled())
			log.trace("sendApplicationFor(" + originalCapsule + ")");
		
		CodePkgData cpd = repository.getCodePkgData(originalCapsule.getHash());
		
		if(cpd != null) {
			TransmitCapsule applicationCapsule = new TransmitCapsule();
			applicationCapsule.setSrc(originalCapsule.getDest());
			applicationCapsule.setPrev(null);
			applicationCapsule.setDest(originalCapsule.getSrc());
			// Unlike the neighbour strategy, the first hop toward the requester is set explicitly.
			applicationCapsule.setOver(router.getDirectionTo(originalCapsule.getSrc()));
			applicationCapsule.setAplication(true);
			applicationCapsule.setHash(originalCapsule.getHash());
			applicationCapsule.setData(cpd);
			
			kernel.sendCapsule(applicationCapsule);
		} else {
			// aplikaci nemáme, žádost přesměrujeme na nod, odkud přišla data
			log.debug("App not found on this node");
			
			// z příchozí strany
			// od pokud skutečně pochází (všeobecně) jeho data
			Set<NetIdentifier> ni = capsuleTrafficLogger.getAppPlacementInfo(originalCapsule.getHash()).getNodesDataCameFrom();
			for(NetIdentifier n: ni) {
				// The forwarded request keeps the requester as src, so the code goes back to the
				// requester and not through this node. Only the first node in set order that is
				// not the requester is asked.
				if(n.compareTo(originalCapsule.getSrc()) != 0) { // ne zpět žadateli
					TransmitCapsule applicationCapsule = new TransmitCapsule();
					applicationCapsule.setSrc(originalCapsule.getSrc());
					applicationCapsule.setPrev(null);
					applicationCapsule.setDest(n);
					applicationCapsule.setOver(null);
					applicationCapsule.setAplication(false);
					applicationCapsule.setIsRequestForAplication(true);
					applicationCapsule.setHash(originalCapsule.getHash());
					kernel.sendCapsule(applicationCapsule);
					
					// posíláme jen jednu žádost
					return;
				}
			}
			
			// Reached when the set is empty or holds only the requester. The requester then gets
			// no reply.
			log.error("No useful information about app " + originalCapsule.getHash() + " on this node");
		}
	}
}
