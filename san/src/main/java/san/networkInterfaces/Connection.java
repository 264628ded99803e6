/*
 * Gives the local port that ConnectionSolver sends in find-neighbours replies.
 */
package san.networkInterfaces;

public interface Connection {
	public int getLocalPort();
}
