/*
 * Loads a cached repository from a byte stream and writes it back in either a binary or an XML
 * format. read() looks at the first five non-whitespace bytes to pick the format, records it in
 * defaultFormat, and fills db either through the binary readers here or through RepoXMLLoader. It
 * then moves instance info kept in a node by older formats into the header and refreshes global
 * variables. write() emits outdb in the format last read, using big-endian helpers for binary or
 * hand-built, escaped XML. commitPersistentStore commits to the cache first and writes second, and
 * restores the changed nodes, global variables and commit count if either step fails.
 */
package com.tibco.repo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.tools.Base64;
import com.tibco.repo.secure.SecurityRollbackInfo;
import com.tibco.security.ObfuscationEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/** RepoServer which loads its data from an external stream
 */

public abstract class StreamRepoServer extends CachedRepoServer {
    
    /**
     * Type code for the binary format. defaultFormat starts with this value, so a server that has
     * never read anything writes binary.
     */
    public static final int BIN = 0;

    /** Type code. The start of an XML file must equal "<?xml";
     * and all xml start with "<repository" element.
     */

    public static final int XML = 1;

  /*
    Binary File format:
    <file> = <fixed 5 byte id><int commit count>
             <Dynamic InstanceInfo>
             <int number of nodes in file>
             <nodes>
    <Dynamic InstanceInfo> = <short number of entries> {<string name><string value>}
    Inside a node:
    <node> = <int id> <int parentId> <long lastMod> <string name> <data>
    <data> = <short number of pairs> <pair> {<N pairs>}
    <pair> = <string name> <one byte type> <value>
    <value> = <int|string|data|bytes|empty> 
    <string> = <int size> <size bytes of utf-8 encoded string>
    <int> = four bytes
    <bytes> = <int> <byte data>

    byte order is network standard (bigendian)
    */

    public static final String PREFIX_GLOBAL_SUBSTITUTION_VARIABLE = "__GLOBAL_SUBSTITUTION_VARIABLE__";
    /**
     * Cached so readInstanceInfo can strip the prefix with a single substring call; a stored name
     * made of the prefix followed by "PORT" yields the variable name "PORT".
     */
    public static final int LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE = PREFIX_GLOBAL_SUBSTITUTION_VARIABLE.length();

    /**
     * Five-byte header of a binary file. read() checks only its first three characters and parses
     * the last two as the format version, so a header of "BIN01" loads as version 1.
     */
    static final String BIN_ID = "BIN02";
    /** Current persistence format version */
    static final int VERSION = 2;
/*
  XML format:

  <?xml version="1.0" encoding="UTF-8"?>
  
  <repository version="2" commitCount="2">
  <instanceInfo>
  <instanceInfoProperty name="timeOutMs" value=""/>
  <instanceInfoProperty name="repoDir" value=""/>
  </instanceInfo>
  
  <dir name="txt" lastModified="9" id="2">
  <object name="sample" lastModified="9" id="9">
  <assoc name="data">
  <string name="two" value="two"/>
  <bytes name="four">
  VGhpcyBpcyBmb3VyIeV4cHJlc3NlZCBpbiBVdGYtOC4KCvCRqbA=
  </bytes>
  <ref name="nine" value="/b/c/d"/>
  </assoc>
  </object>
  </dir>
  ...
  </repository>

  For strings, characters below 0x14 are encoded
  using the number format, eg. &#10; */

    /** InputStream to load from */
    InputStream in;
    /** OutputStream to write to */
    OutputStream out;

    public StreamRepoServer(String name) {
        super(name);
        cloneData = true;
        // Ends every line of XML output; "\r\n" is used only when the system property is absent.
        ld = new String(System.getProperty("line.separator", "\r\n"));
    }

    /** Sets InputStream
     * @param v Non-NULL InputStream (preferably buffered) */
    protected void setInputStream(InputStream v) {
        // read() depends on mark/reset to rewind after sniffing the header, so an unbuffered
        // stream is wrapped in one that supports mark. A null stream is stored as given, and
        // read() then throws.
        if (null != v &&
            (! (v instanceof java.io.BufferedInputStream)) ) {
            v = new java.io.BufferedInputStream(v);
        }
        in = v;
	}

    /** Sets OutputStream
     * @param v Non-NULL OutputStream (preferably buffered) */
    protected void setOutputStream(OutputStream v) {
        // The binary writers make one write call per byte, for example four calls per int, so
        // wrapping batches them. A null stream is stored as given, and write() then throws.
        if (null != v && ! (v instanceof java.io.BufferedOutputStream) ) {
            v = new java.io.BufferedOutputStream(v);
        }
        out = v;
	}

    /** Sets Global Variables
     * @param v the global variables, or null to clear them */
    protected void setGlobalVars(GlobalVarArray v) throws NotAllowedException{
        // A null argument clears db's global values; otherwise the array held by v is handed over.
        // NotAllowedException from db propagates to the caller.
        if (v == null) {
            db.setGlobalVarVals(null);
        }
        else {
            db.setGlobalVarVals(v.getArray());
        }
    }

