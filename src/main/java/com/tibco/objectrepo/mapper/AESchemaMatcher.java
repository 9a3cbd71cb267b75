package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.importexport.RepoMapping;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.RemoteAssoc;

/**
 * Matcher for AE metadata objects. It derives from StringPatternMatcher so the
 * patterns can be used directly, then performs its own checks to verify it's
 * really an AE metadata object.
 */
public class AESchemaMatcher extends StringPatternMatcher implements ObjectMatcher {

	protected static final String FAMILY = "family"; //$NON-NLS-1$
	protected static final String OBJECT_TYPE = "objectType"; //$NON-NLS-1$
	protected static final String ASSOC = "association"; //$NON-NLS-1$
	protected static final String CLAZZ = "class"; //$NON-NLS-1$
	protected static final String SCALAR = "scalar"; //$NON-NLS-1$
	protected static final String SEQ = "sequence"; //$NON-NLS-1$
	protected static final String UNION = "union"; //$NON-NLS-1$

	public boolean matches(Assoc assoc) {

		// First check to see if this the visualizable metadata folder
		if (assoc instanceof DirAssoc) {
			GlobalName gn = ((ObjAssoc) assoc).getName();
			if (GN_CLASS.isParentOf (gn, false)) {
				if ("_DOT_FOLDER_".equals(gn.nameAt(gn.depth() - 1))) { //$NON-NLS-1$
					return true;
				}
			}
		}

		boolean result;
		// Remote associations keep whatever the pattern match decided and skip the metadata check
		// below.
		if ((result = super.matches(assoc)) && !(assoc instanceof RemoteAssoc)) {
			// now check if it's the AE metadata that has no mapper info
			result = isAeMetaDataType(assoc);
		}
		return result;
	}

	protected static boolean isAeMetaDataType(Assoc assoc) {
		String objectType = (String) assoc.get(OBJECT_TYPE);
		// Any association holding binary data is never treated as AE metadata, whatever its object
		// type.
		boolean result = !assoc.containsKey("__Assoc_Key_Binary_Data__"); //$NON-NLS-1$
		if (result && objectType == null) {
			ObjAssoc objAssoc = (ObjAssoc) assoc;
			// Index 2 of the global name is taken as the metadata kind; the identity comparisons
			// below rely on it being an interned string.
			String type = objAssoc.getName().nameAt(2);
			if (type != SCALAR) {
				result = false;
				String[] elems = leastMatchingElemsFor(type);
				int count = assoc.getCount();
				String o;
				// The loop stops at the first child whose name appears in the required list; an
				// empty list from an unknown kind always leaves the result false.
				for (int i = 0; !result && i < count; i++) {
					o = assoc.getNth(i).getName().intern();
					// The search returns a non-negative index on a hit, so the lists stay sorted
					// if it is a binary search.
					result = RepoMapping.search(elems, o) >= 0;
				}
			}
			// A class with no children, or with only a family entry, still counts as AE metadata.
			if (!result && type == CLAZZ) {
				result = assoc.getCount() == 0 ||
					assoc.getCount() == 1 && assoc.containsKey(FAMILY);
			}
		}
		return result;
	}

	
	/**
	 * Kinds are compared by reference, so the argument must be an interned string.
	 */
	private static String[] leastMatchingElemsFor(final String cls) {
		if (cls == CLAZZ) {
			return LEAST_CLASS_MATCHING_ELEMS;
		} else if (cls == UNION) {
			return LEAST_UNION_MATCHING_ELEMS;
		} else if (cls == SEQ) {
			return LEAST_SEQ_MATCHING_ELEMS;
		} else if (cls == ASSOC) {
			return LEAST_ASSOC_MATCHING_ELEMS;
		}
		return new String[0];
	}

	// These values are elements that must be defined, if not then it's not an AE type.
	protected final static String[] LEAST_CLASS_MATCHING_ELEMS = new String[]{"attribute", "operation"}; //$NON-NLS-1$ //$NON-NLS-2$

	protected final static String[] LEAST_UNION_MATCHING_ELEMS = new String[]{"unionMember"}; //$NON-NLS-1$

	protected final static String[] LEAST_SEQ_MATCHING_ELEMS = new String[]{"elementType"}; //$NON-NLS-1$

	protected final static String[] LEAST_ASSOC_MATCHING_ELEMS = new String[]{"endpoint"};   //$NON-NLS-1$

	protected static final GlobalName GN_CLASS = InfraUriHelper.PREFIX_CLASS_GN;
	
}
