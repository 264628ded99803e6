package san.RendezVous;

/*
 * Interface pro rendevouz server.
 */
public interface IRendezvousServer {
	/**
	 * Handles one call of the named entry and returns its result.
	 */
	Object entry(String name, Object param);
}
