package san.application;

import san.core.IApplicationAPI;
import san.ident.Guid;

/**
 * Definice rozhrani teto tridy znemonzni pristup k metode main kazde kapsuly.
 */

public interface IApplication {

	/**
	 * Entry point of an application, given its arguments, API and id.
	 */
	public void main(String[] args, IApplicationAPI unit, Guid appId);
}
