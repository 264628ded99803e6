package san.routing;

import san.ident.NetIdentifier;

public interface IRouting {

	/**
	 * Method check that given identifier belongs to a local interface of this node.
	 *  
	 * @param ident checked identifier
	 * @return True, if identifier is at this node
	 */
	boolean isThisNode(NetIdentifier ident);
	
	/**
	 * 
	 * This method find NETiD gateway for given destination using routing table.<br>
	 * If is not found static route gateway, using default gateway.
	 *  
	 * @param destination to resolve gateway
	 * @return NETiD of resolved gateway
	 */
	NetIdentifier getDirectionTo(NetIdentifier destination);
	NetIdentifier getLocalNetIdentInDirection(NetIdentifier destination);
}
