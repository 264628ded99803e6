package san.core;

import san.data.TransmitCapsule;
import san.ident.CodePkgIdent;

/**
 * Interface, that will be informed after added new application or capsule.
 */
public interface CodeStoredListener {

    /**
     * After adding application to repository.
     *
     * @param code  new stored code's identificator
     */
    void codeStored(CodePkgIdent code);

    /**
     * After storing code from capsule into repository.
     *
     * @param capsule  capsule
     */
    void codeStored(TransmitCapsule capsule);
}
