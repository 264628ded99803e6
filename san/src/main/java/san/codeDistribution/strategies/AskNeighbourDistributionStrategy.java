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
 *  V této strategii kód nikam nesíříme, pouze se ptáme pro aplikace a posíláme ji kapsule dál, pokud určení nejsme my.
 *  Pokud nás někdo žádá o aplikaci a my ji nemáme, naleznem v tabulce odkud přišla data a pošleme žádost tam.
 */
public class AskNeighbourDistributionStrategy extends CodeDistributionStrategy {
	private static final transient Logger log = Logger.getLogger(AskNeighbourDistributionStrategy.class);

	public AskNeighbourDistributionStrategy(IRepository repository, IRouting router, Kernel kernel, CapsuleTrafficLogger capsuleTrafficLogger) {
		super(repository, router, kernel, capsuleTrafficLogger);
	}
	
	@Override
	public void sendRequestForApp(TransmitCapsule originalCapsule) {
		if(log.isTraceEnabled())
			log.trace("sendRequestForApp(" + originalCapsule + ")");
		
		assert(!originalCapsule.isAplication());
		TransmitCapsule requestCapsule = new TransmitCapsule();
		requestCapsule.setSrc(null);
		requestCapsule.setPrev(null);
		// The request goes to getPrev, the neighbour that handed us the data, not to the data's
		// source. So it travels back one hop at a time.
		requestCapsule.setDest(getBestAppLocation(originalCapsule));
		requestCapsule.setOver(null);
		requestCapsule.setIsRequestForAplication(true);
		requestCapsule.setHash(originalCapsule.getHash());
		kernel.sendCapsule(requestCapsule);
	}
	
	@Override
	public boolean shouldCapsuleBeStoredInQueue(TransmitCapsule originalCapsule) {
		// Unlike the naive strategy, application capsules marked destinationExecute count too. So
		// passing code is stored here as well as carried on. A request is never stored, even when
		// addressed to this node.
		if(	(!originalCapsule.isRequestForApplication() && originalCapsule.isDestinationExecute()) ||
			 router.isThisNode(originalCapsule.getDest())) {
			
			// žádost o aplikaci se do fronty neukládá
			if(originalCapsule.isRequestForApplication()) return false;
			return true;
		}
		
		return false;
	}
	
	@Override
	public void dealWithCapsuleAfterQueue(TransmitCapsule originalCapsule) {
		if(log.isTraceEnabled())
			log.trace("dealWithCapsuleAfterQueue(" + originalCapsule + ")");
		
		// uloží do fronty, nebo něco provede? (nic netransmituje)
		if(shouldCapsuleBeStoredInQueue(originalCapsule)) {
			// aplikace určená jinému nodu se přeposílá dál
			if(originalCapsule.isAplication() && !router.isThisNode(originalCapsule.getDest())) {
				originalCapsule.setOver(null);
				originalCapsule.setPrev(null);
				kernel.sendCapsule(originalCapsule);
				if(log.isDebugEnabled())
					log.debug("preposilam aplikaci dal");
			}
			
			return;
		}
		
		// KAPSULI URČENOU PRO NÁS NEUKLÁDÁME DO FRONTY, VYŘEŠÍME PŘÍPADNOU ŽÁDOST NEBO JI POSUNEME DÁL
		if(originalCapsule.isRequestForApplication() && router.isThisNode(originalCapsule.getDest())) {
			sendApplicationFor(originalCapsule);
		} else if(!router.isThisNode(originalCapsule.getDest())) {
			// kapsule není pro nás, pošleme ji dál
			originalCapsule.setOver(null);
			originalCapsule.setPrev(null);
			kernel.sendCapsule(originalCapsule);
			if(log.isDebugEnabled())
				log.debug("preposilam kapsuli dal");
		}
	}

	@Override
	NetIdentifier getBestAppLocation(TransmitCapsule capsuleDataArrivedIn) {
		return capsuleDataArrivedIn.getPrev(); // odkud (od koho /z jakého ID/) přišla
	}

	@Override
	void sendApplicationFor(TransmitCapsule originalCapsule) {
		if(log.isTraceEnabled())
			log.trace("sendApplicationFor(" + originalCapsule + ")");
		
		CodePkgData cpd = repository.getCodePkgData(originalCapsule.getHash());
		
		if(cpd != null) {
			TransmitCapsule applicationCapsule = new TransmitCapsule();
			// The reply comes from this node (the request's dest) and goes to the requester's src.
			// Over stays null, unlike the naive strategy.
			applicationCapsule.setSrc(originalCapsule.getDest());
			applicationCapsule.setPrev(null);
			applicationCapsule.setDest(originalCapsule.getSrc());
			applicationCapsule.setOver(null);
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
				// The forwarded request keeps the requester as src, so whoever has the code
				// answers the requester directly. Only the first node in set order that is not the
				// requester gets it.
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
