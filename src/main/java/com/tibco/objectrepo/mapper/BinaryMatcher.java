/*
 * Accepts an assoc as binary content when the inherited pattern match succeeds and its entries fit
 * what BinaryMapper writes: no entries, only the byte array, or the byte array plus "objectType";
 * a remote assoc needs only the pattern match.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.tool.RemoteAssoc;

public class BinaryMatcher extends StringPatternMatcher implements ObjectMatcher {
	public BinaryMatcher() {
		super();
	}

	public boolean matches(Assoc assoc) {
		if (assoc instanceof RemoteAssoc) {
			return super.matches(assoc);
		}
		// Any entry count other than 0, 1 or 2 fails.
		int count = assoc.getCount();
		boolean matched=false;
		if(count==1 && super.matches(assoc)){ //tibcr match
			if(assoc.containsKey(BinaryMapper.ASSOC_KEY_BINARY_DATA)
				&& assoc.get(BinaryMapper.ASSOC_KEY_BINARY_DATA) instanceof byte[]){
				matched= true;
			}
		}else if(count==0 && super.matches(assoc)){ //tibcr match
				matched= true;
		}else if(count==2 && super.matches(assoc)){       //tibcr & binary type match
			if(assoc.containsKey("objectType")
					&& assoc.containsKey(BinaryMapper.ASSOC_KEY_BINARY_DATA)
					&& assoc.get(BinaryMapper.ASSOC_KEY_BINARY_DATA) instanceof byte[]){
				matched= true;
			}
		}
		return matched;
	}
}
