/*
 * Permission hooks that take the acting user's global name and an association key. Every method
 * here returns true, so this base class allows every create, delete, edit, empty, expand, export,
 * import, load, save and show check. To restrict operations, subclass it, override the chosen
 * methods and install it with the editor's setFilter. The editor starts with one shared default
 * instance of this class, so restrictions apply only to editors given a subclass.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.AssocKey;

public class GenericEditorFilter {

    public boolean canCreateAssoc(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canCreateByteArray(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canCreateDirectory(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canCreateGlobalName(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canCreateObject(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canCreateString(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canDelete(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canEdit(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canEmpty(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canExpand(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canExport(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canImport(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canLoad(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canSave(GlobalName actor, AssocKey key) {
        return true;
    }

    public boolean canShow(GlobalName actor, AssocKey key) {
        return true;
    }
}