    /**
     * Set the format version of the incoming persistence data.
     *
     * Value should be one of
     * 0..VERSION
     * The default, if unset, is 1.
     *
     * @param v The suggested format version
     */
    public void setFormatVersion(int v) throws OperationFailedException {
        // Only the upper bound is checked, so 3 throws while any value up to VERSION is stored.
        // Values below VERSION make read() run the old-format instance-info migration.
        if(v > VERSION) {
            throw new OperationFailedException("invalid format version " + v);
        }
        mIncomingVersion = v;
    }

    /**
     * Swaps in the new info and rewrites the whole store at once through write(null), which writes
     * the current commitCnt. If that write fails, the previous info is put back so memory matches
     * the stored copy, and the error is rethrown as RepoException. Only IOException triggers this
     * rollback.
     */
    public void setInstanceInfo(InstanceInfo info) throws RepoException {
        InstanceInfo backup = mInstanceInfo;
        
        mInstanceInfo = info;
        
        try {
            // Rewrite file to persist, if possible.
            write(null);
        } catch (IOException e) {
            mInstanceInfo = backup;
            
            throw new RepoException(e.getMessage());
        }
    }

    public void initInstanceInfo(InstanceInfo info) {
        // Works on a clone so the caller's object gains no fileType property. The property
        // reflects defaultFormat at call time, so it is correct only after read() has set the
        // format.
        InstanceInfo cln = (InstanceInfo)info.clone();
        
        cln.setProperty("fileType",
                        (BIN == defaultFormat ? "BIN" : "XML"));

        super.initInstanceInfo(cln);
    }

    protected InstanceInfo preSerialiseInstanceInfo(InstanceInfo inst) {
        // Cloned so that dropping fileType does not touch the live mInstanceInfo; initInstanceInfo
        // derives fileType again from defaultFormat on every load.
        InstanceInfo cln = (InstanceInfo)inst.clone();
        // the fileType property is not persisted
        cln.remove("fileType");
        return cln;
    }

    /**
     * Takes a snapshot of the user's changed nodes, the global variables and commitCnt before
     * committing, so a failure in commitCache or write can roll the cache back. The three catch
     * blocks restore the same state and differ only in what they throw: IOException is wrapped,
     * RepoSecurityException is rethrown unchanged, and anything else is wrapped with its class
     * name. On success it returns commitCache's result.
     */
    public long commitPersistentStore(CommitData cmt, Object userData, boolean isSlave)
        throws RepoException {

        String user = cmt.user;
        // cmt.user must be non-null, otherwise a NullPointerException is thrown here before any
        // state changes.
        Node[] originalNodes = outdb.getChangedNodes(user.intern());

        GlobalVarArray originalGVArray = outdb.getAllGlobalVarVals();

        GlobalVar[] originalGVArr = null;
        if (originalGVArray == null) {
            originalGVArr = null;
        }
        else {
            // The rollback snapshot is taken from a clone of the array, not from the array outdb
            // keeps using.
            originalGVArray = (GlobalVarArray) originalGVArray.clone();
            originalGVArr = originalGVArray.getArray();
        }
        

        SecurityRollbackInfo secRollbackInfo = null;
        // Rollback info exists only when a security context is set. It is destroyed only after a
        // successful commit and write.
        if(getSecurityContext() != null) {
            secRollbackInfo = new SecurityRollbackInfo();
        }

        int cc = commitCnt;
        long v;

        long ts = 0;
        try {
            v = commitCache(cmt, isSlave, secRollbackInfo);

            // Runs after commitCache, and passing cmt makes the written commit count
            // cmt.getVersion() + 1.
            write(cmt);
        }
        catch (java.io.IOException e) { // persistent store problem
            commitCnt = cc;
            // Don't clone data
            outdb.merge(originalNodes, false);
            outdb.setGlobalVarVals(originalGVArr);
            throw new RepoException(e.getMessage(),e);
        }
        catch(RepoSecurityException e) {
            commitCnt = cc;
            outdb.merge(originalNodes, false);
            outdb.setGlobalVarVals(originalGVArr);

            throw e;
        }
        catch(Exception e){
            commitCnt = cc;
            outdb.merge(originalNodes, false);
            outdb.setGlobalVarVals(originalGVArr);
            throw new RepoException("commit error: error class is "+e.getClass().getName()+" error message is "+ e.getMessage(),e);
        }
        if(getSecurityContext() != null && secRollbackInfo != null) {
            secRollbackInfo.destroy(); // discard rollback info
        }

        return v;
    }

    /** Read from input stream. */
    protected void read() throws Exception {
        read(false);
    }

