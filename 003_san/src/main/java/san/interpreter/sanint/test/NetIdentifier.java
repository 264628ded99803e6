package san.interpreter.sanint.test;

import java.io.Serializable;

/**
 * Identifier of a place in the network (source, destination, server).
 * 
 * Classes that extend this class hold remote representations of network
 * identifiers.
 */
public class NetIdentifier implements Serializable {

}
