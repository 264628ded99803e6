/*
 * Base class for code-distribution strategies. Each subclass receives the repository, router,
 * kernel and traffic logger through this constructor. It then decides how capsules carrying data,
 * applications or requests for applications are queued, forwarded or answered.
 */
package san.codeDistribution.strategies;

import org.apache.log4j.Logger;

import san.applicationRepository.IRepository;
import san.codeDistribution.CapsuleTrafficLogger;
import san.core.Kernel;
import san.data.TransmitCapsule;
import san.ident.NetIdentifier;
import san.routing.IRouting;

public abstract class CodeDistributionStrategy {
	final static transient Logger log = Logger.getLogger(CodeDistributionStrategy.class);
	
	final IRepository repository;
	final IRouting router;
	final Kernel kernel;
	final CapsuleTrafficLogger capsuleTrafficLogger;

	public CodeDistributionStrategy(IRepository repository, IRouting router,
			Kernel kernel, CapsuleTrafficLogger capsuleTrafficLogger) {
		this.repository = repository;
		this.router = router;
		this.kernel = kernel;
		this.capsuleTrafficLogger = capsuleTrafficLogger;
	}
	
	/**
	 * Package-private hooks for subclasses: getBestAppLocation picks where a request for an
	 * application is sent, and sendApplicationFor answers such a request or passes it on.
	 */
	abstract NetIdentifier getBestAppLocation(TransmitCapsule capsuleDataArrivedIn);
	abstract void sendApplicationFor(TransmitCapsule originalCapsule);
	public abstract void sendRequestForApp(TransmitCapsule originalCapsule);
	public abstract boolean shouldCapsuleBeStoredInQueue(TransmitCapsule originalCapsule);
	public abstract void dealWithCapsuleAfterQueue(TransmitCapsule originalCapsule);
}