    protected void read(boolean prepare) throws Exception {

        if(mServerTrace.on) mServerTrace.trace("In read for XML instance: " + getInstanceName());
        // db is emptied before anything else, so a failure below, even a null stream, leaves db
        // empty.
        db.clear();
        if(mServerTrace.on) mServerTrace.trace("after db.clear: " + getInstanceName());

        if (null == in) {
            throw new java.io.IOException("null input stream");
        }
        if(mServerTrace.on) mServerTrace.trace("after if: " + getInstanceName());

        byte[] arr = new byte[5];
        int z = arr.length;

        // Marks before sniffing so an XML stream can be rewound and handed whole to the loader. A
        // binary stream is not reset, so readBin continues right after the five header bytes.
        in.mark(6);
        if(mServerTrace.on) mServerTrace.trace("after read 6 bytes: " + getInstanceName());
        for (int i=0; i<z; i++) {
            // At end of stream read() returns -1, which becomes byte 0xFF. That is not whitespace,
            // so short input still fills the array and then fails the format check.
            arr[i] = (byte)in.read();
            if (Character.isWhitespace((char)arr[i])) {
                // Decrementing the index skips whitespace, so input starting "\n<?xml" still
                // sniffs as "<?xml".
                i--;// skip whitespace such as a leading blank line
            }
        }
        String type = new String(arr);
        if(mServerTrace.on) mServerTrace.trace("type = " + type);
        
        if("<?xml".equals(type)) { // XML
            in.reset();
            defaultFormat = XML;
            if(mServerTrace.on) mServerTrace.trace("In read for XML instance: " + getInstanceName());
            loadXML(prepare); 
        }
        else { // default to BIN02
            // identifier matches to within last two digits
            if(type.length() == BIN_ID.length() &&
               type.substring(0, type.length()-2).equals(BIN_ID.substring(0, BIN_ID.length()-2))) {
                try {
                    // setFormatVersion throws for versions above VERSION, for example "BIN03".
                    // That exception leaves read() unchanged.
                    setFormatVersion(Integer.valueOf(type.substring(type.length()-2, type.length()))); 
                } catch(java.lang.NumberFormatException ex) {
                    throw new java.io.IOException("invalid repository instance file version");
                }
            }
            else {
                throw new java.io.IOException("invalid repository instance file format");
            }

            defaultFormat = BIN;

            if(mServerTrace.on) mServerTrace.trace("In read for BIN instance: " + getInstanceName());
            readBin(prepare);
	}

        // Formats older than VERSION keep instance info as a node at this path. Only its
        // String-valued pairs become properties. The node is then removed so it is not written
        // back as data; the next write puts the properties into the header instead.
        if(mIncomingVersion < VERSION) {
            GlobalName prepareInfoName = new GlobalName("/tibco/private/repo/InstanceInfo");
            Node prepareInfoNode = db.get(prepareInfoName);
            // older formats keep the instance info in a node
            if (null != prepareInfoNode) {
                int cnt = prepareInfoNode.data.getCount();
                InstanceInfo info = new InstanceInfo();
                for(int ii = 0; ii < cnt; ii++) {
                    Pair p = prepareInfoNode.data.getNth(ii);
                    String k = p.getName();
                    if (p.getValue() instanceof String) {
                        info.setProperty(k, (String)p.getValue());
                    }
                }
                this.initInstanceInfo(info);
                db.remove(prepareInfoNode.id);
            }
        }
        // Prepare mode skips deriving global variables from nodes. In prepare mode readBin also
        // stops before reading any nodes.
        if(!prepare) {
            db.updateGVarsFromNodes();
        }
    }


    protected void write(CommitData cmt) throws IOException {
        if (null == out) {
            throw new java.io.IOException("null output stream");
        }

        // The output format follows whatever read() last detected, or binary if nothing has been
        // read.
        if (XML == defaultFormat) {
            // The writer wraps out without being closed, so the stream stays open for later
            // writes. writeXML flushes the writer, and out.flush() below then pushes the buffered
            // bytes through.
            writeXML(new java.io.BufferedWriter(new java.io.OutputStreamWriter(out, enCoding)), cmt);
        }
        else {
            writeBin(cmt);
        }
        out.flush();
    }

    /**
     * Notify everyone of an external change, after
     * reloading from the external source.
     */
    void reloadAndNotify()
        throws OperationFailedException
    {
        if(mServerTrace.on) mServerTrace.trace("In reloadAndNotify for " + getInstanceName());
        // Reloads from scratch, then builds a commit record that lists every loaded node as
        // modified under the current commitCnt, so listeners treat the whole store as changed.
        clear();
        try {
            read(false);
        }
        catch(Exception e) {
            throw new OperationFailedException("error reloading modified data store: " + e.getMessage());
        }

        CommitData cmt = new CommitData("xyzzy");
        // Copies only the first db.cnt slots of db.nodes, which are the ones in use.
        Node[] tmpArr = new Node[db.cnt];

        for(int i = 0; i < db.cnt; i++) {
            tmpArr[i] = db.nodes[i];
        }
        cmt.version = commitCnt;
        cmt.added = null;
        cmt.modified = tmpArr;
        cmt.deleted = null;
        cmt.renamed = null;

        commitNotify(constructCommitDataForCommitNotification(cmt, null));
    }

