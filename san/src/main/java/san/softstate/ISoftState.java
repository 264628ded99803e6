/*
 * Contract for keeping objects for a given time under a Guid, optionally grouped by CodePkgIdent.
 */
package san.softstate;

import san.ident.CodePkgIdent;
import san.ident.Guid;

public interface ISoftState {
    Guid add(Object o, int time);
    void add(Guid guid, Object o, int time);
    void add(CodePkgIdent codeIdent, Guid guid, Object o, int time);
    
    Object get(Guid guid);
    Object get(CodePkgIdent codeIdent, Guid guid);
}
