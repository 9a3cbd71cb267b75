// Stand-in for the messaging bus client library (not the original); see README "Stand-ins".
package com.tibco.tibrv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A message: an ordered list of typed fields plus send and reply subjects. {@link #getAsBytes()}
 * and {@link #TibrvMsg(byte[])} give a byte form that round-trips all fields.
 */
public class TibrvMsg {
    public static final short MSG = 1, DATETIME = 3, OPAQUE = 7, STRING = 8, BOOL = 9, I8 = 14,
            U8 = 15, I16 = 16, U16 = 17, I32 = 18, U32 = 19, I64 = 20, U64 = 21, F32 = 24, F64 = 25,
            I8ARRAY = 34, I16ARRAY = 36, I32ARRAY = 38, I64ARRAY = 40, F32ARRAY = 44,
            F64ARRAY = 45, XML = 47, STRINGARRAY = 48, MSGARRAY = 49;

    /**
     * The byte form built with this marker and per-class tags is the stub's own layout, not the
     * bus wire format the library produces. Bytes therefore only round-trip between copies of this
     * stub.
     */
    private static final int MAGIC = 0x42534D31;
    private static String stringEncoding = "UTF-8";

    private final List<TibrvMsgField> fields = new ArrayList<>();
    private String sendSubject;
    private String replySubject;
    // Certified delivery attributes (see TibrvCmMsg).
    String cmSender;
    long cmSequence;
    double cmTimeLimit;

    public TibrvMsg() {
    }

    public TibrvMsg(TibrvMsg other) throws TibrvException {
        this(other.getAsBytes());
        sendSubject = other.sendSubject;
        replySubject = other.replySubject;
        cmSender = other.cmSender;
        cmSequence = other.cmSequence;
    }

    public TibrvMsg(byte[] bytes) throws TibrvException {
        try {
            read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException | RuntimeException e) {
            throw new TibrvException("not a message byte form: " + e, TibrvException.INVALID_ARG);
        }
    }

    public static String getStringEncoding() {
        return stringEncoding;
    }

    public static void setStringEncoding(String encoding) throws UnsupportedEncodingException {
        if (!Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        stringEncoding = encoding;
    }

    // ---- subjects

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) throws TibrvException {
        // Any string, even null or one with empty elements, is stored as is, whereas the library
        // rejects a subject that is not well formed.
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) throws TibrvException {
        replySubject = subject;
    }

    // ---- add

    public void add(String name, Object data) throws TibrvException {
        add(name, data, typeOf(data), 0);
    }

    public void add(String name, Object data, short type) throws TibrvException {
        add(name, data, type, 0);
    }

    public void add(String name, Object data, short type, int fieldId) throws TibrvException {
        if (data == null) {
            throw new TibrvException("null field data for " + name, TibrvException.INVALID_ARG);
        }
        fields.add(new TibrvMsgField(name, convert(data, type), type, fieldId));
    }

    public void add(TibrvMsgField field) throws TibrvException {
        add(field.name, field.data, field.type == 0 ? typeOf(field.data) : field.type, field.id);
    }

    public void add(String name, int data) throws TibrvException {
        add(name, Integer.valueOf(data), I32, 0);
    }

    public void add(String name, long data) throws TibrvException {
        add(name, Long.valueOf(data), I64, 0);
    }

    public void add(String name, short data) throws TibrvException {
        add(name, Short.valueOf(data), I16, 0);
    }

    public void add(String name, byte data) throws TibrvException {
        add(name, Byte.valueOf(data), I8, 0);
    }

    public void add(String name, boolean data) throws TibrvException {
        add(name, Boolean.valueOf(data), BOOL, 0);
    }

    public void add(String name, float data) throws TibrvException {
        add(name, Float.valueOf(data), F32, 0);
    }

    public void add(String name, double data) throws TibrvException {
        add(name, Double.valueOf(data), F64, 0);
    }

    public void addU32(String name, int data) throws TibrvException {
        add(name, Integer.valueOf(data), U32, 0);
    }

    // ---- update: replaces the first field of that name, or adds one

    public void update(String name, Object data) throws TibrvException {
        update(name, data, typeOf(data));
    }

    public void update(String name, Object data, short type) throws TibrvException {
        TibrvMsgField f = getField(name);
        if (f == null) {
            add(name, data, type, 0);
        } else {
            if (data == null) {
                throw new TibrvException("null field data for " + name, TibrvException.INVALID_ARG);
            }
            // The field's type is simply replaced, whereas the library refuses to update an
            // existing field to a different type.
            f.data = convert(data, type);
            f.type = type;
        }
    }

    public void update(String name, int data) throws TibrvException {
        update(name, Integer.valueOf(data), I32);
    }

    public void update(String name, long data) throws TibrvException {
        update(name, Long.valueOf(data), I64);
    }

    public void update(String name, boolean data) throws TibrvException {
        update(name, Boolean.valueOf(data), BOOL);
    }

    public void update(String name, double data) throws TibrvException {
        update(name, Double.valueOf(data), F64);
    }

    // ---- read

    public Object get(String name) throws TibrvException {
        TibrvMsgField f = getField(name);
        return f == null ? null : f.data;
    }

    public TibrvMsgField getField(String name) throws TibrvException {
        for (TibrvMsgField f : fields) {
            if (name == null ? f.name == null : name.equals(f.name)) {
                return f;
            }
        }
        return null;
    }

    /** The field with the given field id, or null. */
    public TibrvMsgField getField(int fieldId) throws TibrvException {
        for (TibrvMsgField f : fields) {
            if (f.id == fieldId) {
                return f;
            }
        }
        return null;
    }

    /** Value of the field with fieldId (by name when 0) as an int; throws when it is missing. */
    public int getAsInt(String name, int fieldId) throws TibrvException {
        return number(find(name, fieldId).data).intValue();
    }

    public boolean getAsBoolean(String name, int fieldId) throws TibrvException {
        Object d = find(name, fieldId).data;
        return d instanceof Number ? ((Number) d).intValue() != 0 : Boolean.parseBoolean(String.valueOf(d));
    }

    private TibrvMsgField find(String name, int fieldId) throws TibrvException {
        TibrvMsgField f = fieldId != 0 ? getField(fieldId) : null;
        if (f == null) {
            f = getField(name);
        }
        if (f == null) {
            throw new TibrvException("no field " + name, TibrvException.NOT_FOUND);
        }
        return f;
    }

    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size()) {
            throw new TibrvException("field index out of range: " + index, TibrvException.INVALID_ARG);
        }
        return fields.get(index);
    }

    public int getNumFields() {
        return fields.size();
    }

    /** Removes the field at the given index; an index out of range is an IndexOutOfBoundsException. */
    public void removeField(int index) {
        fields.remove(index);
    }

    public boolean removeField(String name) throws TibrvException {
        TibrvMsgField f = getField(name);
        return f != null && fields.remove(f);
    }

    // ---- byte form

    public byte[] getAsBytes() throws TibrvException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(fields.size());
            for (TibrvMsgField f : fields) {
                writeString(out, f.name);
                out.writeInt(f.id);
                out.writeShort(f.type);
                writeValue(out, f.data);
            }
            out.flush();
        } catch (IOException e) {
            throw new TibrvException("cannot encode message: " + e, TibrvException.INVALID_ARG);
        }
        return bytes.toByteArray();
    }

    private void read(DataInputStream in) throws IOException, TibrvException {
        if (in.readInt() != MAGIC) {
            throw new IOException("bad magic");
        }
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String name = readString(in);
            int id = in.readInt();
            short type = in.readShort();
            fields.add(new TibrvMsgField(name, readValue(in), type, id));
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
        } else {
            byte[] b = s.getBytes(stringEncoding);
            out.writeInt(b.length);
            out.write(b);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = readBytes(in);
        return b == null ? null : new String(b, stringEncoding);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    // Each value is written with a tag for its Java class.

    private static void writeValue(DataOutputStream out, Object v) throws IOException, TibrvException {
        if (v instanceof String) {
            out.writeByte('S');
            writeString(out, (String) v);
        } else if (v instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte('J');
            out.writeLong((Long) v);
        } else if (v instanceof Short) {
            out.writeByte('H');
            out.writeShort((Short) v);
        } else if (v instanceof Byte) {
            out.writeByte('B');
            out.writeByte((Byte) v);
        } else if (v instanceof Boolean) {
            out.writeByte('Z');
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Float) {
            out.writeByte('F');
            out.writeFloat((Float) v);
        } else if (v instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double) v);
        } else if (v instanceof byte[]) {
            out.writeByte('b');
            writeBytes(out, (byte[]) v);
        } else if (v instanceof TibrvMsg) {
            out.writeByte('M');
            writeBytes(out, ((TibrvMsg) v).getAsBytes());
        } else if (v instanceof TibrvXml) {
            out.writeByte('X');
            writeBytes(out, ((TibrvXml) v).getBytes());
        } else if (v instanceof Date) {
            out.writeByte('T');
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            out.writeByte('i');
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else if (v instanceof short[]) {
            short[] a = (short[]) v;
            out.writeByte('s');
            out.writeInt(a.length);
            for (short x : a) {
                out.writeShort(x);
            }
        } else if (v instanceof long[]) {
            long[] a = (long[]) v;
            out.writeByte('j');
            out.writeInt(a.length);
            for (long x : a) {
                out.writeLong(x);
            }
        } else if (v instanceof double[]) {
            double[] a = (double[]) v;
            out.writeByte('d');
            out.writeInt(a.length);
            for (double x : a) {
                out.writeDouble(x);
            }
        } else if (v instanceof float[]) {
            float[] a = (float[]) v;
            out.writeByte('f');
            out.writeInt(a.length);
            for (float x : a) {
                out.writeFloat(x);
            }
        } else if (v instanceof String[]) {
            String[] a = (String[]) v;
            out.writeByte('z');
            out.writeInt(a.length);
            for (String x : a) {
                writeString(out, x);
            }
        } else if (v instanceof TibrvMsg[]) {
            TibrvMsg[] a = (TibrvMsg[]) v;
            out.writeByte('m');
            out.writeInt(a.length);
            for (TibrvMsg x : a) {
                writeBytes(out, x.getAsBytes());
            }
        } else {
            throw new TibrvException("unsupported field data " + v.getClass().getName(),
                    TibrvException.INVALID_ARG);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException, TibrvException {
        char tag = (char) in.readByte();
        int n;
        switch (tag) {
        case 'S': return readString(in);
        case 'I': return in.readInt();
        case 'J': return in.readLong();
        case 'H': return in.readShort();
        case 'B': return in.readByte();
        case 'Z': return in.readBoolean();
        case 'F': return in.readFloat();
        case 'D': return in.readDouble();
        case 'b': return readBytes(in);
        case 'M': return new TibrvMsg(readBytes(in));
        case 'X': return new TibrvXml(readBytes(in));
        case 'T': return new Date(in.readLong());
        default:
            break;
        }
        n = in.readInt();
        switch (tag) {
        case 'i': { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return a; }
        case 's': { short[] a = new short[n]; for (int i = 0; i < n; i++) a[i] = in.readShort(); return a; }
        case 'j': { long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return a; }
        case 'd': { double[] a = new double[n]; for (int i = 0; i < n; i++) a[i] = in.readDouble(); return a; }
        case 'f': { float[] a = new float[n]; for (int i = 0; i < n; i++) a[i] = in.readFloat(); return a; }
        case 'z': { String[] a = new String[n]; for (int i = 0; i < n; i++) a[i] = readString(in); return a; }
        case 'm': { TibrvMsg[] a = new TibrvMsg[n]; for (int i = 0; i < n; i++) a[i] = new TibrvMsg(readBytes(in)); return a; }
        default: throw new IOException("bad value tag " + tag);
        }
    }

    // ---- types

    static short typeOf(Object v) throws TibrvException {
        if (v instanceof String) return STRING;
        if (v instanceof Integer) return I32;
        if (v instanceof Long) return I64;
        if (v instanceof Short) return I16;
        if (v instanceof Byte) return I8;
        if (v instanceof Boolean) return BOOL;
        if (v instanceof Float) return F32;
        if (v instanceof Double) return F64;
        if (v instanceof byte[]) return OPAQUE;
        if (v instanceof TibrvMsg) return MSG;
        if (v instanceof TibrvXml) return XML;
        if (v instanceof Date) return DATETIME;
        if (v instanceof int[]) return I32ARRAY;
        if (v instanceof short[]) return I16ARRAY;
        if (v instanceof long[]) return I64ARRAY;
        if (v instanceof double[]) return F64ARRAY;
        if (v instanceof float[]) return F32ARRAY;
        if (v instanceof String[]) return STRINGARRAY;
        if (v instanceof TibrvMsg[]) return MSGARRAY;
        throw new TibrvException("unsupported field data "
                + (v == null ? "null" : v.getClass().getName()), TibrvException.INVALID_ARG);
    }

    /** Brings data to the Java form of the given type (strings and numbers are converted). */
    private static Object convert(Object v, short type) throws TibrvException {
        try {
            switch (type) {
            case STRING: return v instanceof String ? v : String.valueOf(v);
            case I8: case U8: return v instanceof Byte ? v : (Object) number(v).byteValue();
            case I16: case U16: return v instanceof Short ? v : (Object) number(v).shortValue();
            case I32: case U32: return v instanceof Integer ? v : (Object) number(v).intValue();
            case I64: case U64: return v instanceof Long ? v : (Object) number(v).longValue();
            case F32: return v instanceof Float ? v : (Object) number(v).floatValue();
            case F64: return v instanceof Double ? v : (Object) number(v).doubleValue();
            case BOOL: return v instanceof Boolean ? v : (Object) Boolean.valueOf(String.valueOf(v));
            case OPAQUE: return v instanceof String ? ((String) v).getBytes(stringEncoding) : v;
            case XML: return v instanceof byte[] ? new TibrvXml((byte[]) v)
                    : v instanceof String ? new TibrvXml(((String) v).getBytes("UTF-8")) : v;
            default: return v;
            }
        } catch (NumberFormatException | UnsupportedEncodingException | ClassCastException e) {
            throw new TibrvException("cannot convert " + v + " to type " + type, TibrvException.INVALID_ARG);
        }
    }

    private static Number number(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return new java.math.BigDecimal(String.valueOf(v).trim());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (TibrvMsgField f : fields) {
            Object d = f.data;
            b.append(b.length() > 1 ? ", " : "").append(f.name).append('=');
            if (d instanceof Object[]) {
                b.append(Arrays.toString((Object[]) d));
            } else if (d instanceof int[]) {
                b.append(Arrays.toString((int[]) d));
            } else if (d instanceof byte[]) {
                b.append("[").append(((byte[]) d).length).append(" bytes]");
            } else {
                b.append(d);
            }
        }
        return b.append('}').toString();
    }
}