    protected void readBin(boolean prepare) throws IOException {
        // Binary layout after the header: the commit count, then (for version 2 and later) the
        // instance-info block, then the node count and the nodes. Older versions have no
        // instance-info block. Prepare mode returns once the instance info is read.
        commitCnt = readIntFromInput();
            
        if (mIncomingVersion >= VERSION) {
            initInstanceInfo(readInstanceInfo(prepare));
            if (prepare) {
                return;
            }
        }
        int count = readIntFromInput();
        // A negative count is rejected here; a count larger than the data present fails later
        // inside readNode with "Missing data".
        if (count < 0) {
            throw new IOException("Bad Instance file, had invalid node count (" + count + ")");
        }
        Vector readNodes = new Vector();
            
        for(int ii = 0; ii < count; ++ii) {
            readNodes.addElement(readNode());
        }
        // writeBin emits nodes from the highest index down, so the reversal restores the index
        // order they were written from. Example: indices 0,1,2 are written as 2,1,0, and here they
        // land back at 0,1,2.
        Node[] ary = new Node[count];
        for(int ii = 0; ii < count; ++ii) {
            ary[count - 1 - ii] = (Node)readNodes.elementAt(ii);
        }
        db.add(ary);
            
        // Sets the counters just outside the loaded id range; ids from -3 to 9 give dirCnt -4 and
        // objCnt 10.
        dirCnt = db.minNodeId() - 1;
        objCnt = db.maxNodeId() + 1;

    }

    protected void writeBin(CommitData cmt) throws IOException {
        int ii;

        int sz = outdb.size();
        int count = 0;
        // The count has to be written before the nodes, so a first pass counts the nodes with
        // positive lastMod. The second pass writes exactly those nodes; nodes whose lastMod is
        // zero or below are never persisted.
        for (ii = 0; ii < sz; ++ii) {
            if (0 < outdb.getByIndex(ii).lastMod) {
                ++count;
            }
        }

        out.write(BIN_ID.getBytes());
        // A null cmt, as from setInstanceInfo, writes the current commitCnt; a commit writes the
        // version it is about to reach.
        writeInt(null == cmt ? commitCnt : cmt.getVersion() + 1);

        writeInstanceInfo(preSerialiseInstanceInfo(mInstanceInfo));

        writeInt(count);
        for (ii = sz - 1; 0 <= ii; --ii) {
            Node nd = outdb.getByIndex(ii);
            if (0 < nd.lastMod) {
                writeNode(nd);
            }
        }
    }

    /**
     * Entries whose name carries the global-variable prefix become global variables, built only
     * outside prepare mode. Every other entry becomes a property in the returned InstanceInfo.
     */
    private final InstanceInfo readInstanceInfo(boolean prepare)
        throws IOException {
        InstanceInfo summary = new InstanceInfo();
        
        int count = readShort();
        
        if (count < 0) {
            return summary;
        }
        
        Vector myVector = null;
        if (!prepare) {
            myVector = new Vector();
        }
        
        for (int ii = 0; ii < count; ++ii) {
            // read some data
            String name = readStringFromInput();
            String value = readStringFromInput();
            
            if (name.startsWith(PREFIX_GLOBAL_SUBSTITUTION_VARIABLE)) {
                if (!prepare) {
                    // Global Substitution Variable
                    long modificationDateTime = 0;
                    
                    // Each loaded variable gets the load time as its timestamp, not a time stored
                    // in the file.
                    long ts = System.currentTimeMillis();
                    
                    //decrypt password
                    if(null != value && value.startsWith("#!")) {
                        // Values starting with "#!" are decrypted. If decryption fails, the error
                        // is only traced and the stored text is kept as the value.
                        try {
                            value = new String(ObfuscationEngine.decrypt(value));
                        }
                        catch(com.tibco.security.AXSecurityException ase) {
                            mServerTrace.trace(ase);
                        }
                    }
                    
                    myVector.addElement(new GlobalVar(name.substring(LENGTH_PREFIX_GLOBAL_SUBSTITUTION_VARIABLE),
                                                      value,
                                                      null, ts));
                }
            }
            else {
                summary.setProperty(name, value);
            }
        }
        
        // Outside prepare mode the loaded variables replace db's whole set, even when none were
        // found. A NotAllowedException is only logged, so loading carries on.
        if (!prepare) {
            GlobalVar[] myArray = new GlobalVar[myVector.size()];
            myVector.copyInto(myArray);
            
            try {
                db.setGlobalVarVals(myArray);
            }
            catch(NotAllowedException e) {
                RepoLog.warning(RepoMessageBundle.getMessage("AEREPO-200031", e.getMessage()));
            }

        }
        
        return summary;
    }

