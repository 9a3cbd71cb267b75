package com.tibco.sdk.metadata;

import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.MException;
import com.tibco.sdk.internal.KeyComparator;

/* package */ class DefaultOperationParameterDescription extends MetaBase implements MOperationParameterDescription,KeyComparator.Keyed {
	/**
	 * Indexed by the direction value, so toString only accepts directions 0 to 2; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] DIRECTION_NAMES = {"in","out","inout"};

	String parameterName;
	MOperationDescription declaringOperation;
	MClassDescription parameterClassDescription;
	// Cached in metadata, but strings in repository
	Object defaultValue = null;
	String defaultValueText;
	String parameterClassName;
	int direction;
	
	/* MOperationParameterDescription public methods */
	
	/* package */ DefaultOperationParameterDescription(String parameterName,MOperationDescription declaringOperation,MClassDescription parameterClassDescription,Object defaultValue,int direction) {
		super();
		this.parameterName = parameterName;
		this.declaringOperation = declaringOperation;
		this.parameterClassDescription = parameterClassDescription;
		this.direction = direction;
		this.defaultValue = defaultValue;
	}

	/* package */ DefaultOperationParameterDescription(String parameterName,MOperationDescription declaringOperation,String parameterClassName,String defaultValueText,int direction) {
		super();
		this.parameterName = parameterName;
		this.declaringOperation = declaringOperation;
		this.parameterClassName = parameterClassName;
		this.direction = direction;
		this.defaultValueText = defaultValueText;
	}

	/** API if not documented in (@see) is documented in (@see) MOperationParameterDescription
	 */
	public String getKey() {
		return getParameterName();
	}
	
	/** API if not documented in (@see) is documented in (@see) MOperationParameterDescription
	 */
	public String getParameterName() {
		return parameterName;
	}
	
	/** API if not documented in (@see) is documented in (@see) MOperationParameterDescription
	 */
	public MOperationDescription getDeclaringOperationDescription() {
		return declaringOperation;
	}

	/** API if not documented in (@see) is documented in (@see) MOperationParameterDescription
	 */
	public MClassDescription getParameterClassDescription() {
		// Resolved on first call and cached; if the registry has no such class it stays null and
		// the lookup is repeated on every later call.
		if (parameterClassDescription == null) {		
			parameterClassDescription = 
				declaringOperation.
					getDeclaringClassDescription().
						getClassRegistry().
							getClassDescription(parameterClassName);;
		}
		return parameterClassDescription;
	}
	
	/** Get the default value, if any, for this parameter.
	 * @return the default for the parameter if specified, null if no 
	 * default is defined.
	 */
	public Object getDefaultValue() {
		// the default may only be held as text; the value is built from it on demand
		if (defaultValue == null) {
			// The value built from the text is not cached, so each call constructs a new object.
			if (defaultValueText == null) 
				return null;
			else {
				MClassDescription klazz = getParameterClassDescription();
				DataType dt = klazz.getDataType();
				try {
					return dt.construct(defaultValueText);
				} catch (MException mex) {
					return null;  // hmm.  Shouldn't happen.
				}
			}
		} else
			return defaultValue;
	}
	
	/** Get the direction of the parameter description.
	 */
	public int getDirection() {
		return direction;
	}

	/** API if not documented in (@see) is documented in (@see) MOperationParameterDescription
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name=");
		sb.append(this.getParameterName());
		sb.append(", class=");
		// Called only to force the lazy lookup into the field read below.
		this.getParameterClassDescription();
		if (parameterClassDescription == null)
			sb.append("null");
		else
			sb.append(this.parameterClassDescription.getShortName());
		sb.append(", default-value=");
		Object defaultValue = getDefaultValue();
		sb.append(defaultValue == null ? "null" : defaultValue.toString());
		sb.append(", direction=");		
		// Throws if direction is outside 0 to 2.
		sb.append(DIRECTION_NAMES[getDirection()]);
		return sb.toString();
	}

	// TODO - determine what state is OK and cache the return value.
	public synchronized boolean isOK() {
		// A parameter counts as valid only when its class can be resolved, which may trigger the
		// registry lookup.
		return (this.getParameterClassDescription() != null);
	}

	public synchronized boolean isOK(StringBuffer sb) {
		if (this.isOK()) {
			return true;
		}
		sb.append("\nError for MDefaultOperationParameterDescription: " + this.parameterName);
		if (this.parameterClassDescription == null) {
			sb.append("\nOperation Parameter Class is null, its string value is" + this.parameterClassName);
		}
		return false;
	}

}
