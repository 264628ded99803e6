/*
 * Holds one registered entry: its id, its server's guid and its name; Rendezvous keys these
 * records by id.
 */
package san.RendezVous;

import san.ident.Guid;

public class EntrySet {
	private Integer id; 
	private Guid server;
	private String name;
	
	public EntrySet(Integer id, Guid server, String name) {
		super();
		this.id = id;
		this.server = server;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Guid getServer() {
		return server;
	}
}