    /**
     * The entry count written is properties plus global variables, but only when there is at least
     * one property. Example: 3 properties and 2 variables give a count of 5. With no properties, 0
     * is written and the variables are skipped.
     */
    private final void writeInstanceInfo(InstanceInfo inst)
        throws IOException {
        String k;
        String value;
        GlobalVar gv;
        int count = inst.size();
        int vcnt;
        
        GlobalVarArray gVacry = outdb.getAllGlobalVarVals(null);
            
        if(gVacry != null) {
            vcnt = gVacry.getCount();
        }
        else {
            vcnt = 0;
        }

        if (0 < count) {
            writeShort(count + vcnt);
        }
        else {
            writeShort(count);  
        }
        for (Enumeration e = inst.propertyNames();
             e.hasMoreElements();) {
            k = (String)e.nextElement();
            if("userName".equals(k) || "password".equals(k)) continue; // skip sensitive information
            writeString(k);
            writeString(inst.getProperty(k));
        }

        // Matches the zero count written above: with no properties, no variable entries follow.
        if (0 >= count) {
            return;
        }

        for (int ii = 0; ii < vcnt; ++ii) {
            gv = gVacry.getNth(ii);
            if (null == gv) {
                throw new IOException("Bad data,  had a null Global Variable");
            }
            writeString(PREFIX_GLOBAL_SUBSTITUTION_VARIABLE + gv.getName());

            value = gv.getValue();
            // Non-empty Password-type values are encrypted, and readInstanceInfo decrypts values
            // beginning with "#!". If encryption fails, the value is written as it is.
            if (gv.getType().equals("Password") && !"".equals(value)) {
                try {
                    value = com.tibco.security.ObfuscationEngine.encrypt(value.toCharArray());
                }
                catch(com.tibco.security.AXSecurityException ase) {
                    mServerTrace.trace(ase);
                }
            }
            writeString(value);
        }
    }

    protected final int readShort()
        throws IOException {
        return readShort(in);
    }

    /**
     * Reads an unsigned big-endian 16-bit value, so the result is always 0..65535; bytes 0x01 0x02
     * give 258. Early end of stream throws.
     */
    static int readShort(InputStream in)
        throws IOException {
        int v = 0;

        for (int ii = 0; ii < 2; ++ii) {
            int d = in.read();
            if (0 > d) {
                throw new IOException("Missing data");
            }
            v = (v << 8) | d;
        }

        return v;
    }

    protected final void writeShort(int v)
        throws IOException {
        writeShort(v, out);
    }

    /**
     * Only the low 16 bits are written, so 65536 would be stored as 0.
     */
    static void writeShort(int v, OutputStream out)
        throws IOException {
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }

    private final int readIntFromInput()
        throws IOException {
        return readInt(in);
    }

    /**
     * Big-endian; the shifts carry into the sign bit, so bytes FF FF FF FF read back as -1, which
     * round-trips negative ints.
     */
    static int readInt(InputStream in)
        throws IOException {
        int v = 0;

        for (int ii = 0; ii < 4; ++ii) {
            int d = in.read();
            if (0 > d) {
                throw new IOException("Missing data");
            }
            v = (v << 8) | d;
        }

        return v;
    }

    protected final void writeInt(int v)
        throws IOException {
        writeInt(v, out);
    }

    static void writeInt(int v, OutputStream out)
        throws IOException {
        // OutputStream.write keeps only the low 8 bits, so the unmasked arithmetic shift of a
        // negative value still writes the correct top byte.
        out.write(v >> 24);
        out.write((v >> 16) & 0xff);
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }

    private final long readLongFromInput()
        throws IOException {
        return readLong(in);
    }

    /**
     * Each byte d is a non-negative int, so OR-ing it in never sign-extends; eight bytes rebuild
     * the full 64-bit value.
     */
    static long readLong(InputStream in)
        throws IOException {
        long v = 0;

        for (int ii = 0; ii < 8; ++ii) {
            int d = in.read();
            if (0 > d) {
                throw new IOException("Missing data");
            }
            v = (v << 8) | d;
        }

        return v;
    }

    protected final void writeLong(long v)
        throws IOException {
        writeLong(v, out);
    }

    static void writeLong(long v, OutputStream out)
        throws IOException {
        // The casts to int are safe because write keeps only the low 8 bits.
        out.write((int)(v >> 56));
        out.write((int)((v >> 48) & 0xff));
        out.write((int)((v >> 40) & 0xff));
        out.write((int)((v >> 32) & 0xff));
        out.write((int)((v >> 24) & 0xff));
        out.write((int)((v >> 16) & 0xff));
        out.write((int)((v >> 8) & 0xff));
        out.write((int)(v & 0xff));
    }

    private final String readStringFromInput()
        throws IOException {
        return readString(in);
    }

    /**
     * Decodes a length-prefixed UTF-8 string. A null written by writeString reads back as an empty
     * string.
     */
    static String readString(InputStream in)
        throws IOException {
        return new String(readBytes(in), enCoding);
    }

