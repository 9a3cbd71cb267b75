/*
 * Turns scalar Java values into XML elements on an XmlWriter, and starts the MTree that a concrete
 * subclass fills when it marshals. writeAny picks a writer by the value's runtime class and raises
 * the shared typed flag while it runs, so each writer adds the short type name from
 * MPrimitiveClassDescription. Called directly, with typed false, the same writers emit plain
 * elements. Strings and characters pass through escapeXml, which maps markup characters to
 * entities and other control characters to tibco-char processing instructions. Structured values
 * are left to the subclass's abstract writers and to marshal.
 */
package com.tibco.sdk.marshalling;

import com.tibco.sdk.AETypedData.DataTypes;
import com.tibco.sdk.MException;
import com.tibco.sdk.MNestedException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.metadata.MInterval;
import com.tibco.sdk.metadata.MPrimitiveClassDescription;
import com.tibco.sdk.tools.BinaryEncoder;
import com.tibco.sdk.tools.DateTimeParser;
import com.tibco.tibrv.TibrvMsg;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public abstract class ScalarMarshaller 
        implements Marshaller, MarshalConstants
{
    protected static final String SCALAR_PATH = "/tibco/public/scalar/ae/";
    /**
     * Emptied each time newTree starts a tree.
     */
    protected Vector buffer = new Vector();
    /**
     * Set by the constructor, then replaced in newTree by the Rendezvous message string encoding.
     */
    protected String encoding = null;
    /**
     * True only while writeAny dispatches; every writer reads it to choose between a typed and a
     * plain element.
     */
    protected boolean typed = false;

    protected ScalarMarshaller(String i_encoding) {
        encoding = i_encoding;
    }

    /**
     * Resets the shared state and returns an empty tree with representation type 2, version 50 and
     * format 10, whichever version is passed. The encoding starts at 1 and becomes 2 only when the
     * current string encoding is UTF-8, compared without case, so a null or any other encoding
     * keeps 1.
     */
    protected MTree newTree(int i_version) {
        encoding = TibrvMsg.getStringEncoding();
        buffer.removeAllElements();
        MTree tree = new MTree(null, i_version);

        if (i_version == 3)
        {
            tree.setRepresentationType((short) 2);
            tree.setRepresentationVersion((short) 50);
        }
        else
        {
            tree.setRepresentationType((short) 2);
            tree.setRepresentationVersion((short) 50);
        }

        tree.setRepresentationFormat((short) 10);

        //-- set encoding:
        
        tree.setRepresentationEncoding((short) 1);
        
        if (null != encoding &&
                 encoding.equalsIgnoreCase("UTF-8")) {
            tree.setRepresentationEncoding((short) 2);   // UTF8
        }
       
        return tree;
    }

    /**
     * Dispatch is by runtime class, and the order matters: Long, Integer and Short are tested
     * before the general Number branch, and BigDecimal before the floating branch. So an Integer
     * goes to writeTime as i4, while a Float falls through to writeInterval as r4. A value of no
     * listed class, including null, is written untyped by writeElement.
     */
    public void writeAny(Object i_out, Object i_object, String i_fQName,
            int i_typ, String typeName)
            throws MException {
        typed = true;
        Object value = i_object;
        if (value instanceof byte[]) {
            writeSequenceOf(i_out, i_object, i_fQName, null);
        } else if (value instanceof String || value instanceof Character) {
            writeBinary(i_out, i_object, i_fQName);
        } else if (value instanceof Boolean)
        {
            // Booleans are written as 0 or 1 by writeDate.
            writeDate(i_out, i_object, i_fQName);
        } else if (value instanceof Date)
        {
            // Every Date goes to writeOther, which writes it as a date-time string.
            writeOther(i_out, i_object, i_fQName);
        } else if (value instanceof Long ||
                value instanceof Integer ||
                value instanceof Short) {

            writeTime(i_out, i_object, i_fQName);
        } else if (value instanceof Byte) {
            writeByteArray(i_out, i_object, i_fQName);
        } else if (value instanceof Number) {
            //fixed type is coming as Number
            if (value instanceof BigDecimal) {
                // typeName supplies the scale for the fixed value; see writeTypedNamed.
                writeTypedNamed(i_out, i_object, i_fQName, typeName);
            } else {
                writeInterval(i_out, i_object, i_fQName);
            }

        } else if (value instanceof MInterval) {
            writeTree(i_out, i_object, i_fQName);
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, value);
        }
        // Reset so that direct calls to the writers produce untyped elements.
        typed = false;
    }

    /**
     * Writes the bytes as BinaryEncoder's encoding, turned into a String with the platform default
     * charset; the typed form carries the binary short name.
     */
    public void writeSequenceOf(Object i_out, Object i_object, String i_fQName, String i_atrName)
            throws MException {

        String InstacneFullName  = DataTypes.binary_type.getName();
        if (null != i_atrName && i_atrName.length()>0)
            InstacneFullName=i_atrName;

        byte[] value = (byte[]) i_object;

        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, new String(BinaryEncoder.encode(value)),
                    MPrimitiveClassDescription.m_binary.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, new String(BinaryEncoder.encode(value)));
        }
    }

    /**
     * Writes the escaped toString of any object as a char string, and a null object writes
     * nothing. Any exception, including one from the element writer, is wrapped as AESDKJ-0464
     * with char.N.
     */
    public void writeArrayOf(Object i_out, Object i_object, String i_fQName, String i_atrName)
            throws MException {

        Object value = null;

        if ((value = i_object) == null) {
            return;
        }
        try {
            byte[] valueStr = ((String) escapeXml(value.toString())).getBytes("UTF8");
            if (valueStr != null) {
                if (typed) {
                    ((XmlWriter) i_out).writeTypedElement(i_fQName, new String(valueStr, "UTF8"), "charString");
                } else {
                    ((XmlWriter) i_out).writeElement(i_fQName, new String(valueStr, "UTF8"));
                }
            }
        } catch (UnsupportedEncodingException unsupEEx) {
            throw new MNestedException("AESDKJ-0464", unsupEEx, "char.N");
        }
        catch(Exception e)
        {
            throw new MNestedException("AESDKJ-0464", e, "char.N");
        }
    }

    public void writeDate(Object i_out, Object i_object, String i_fQName)
            throws MException {
        int x = 0;
        // Unboxing throws NullPointerException for a null Boolean; true gives 1 and false gives 0.
        if ((Boolean) i_object) {
            x = 1;
        }

        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, x,
                    MPrimitiveClassDescription.m_boolean.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, x);
        }
    }

    /**
     * Formats the Date with DateTimeParser.toDateString and labels it with the date type when
     * typed.
     */
    public void writeByte(Object i_out, Object i_object, String i_fQName)
            throws MException {
        Date date = (Date) i_object;
        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, DateTimeParser.toDateString(date),
                    MPrimitiveClassDescription.m_date.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, DateTimeParser.toDateString(date));
        }
    }

    /**
     * Formats the Date with DateTimeParser.toDateTimeString and labels it dateTime when typed.
     */
    public void writeOther(Object i_out, Object i_object, String i_fQName)
            throws MException {

        Date date = (Date) i_object;
        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, DateTimeParser.toDateTimeString(date),
                    MPrimitiveClassDescription.m_dateTime.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, DateTimeParser.toDateTimeString(date));
        }
    }

    /**
     * The scale is the text after the last dot of the fixed type name. When no name is given, or
     * the name is the any type, the name is derived from the value itself, so the value keeps its
     * own scale. A name with no dot is parsed whole, so 3 means scale 3.
     */
    public void writeTypedNamed(Object i_out, Object i_object, String i_fQName, String fixedTypeName)
            throws MException {

        String scaletype = fixedTypeName;
        try {

            BigDecimal bigDecimal = (BigDecimal) i_object;
            if (null == scaletype || scaletype.equals(DataTypes.any_type.getName())) {
                scaletype = fixedTypeName(bigDecimal);

            }

            //set scale as per the typedvalue
            int scaleValue = Integer.parseInt(scaletype.substring(scaletype.lastIndexOf('.') + 1));
            // Example: name fixed.10.2 and value 3.14159 give scale 2 and 3.14; 1.235 at scale 2
            // becomes 1.23, because an exact half rounds down. toPlainString then avoids exponent
            // notation, so 100 at scale 2 prints 100.00.
            bigDecimal = bigDecimal.setScale(scaleValue, BigDecimal.ROUND_HALF_DOWN);


            if (typed) {
                ((XmlWriter) i_out).writeTypedElement(i_fQName, bigDecimal.toPlainString(), "fixed");
            } else {
                ((XmlWriter) i_out).writeElement(i_fQName, bigDecimal.toPlainString());
            }

        } catch (Exception e) {
            // Any failure is wrapped as AESDKJ-0464 with the element name and the given type name:
            // a last part that is not an integer, a value that is not a BigDecimal, or a writer
            // error.
            throw new MNestedException("AESDKJ-0464", e, i_fQName + '(' +fixedTypeName+')');
        }
    }

    /**
     * The label starts as i4 and is narrowed by the boxed class: Long gives i8, Short gives i2,
     * and anything else, such as Integer, keeps i4.
     */
    public void writeTime(Object i_out, Object i_object, String i_fQName)
            throws MException {
        Number number = (Number) i_object;
        String m_aType = MPrimitiveClassDescription.m_i4.getShortName();
        if (i_object instanceof Long) {
            m_aType = MPrimitiveClassDescription.m_i8.getShortName();
        }

        if (i_object instanceof Short) {
            m_aType = MPrimitiveClassDescription.m_i2.getShortName();
        }
        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, number,m_aType);
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, number);
        }
    }

    /**
     * Writes the number with the i1 label when typed; writeAny sends Byte values here.
     */
    public void writeByteArray(Object i_out, Object i_object, String i_fQName)
            throws MException {

        Number number = (Number) i_object;

        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, number,
                    MPrimitiveClassDescription.m_i1.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, number);
        }
    }

    public void writeTree(Object i_out, Object i_object, String i_fQName)
            throws MException {

        MTree tree = new MTree(null);
        // The MInterval's toString becomes the element text; a null string writes no element at
        // all.
        String treeStr = ((MInterval) i_object).toString();
        if (null != treeStr) {
            if (typed) {
                ((XmlWriter) i_out).writeTypedElement(i_fQName, treeStr,
                        MPrimitiveClassDescription.m_interval.getShortName());
            } else {
                ((XmlWriter) i_out).writeElement(i_fQName, treeStr);
            }
        }
    }

    /**
     * Only Double is labelled r8. Float and any other Number that writeAny routes here, such as
     * BigInteger, is labelled r4.
     */
    public void writeInterval(Object i_out, Object i_object, String i_fQName)
            throws MException {
        
        Number number = (Number) i_object;
        
        if (typed) {
            if(i_object instanceof Double){
             ((XmlWriter) i_out).writeTypedElement(i_fQName, number,
                    MPrimitiveClassDescription.m_r8.getShortName());
            }else{
             ((XmlWriter) i_out).writeTypedElement(i_fQName, number,
                    MPrimitiveClassDescription.m_r4.getShortName());
            }
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, number);
        }
      
    }


    /**
     * Returns true only for the C0 controls that XML 1.0 forbids: 0x00 to 0x08, 0x0B, 0x0C and
     * 0x0E to 0x1F. Tab, LF, CR and every char above 0x1F return false.
     */
    public static boolean isInvalidXmlChar(char letter) {
        if (letter <= 0x1f) {   // control characters
            if (letter == 0x09) {
                // tab is ok
                return false;
            }
            else if (letter == 0x0a || letter == 0x0d) {
                // nl or cr is ok
                return false;
            }
            // any other value 0x00..0x1f is invalid
            else if (letter >= 0 && letter <= 0x08) {
                return true;
            }
            else if (letter == 0x0b || letter == 0x0c) {
                return true;
            }
            else if (letter >= 0x0e && letter <= 0x1f) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }


    /**
     * Holds the char in lowercase hex without padding; 0x1B gives <?tibco-char 1b?>.
     */
    public static String charReference(char c) {
        String s = "<?tibco-char " +
                Integer.toHexString((int) c);
        return s + "?>";
    }


    /**
     * Escapes markup characters and turns invalid control characters into tibco-char instructions.
     * CR becomes &#xD; so that XML line-end normalization does not turn it into LF. A null s
     * throws NullPointerException.
     */
    public static String escapeXml(String s) {


        char[] sigma = s.toCharArray();
        StringBuffer result = new StringBuffer();

        // Example: a<b & c' becomes a&lt;b &amp; c&apos;.
        for (int i = 0; i < sigma.length; i++) {
            switch (sigma[i]) {
                case '\r':
                    result.append("&#xD;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                default:
                    // Only characters not matched above reach here, so CR never becomes a
                    // tibco-char instruction; a vertical tab 0x0B becomes <?tibco-char b?>.
                    if (isInvalidXmlChar(sigma[i])) {
                        result.append(charReference(sigma[i]));
                    }
                    else
                        result.append(sigma[i]);
            }
        }

        return result.toString();
    }

    /**
     * Writes a string or character value, escaped for XML.
     */
    public void writeBinary(Object i_out, Object i_object, String i_fQName)
            throws MException {

        String m_aType = MPrimitiveClassDescription.m_string.getShortName();
        // escapeXml runs before the try, so a null object throws NullPointerException rather than
        // MNestedException.
        String value = (String) escapeXml(i_object.toString());

        try {
            if (value != null) {
                if (typed) {
                    // A String is labelled with the string short name, and a Character with
                    // charString.
                    if (i_object instanceof String) {
                        ((XmlWriter) i_out).writeTypedElement(i_fQName, value,
                                m_aType);
                    } else {
                        ((XmlWriter) i_out).writeTypedElement(i_fQName, value, "charString");
                    }
                } else {
                    ((XmlWriter) i_out).writeElement(i_fQName, value);
                }
            }
        } catch (Exception unsupEEx) {
            // Writer failures are wrapped as AESDKJ-0464 with the label string.
            throw new MNestedException("AESDKJ-0464", unsupEEx, "string");

        }
    }

    /**
     * Formats the Date with DateTimeParser.toTimeString and labels it with the time type when
     * typed.
     */
    public void writeTreeValue(Object i_out, Object i_object, String i_fQName)
            throws MException {
        Date date = (Date) i_object;
        if (typed) {
            ((XmlWriter) i_out).writeTypedElement(i_fQName, DateTimeParser.toTimeString(date),
                    MPrimitiveClassDescription.m_time.getShortName());
        } else {
            ((XmlWriter) i_out).writeElement(i_fQName, DateTimeParser.toTimeString(date));
        }
    }

    /**
     * Subclasses supply the writers for instances, sequences, unions and association lists, plus
     * canMarshal and marshal.
     */
    public abstract void writeInstance(Object i_out, Object i_object, String i_fQName)
            throws MException;

    public abstract void writeSequence(Object i_out, Object i_object, String i_fQName)
            throws MException;

    public abstract void writeUnion(Object i_out, Object i_object, String i_fQName)
            throws MException;

    public abstract void writeAssocList(Object i_out, Object i_object, String i_fQName)
            throws MException;

    public abstract boolean canMarshal(Object i_object)
            throws MException;

    public abstract Object marshal(Object i_object, int i_format)
            throws MException;

    /**
     * This method generates the FixedTypeName from the BigDecimal Value, depending on its scale.
     */
    private synchronized String fixedTypeName(BigDecimal bigDecimal) {

        if (null == bigDecimal)
            return null;

        // Length and precision are counted on the plain string. For 12.50 the length is 5 and the
        // dot is at index 2, so precision is 5 - 3 = 2, and the length drops to 4 without the dot,
        // giving fixed.4.2. A minus sign counts toward the length, so -1.5 gives fixed.3.1, and 42
        // gives fixed.2.0.
        String value = bigDecimal.toPlainString();
        if (null == value)
            return null;
        int valuelength = value.length();
        int dotIndex = value.indexOf(".");
        int precision = 0;
        if (dotIndex != -1) {
            precision = valuelength - (dotIndex + 1);
            valuelength--;
        }
        return "fixed" + "." + valuelength + "." + precision;
    }

}
