package san.application;

import san.core.ICapsuleAPI;

/**
 * Trida definujici rozhrani, jehoz implementaci po aplikacniho general kernelu
 * zabezpeci pristup k metode main kazde kapsuly.
 */

public interface ICapsule {
	/**
	 * Entry point of a capsule, given the API it runs with.
	 */
	public void main(ICapsuleAPI capsuleAPI);
}