    private final byte[] readBytesFromInput()
        throws IOException {
        return readBytes(in);
    }

    /**
     * Reads an int length and then that many bytes. A negative length, or one too large to
     * allocate, is turned into an IOException that names the size.
     */
    static byte[] readBytes(InputStream in)
        throws IOException {
        int sz = readInt(in);
        if (sz < 0) {
            throw new IOException("Bad Instance file, had invalid binary data size (" + sz + ")");
        }

        byte[] value = null;
        try {
            value = new byte[sz];
        }
        catch(OutOfMemoryError oom) {
            throw new IOException("Bad Instance file, had insupportably large (" + sz +" Byte) binary data");
        }

        // A size of zero skips the read and yields an empty array.
        if(sz > 0 && 0 > in.read(value)) {
            throw new IOException("Bad Instance file has missing data");
        }

        return value;
    }

    protected final void writeString(String v)
        throws IOException {
        writeString(v, out);
    }

    static void writeString(String v, OutputStream out)
        throws IOException {
        // Null is written as a zero length, the same bytes as an empty string.
        if (null == v) {
            writeInt(0, out);
        }
        else {
            writeBytes(v.getBytes(enCoding), out);
        }
    }

    protected final void writeBytes(byte[] v)
        throws IOException {
        writeBytes(v, out);
    }

    static void writeBytes(byte[] v, OutputStream out)
        throws IOException {
        int sz = v.length;
        writeInt(sz, out);
        out.write(v, 0, sz);
    }

    private final Pair readPairFromInput()
        throws IOException {
        return readPair(in);
    }

    /**
     * After the name comes one type byte: 'N' is an IntPair with no value, 'I' an int, 'S' a
     * string, 'D' a nested Data, 'B' a byte array. End of stream and any other byte both throw.
     */
    static Pair readPair(InputStream in)
        throws IOException {
        String name = readString(in).intern();

        switch (in.read()) {
        case -1:
            throw new IOException("Missing data");
        case 'N':
            return new IntPair(name, (Integer)null);
        case 'I':
            return new IntPair(name, readInt(in));
        case 'S':
            return new StrPair(name, readString(in));
        case 'D':
            return new DataPair(name, readData(in));
        case 'B':
            return new BytePair(name, readBytes(in));
        default:
            throw new IOException("Error in file");
        }
    }

    protected final void writePair(Pair pr)
        throws IOException {
        writePair(pr, out);
    }

    static void writePair(Pair pr, OutputStream out)
        throws IOException {
	writeString(pr.name, out);
        // Null values are handled first, so the casts below never dereference a null value. Only
        // an IntPair has a null marker ('N'); any other pair type with a null value gets '?'.
        if (null == pr.getValue()) {
            if (pr instanceof IntPair) {
                out.write('N');
            }
            else {
                out.write('?');
            }
        }
	else if (pr instanceof StrPair) {
            out.write('S');
            writeString(((StrPair)pr).value, out);
        }
        else if (pr instanceof DataPair) {
            out.write('D');
            writeData(((DataPair)pr).value, out);
        }
        else if (pr instanceof IntPair) {
            out.write('I');
            writeInt(((IntPair)pr).value.intValue(), out);
        }
        else if (pr instanceof BytePair) {
            out.write('B');
            writeBytes(((BytePair)pr).value, out);
        }
        else {
            out.write('?');
	}
    }

    /**
     * Fills entries from the last index down, matching writeData, which writes from the last index
     * down. Example: [a,b,c] is written c,b,a, then read back with c at 2, b at 1 and a at 0.
     */
    public static Data readData(InputStream in)
        throws IOException {
        int sz = readShort(in);

        Data v = new Data(sz);

        int ii;

        for (v.cnt = sz, ii = v.cnt - 1; 0 <= ii; --ii) {
            v.entries[ii] = readPair(in);
        }

        return v;
    }

    private final Data readDataFromInput()
        throws IOException {
        return readData(in);
    }

    public static void writeData(Data data, OutputStream out)
        throws IOException {
        // A null Data is written as an empty count, so it reads back as an empty Data rather than
        // null.
        if (null == data) {
            writeShort(0, out);
            return;
        }

        int sz = data.cnt;

        writeShort(sz, out);
        for (int ii = sz - 1; 0 <= ii; --ii) {
            writePair(data.entries[ii], out);
        }
    }

    protected final void writeData(Data data)
        throws IOException {
        writeData(data, out);
    }

    private final Node readNode()
        throws IOException {
        // Fields are read in the exact order writeNode writes them: id, parentId, lastMod, name,
        // data.
        Node v = new Node();

        v.id = readIntFromInput();
        v.parentId = readIntFromInput();
        v.lastMod = readLongFromInput();
        v.name = readStringFromInput().intern();
        v.data = readDataFromInput();
        return v;
    }

