package com.tibco.sdk.AETypedData;

import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.metadata.MConstructionException;

import java.math.BigDecimal;
import java.util.StringTokenizer;

/**
 * This class represents a fixed decimal data type.
 */
public class FixedType extends DataType {

	/**
	 * -1 means unbounded; the name then omits this part.
	 */
	private int	digits;
	private int	scale;

	/**
	 * create an instance of DataType.
	 * 
	 * @param digits
	 *            number of digits to left of the decimal point.
	 * @param scale
	 *            number of digits to to right of the decimal point.
	 */
	public FixedType(int digits, int scale) {
		super("fixed", BigDecimal.class); //$NON-NLS-1$

		// With digits of -1 a given scale is still appended, so FixedType(-1, 2) is named
		// "fixed.2", which the string constructor reads as digits 2, scale 0.
		if (digits != -1) {
			m_name = m_name + "." + (new Integer(digits)).toString(); //$NON-NLS-1$
		}
		if (scale != -1) {
			m_name = m_name + "." + (new Integer(scale)).toString(); //$NON-NLS-1$
		}

		this.digits = digits;
		this.scale = scale;
	}

	/**
	 * Creates an instance of the fixed data type from the metadata pack representation.
	 * 
	 * @param type
	 *            the data type's metadata pack name.
	 */
	public FixedType(String type) throws DataTypeException {
		super(type, BigDecimal.class);

		try {
			int start = type.indexOf("."); //$NON-NLS-1$
			// With one dot, start and decimal coincide: "fixed.10" gives digits 10, scale 0;
			// "fixed.10.2" gives digits 10, scale 2. A bare "fixed" has start -1, so substring(0,
			// 5) yields "fixed" and parseInt fails.
			int decimal = type.lastIndexOf("."); //$NON-NLS-1$
			int length = type.length();
			int scale = 0;

			if (decimal == start) {
				decimal = length;
			}

			digits = Integer.parseInt(type.substring(start + 1, decimal));

			if (decimal == length) {
				this.scale = 0;
			}
			else {
				this.scale = Integer.parseInt(type.substring(decimal + 1, length));
			}
		}
		catch (Exception e) {
			throw new DataTypeException("AESDKJ-0414", type); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the number of digits to the left of the decimal point.
	 * 
	 * @return the number of digits to the left of the decimal point.
	 */
	public int getLength() {
		return digits;
	}

	/**
	 * Returns the number of digits to the right of the decimal point.
	 * 
	 * @return the number of digits to the right of the decimal point.
	 */
	public int getPrecision() {
		return scale;
	}

	/**
	 * Tests to see if a specified value can be assigned to the data type.
	 * <p>
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return true if the specified value can be assigned to the data type, false otherwise.
	 */
	public boolean isAssignable(Object value) {
		// Only BigDecimal values qualify; other numbers return false, null included.
		if (value instanceof BigDecimal) {
			String value_string = ((BigDecimal) value).toString().trim();

			// if a decimal item ends with zero cut it off
			if (value_string.indexOf('.') >= 0 && value_string.endsWith("0")) { //$NON-NLS-1$
				value_string = value_string.substring(0, value_string.length() - 1);
			}

			// if the item starts with decimal add zero before
			if (value_string.startsWith(".")) { //$NON-NLS-1$
				value_string = "0" + value_string; //$NON-NLS-1$
			}

			int floating_point = value_string.indexOf('.');
			boolean is_floating = floating_point >= 0;
			// The length counts all characters but the point and any minus sign: "-1.5"
			// counts 2.
			int data_value_length = value_string.length() - (is_floating ? 1 : 0) - (value_string.startsWith("-") ? 1 : 0); //$NON-NLS-1$
			// For "12.50", point at 2, length 5, so the scale is 5 - 2 - 1 = 2.
			int data_value_scale = is_floating ? value_string.length() - floating_point - 1 : 0;

			if (((digits != -1) && (data_value_length > digits))) {

				throw new MRuntimeException("AESDKJ-0441", Integer.toString(data_value_length), Integer.toString(digits)); //$NON-NLS-1$
			}

			if (((scale != -1) && (data_value_scale > scale))) {

				throw new MRuntimeException("AESDKJ-0440", Integer.toString(data_value_scale), Integer.toString(scale)); //$NON-NLS-1$
			}

			return true;
		}

		return false;
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to zero.
	 * 
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the value cannot be constructed.
	 */
	public Object construct() throws MConstructionException {
		return new BigDecimal(0.0);
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to the value represented by the string, with the scale of the data type.
	 * 
	 * @param value
	 *            the initial value. This value must be assignable to the data type.
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the value cannot be constructed or exceeds the digits or scale of the data type.
	 */
	public Object construct(String value) throws MConstructionException {
		// a value that starts with a decimal point gets a leading '0' so that BigDecimal accepts it
		try {
			if (value.startsWith(".")) { //$NON-NLS-1$
				value = "0" + value; //$NON-NLS-1$
			}

			String block = getName();
			StringTokenizer t = new StringTokenizer(block, "."); //$NON-NLS-1$

			t.nextToken();
			// The bounds come from the fields, since the name omits an unbounded part. A null
			// value throws at startsWith, reported as MConstructionException.
			int digits = this.digits;
			int scale = this.scale;

			int floating_point = value.indexOf('.');
			boolean is_floating = floating_point >= 0;
			int data_value_length = value.length() - (is_floating ? 1 : 0) - (value.startsWith("-") ? 1 : 0); //$NON-NLS-1$
			int data_value_scale = is_floating ? value.length() - floating_point - 1 : 0;

			if (((digits != -1) && (data_value_length > digits))) {

				// Limit violations thrown here are caught below and reported as
				// MConstructionException.
				throw new MRuntimeException("AESDKJ-0441", Integer.toString(data_value_length), Integer.toString(digits)); //$NON-NLS-1$
			}

			if (((scale != -1) && (data_value_scale > scale))) {

				throw new MRuntimeException("AESDKJ-0440", Integer.toString(data_value_scale), Integer.toString(scale)); //$NON-NLS-1$
			}

			BigDecimal bd = new BigDecimal(value);
			// Pads to the declared scale: "1.5" with scale 2 becomes 1.50. The check above ensures
			// no digits are dropped.
			return scale == -1 ? bd : bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}
		catch (Exception e) {
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}

	}

	/**
	 * The category for the fixed data type.
	 */
	public final int getCategory() {
		return 8;
	}
}
