package san.interpreter.sanint.fiber.call;

import san.RendezVous.EntryCallParams;
import san.interpreter.sanint.classLoading.Reference;

/**
 * RendezVous JLR special call. In contrast to method overrides, those calls are executed in body of interrupt of the fiber.<br>
 * <br>
 */
public class RendezVousCall extends ISpecialCall {

	/** Name of the entry being processed */
	private final String entryName;
	/** Parameter of the entry */
	private final Object entryParameter;
	/** Reference associated with the entry */
	private final Reference reference;
	private final EntryCallParams entryCall;

	/**
	 * Type is always RENDEZ_VOUS. Entry name, parameter and reference are stored as given, with no
	 * null checks; the parameter may be any object.
	 */
	public RendezVousCall(final String entryName_, final Object entryParameter_, final Reference reference_, final EntryCallParams entryCall_){
		super(Type.RENDEZ_VOUS);
		entryName = entryName_;
		entryParameter = entryParameter_;
		reference = reference_;
		entryCall = entryCall_;
	}

	/**
	 * Returns name of entry
	 * @return entry name
	 */
	public String getEntryName() {
		return entryName;
	}

	/**
	 * Returns parameter of the entry
	 * @return parameter
	 */
	public Object getEntryParameter() {
		return entryParameter;
	}

	/**
	 * Returns reference associated with the entry
	 * @return reference
	 */
	public Reference getReference() {
		return reference;
	}

	/**
	 * The call that the entry serves; it takes the entry's result.
	 */
	public EntryCallParams getEntryCall() {
		return entryCall;
	}

}