    protected void writeNode(Node nd)
        throws IOException {
        writeInt(nd.id);
        writeInt(nd.parentId);
        writeLong(nd.lastMod);
        writeString(nd.name);
        writeData(nd.data);
    }

    private void loadXML(boolean prepare) throws Exception {
        // Receives the stream rewound to the mark, so the loader sees the "<?xml" header as well.
        RepoXMLLoader repoxmlloader = new RepoXMLLoader(this, prepare);
        repoxmlloader.load(in);
    }

    protected void writeXML(Writer out, CommitData cmt)
        throws IOException {
        // The commit count follows the same rule as writeBin, while the version attribute is
        // always VERSION. Nodes are written only when the instance info has no rootDir property;
        // otherwise only the header and instance info are written.
        int version = null == cmt ? commitCnt : cmt.getVersion() + 1;

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ld);
        out.write(ld);
        out.write("<repository version=\"" + String.valueOf(VERSION) + "\"" +
                  " commitCount=\"" + String.valueOf(version) + "\"" +
                  ">" + ld);

        writeXMLInstanceInfo(out, preSerialiseInstanceInfo(mInstanceInfo), "  ");

        String rootDir = mInstanceInfo.getProperty("rootDir");
        if(rootDir == null) {
            writeXMLChildren(out, 0, "  ");
        }

