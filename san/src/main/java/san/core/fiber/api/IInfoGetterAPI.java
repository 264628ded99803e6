/*
 * Exposes a single accessor that returns the IInfoAPI statistics view.
 */
package san.core.fiber.api;

public interface IInfoGetterAPI {

    public IInfoAPI getInfo ();
}