        out.write("</repository>" + ld);
        out.flush();
    }

    protected void writeXMLChildren(Writer out, int parentId, String indent)
        throws IOException {
        // Children are written from the last array entry to the first. writeXMLNode calls back
        // here for each directory, so nesting depth follows directory depth. A null result writes
        // nothing.
        Node[] nodes = outdb.collectImmediateChildren(parentId, true);
        int count = 0;

        if(null == nodes) return;

        count = nodes.length;
        for(int i = count-1; 0 <= i; i--) {
            writeXMLNode(out, nodes[i], indent);
        }
    }

    protected void writeXMLNode(Writer out, Node node, String indent)
        throws IOException {

        if (node.isDir()) {
            out.write(indent + "<dir name=\"" +
                      entityEscape(node.name) + "\"" +
                      " lastModified=\"" + String.valueOf(node.lastMod) + "\"" +
                      " id=\"" + String.valueOf(node.id) + "\"" +
                      ">" + ld);
            writeXMLChildren(out, node.id, indent + "  ");
            out.write(indent + "</dir>" + ld);

        }
        else { // object
            out.write(indent + "<object name=\"" +
                      entityEscape(node.name) + "\"" +
                      " lastModified=\"" + String.valueOf(node.lastMod) + "\"" +
                      " id=\"" + String.valueOf(node.id) + "\"" +
                      ">" + ld);
            // A null assocName writes an object's top-level pairs without an assoc wrapper; nested
            // DataPairs get one.
            writeXMLData(out,null, node.data, indent + "  ");
            out.write(indent + "</object>" + ld);
        }
    }

    protected void writeXMLData(Writer out, String assocName, Data data, String indent)
        throws IOException {

        if (null == data) return; // don't print anything for null data

        int count = data.cnt;

        // print start line for <assoc> if assocName is not null, and indent up
        String inden = indent;

        if (null != assocName) {
            // Entries inside an assoc are indented one step further than the assoc tag itself.
            inden = inden + "  "; // extra indent if top level is assoc
            out.write(indent + "<assoc name=\"" + entityEscape(assocName) + "\"" +
                      ">" + ld); 
        }

        for (int i = 0; i < count; i++) {
            Node node;
            Pair pr = data.entries[i];

            // An IntPair is written as a reference: its int is looked up as a node id in outdb and
            // written as that node's path. A null value, or an id with no node, writes an empty
            // value.
            if (pr instanceof IntPair) {
                if (null != (pr.getValue())) {
                    node = outdb.get(((IntPair)pr).value.intValue());
                }
                else {
                    node = null;
                }
                if (null == node) {
                    out.write(inden + "<ref name=\"" +
                              entityEscape(pr.name) + "\"" +
                              " value=\"" + "" + "\"" +
                              "/>" + ld);
                }
                else  {
                    out.write(inden + "<ref name=\"" +
                              entityEscape(pr.name) + "\"" +
                              " value=\"" + entityEscape(outdb.formPathString(node)) + "\"" +
                              "/>" + ld);
                }
            }
            else if (pr instanceof DataPair) {
                writeXMLData(out, pr.name, ((DataPair)pr).value, inden);
            }
            else if (pr instanceof StrPair) {
                out.write(inden + "<string name=\"" +
                          entityEscape(pr.name) + "\"" +
                          " value=\"" + entityEscape(((StrPair)pr).value) + "\"" +
                          "/>" + ld);
            }
            else if (pr instanceof BytePair) {
                out.write(inden + "<bytes name=\"" + entityEscape(pr.name) + "\">" + ld);
                out.write(inden + "  ");
                // The Base64 text goes on its own indented line between the bytes tags.
                out.write(Base64.encode(((BytePair)pr).value));
                out.write(ld);
                out.write(inden + "</bytes>" + ld);
            }
        }

        if (null != assocName) {
            out.write(indent + "</assoc>" + ld);
        }
    }

    /**
     * Unlike the binary writer, this writes global variables whatever the property count, and it
     * does not skip userName or password. Password values, including empty ones, are encrypted and
     * written without escapeXml; all other values are escaped.
     */
    protected final void writeXMLInstanceInfo(Writer out, InstanceInfo inst, String indent)
        throws IOException{
        String k;
        String value;
        GlobalVar gv;
        int vcnt;

        String inden = indent + "  ";

        out.write(indent + "<instanceInfo>" + ld);

        for (Enumeration e = inst.propertyNames();
             e.hasMoreElements();) {
            k = (String)e.nextElement();
            out.write(inden + "<instanceInfoProperty" +
                      " name=\"" + escapeXml(k) + "\"" +
                      " value=\"" + escapeXml(inst.getProperty(k)) + "\"" +
                      "/>" + ld);
        }

        // Get Global Variables
        GlobalVarArray gVacry = outdb.getAllGlobalVarVals(null);

        if(gVacry == null || gVacry.getCount() == 0) {
            vcnt = 0;
        }
        else {
            vcnt = gVacry.getCount();

            // write Global Variables as XML
            for (int ii = 0; ii < vcnt; ++ii) {
                gv = gVacry.getNth(ii);
                value = gv.getValue();
                if (gv.getType().equals("Password")) {
                    try {
                        value = com.tibco.security.ObfuscationEngine.encrypt(value.toCharArray());
                    }
                    catch(com.tibco.security.AXSecurityException ase) {
                        mServerTrace.trace(ase);
                    }
                }
                else {
                    value = escapeXml(gv.getValue());
                }
                out.write(inden + "<instanceInfoProperty" +
                          " name=\"" + escapeXml(PREFIX_GLOBAL_SUBSTITUTION_VARIABLE + gv.getName()) + "\"" +
                          " value=\"" + value + "\"" +
                          "/>" + ld);
            }
        }
        out.write(indent + "</instanceInfo>" + ld);
    }

    /**
     * Escapes characters for use in XML attribute values.
     *
     * Escapes < > & ' " and characters below 0x14 -- all others are copied unchanged.
     */
    protected String entityEscape(final String src) {
        // Protected, so subclasses may change how node names and data values are escaped; instance
        // info always calls escapeXml directly.
        return escapeXml(src);
    }

    /**
     * Replaces markup characters with entities and characters below 0x14
     * with numeric character references.
     */
    private String escapeXml(final String src) {
        // Escapes every character below 0x14 as a numeric reference, so a newline becomes "&#10;"
        // and a tab "&#9;"; because '\r' (13) and '\n' (10) are below 0x14, their switch cases are
        // never reached. Characters other than those and the five markup characters are copied as
        // whole runs, which saves one append per character.
        StringBuffer bld = new StringBuffer(src.length());
        String entity;
        int base = -1;
        final int top = src.length();
        boolean inRun = false;
        char[] chars = src.toCharArray();

        for(int ii = 0; ii < top; ++ii) {
            if (0x14 > chars[ii]) {
                entity = "&#" + (int)chars[ii] + ";";
            }
            else {
                switch(chars[ii]) {
                case '<':   entity = "&lt;";   break;
                case '>':   entity = "&gt;";   break;
                case '&':   entity = "&amp;";   break;
                case '\'':  entity = "&apos;";  break;
                case '"':   entity = "&quot;";  break;
                case '\r':  entity = "&#13;";  break;
                case '\n':  entity = "&#10;";  break;
                default:
                    // start a run of characters copied unchanged
                    if(!inRun) {
                        base = ii;
                        inRun = true;
                    }
                    continue;
                }
            }

            // Before an entity is appended, the pending unchanged run from base up to (not
            // including) ii is flushed. Example: in "ab<", index 2 first appends "ab" and then
            // "&lt;".
            if(inRun) {
                bld.append(chars, base, ii - base);
                inRun = false;
            }
            bld.append(entity);
        }

        // Flushes a run that reaches the end of the string, e.g. "a<bc" gives "a&lt;" from the
        // loop and "bc" here.
        if(inRun) {
            bld.append(chars, base, top - base);
        }

        return bld.toString();
    }

    /**
     * Set by read() and used by write() and initInstanceInfo, so a store is written back in the
     * format it was read in.
     */
    int defaultFormat = BIN;
    /**
     * Starts at 1, the value of XML, which is the default version the setFormatVersion doc
     * describes. read() changes it itself only on the binary path.
     */
    int mIncomingVersion = XML;

    /** End-Of-Line string, appropriate to system */
    protected String ld;

    /** Character encoding to use */
    protected static final String enCoding = "UTF-8";

};
