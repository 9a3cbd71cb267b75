/*
 * Builds the wire form of a statement and holds the fields that readers and the SAzSPriv classes
 * fill in after construction. The constructor fixes prefix, data, kind, flags and resources and
 * computes the checksum once; bufLength and toBuffer derive the byte layout from these, while the
 * package-visible fields may be replaced later.
 */
package com.tibco.security;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

/**
 * Storage shared by the statement classes: the statement data with its prefix, kind, flags and
 * validity dates, and the fields read from the data once its signature is verified.
 * toBuffer() writes the layout that ContextPriv.statementFromBuffer reads: the prefix, a null
 * byte, kind and flags bytes, the timestamp and expiration as big-endian 8-byte milliseconds,
 * the data, then the 16-byte checksum of the data. The signature argument is not kept.
 */
class StatementPriv {

    static final int KIND_AUTHENTICATION = 0;
    static final int KIND_AUTHORIZATION = 1;
    static final int FLAG_SIGNED = 1;
    static final int FLAG_ENCRYPTED = 2;
    /** Set on every buffer written here; the reader clears it. */
    static final int FLAG_DATED = 0x10;
    static final int CHECKSUM_LENGTH = 16;

    ContextPriv mContext;
    boolean mReplayed;
    Date mTimeStamp;
    Date mExpiration;
    String mName;
    Hashtable[] mProps;
    byte[] mExtraInfo;
    byte[] mCheckSum;

    private final String mPrefix;
    private final byte[] mData;
    private final int mKind;
    private final int mFlags;
    private final Resource[] mResources;

    StatementPriv(String prefix, byte[] data, String signature, int kind, Date timeStamp, Date expiration,
            int flags, Resource[] resources, ContextPriv context) {
        mPrefix = prefix;
        // Null data becomes an empty array, so the layout and the checksum always cover a real
        // array.
        mData = data == null ? new byte[0] : data;
        mKind = kind;
        mTimeStamp = timeStamp;
        mExpiration = expiration;
        mFlags = flags;
        mResources = resources;
        mContext = context;
        // The data array is kept without a copy and its checksum is taken now, so changing the
        // caller's array afterwards would leave mCheckSum stale.
        mCheckSum = checkSum(mData);
    }

    /** The 16-byte digest of data. */
    static byte[] checkSum(byte[] data) {
        md5 digest = new md5();
        digest.md5_init();
        digest.md5_append(data);
        byte[] out = new byte[CHECKSUM_LENGTH];
        digest.md5_finish(out);
        return out;
    }

    int bufLength() {
        // Example: a prefix of ab and 10 data bytes give 2 + 1 + 2 + 8 + 8 + 10 + 16 = 47 bytes.
        return prefixBytes().length + 1 + 2 + 8 + 8 + mData.length + CHECKSUM_LENGTH;
    }

    byte[] toBuffer() {
        byte[] prefix = prefixBytes();
        byte[] b = new byte[bufLength()];
        int i = 0;
        System.arraycopy(prefix, 0, b, i, prefix.length);
        i += prefix.length;
        b[i++] = 0;
        b[i++] = (byte) mKind;
        // The stored flags stay as given; only the written byte carries FLAG_DATED.
        b[i++] = (byte) (mFlags | FLAG_DATED);
        // A missing date is written as 0 milliseconds.
        i = putLong(b, i, mTimeStamp == null ? 0 : mTimeStamp.getTime());
        i = putLong(b, i, mExpiration == null ? 0 : mExpiration.getTime());
        System.arraycopy(mData, 0, b, i, mData.length);
        i += mData.length;
        System.arraycopy(mCheckSum, 0, b, i, CHECKSUM_LENGTH);
        return b;
    }

    /**
     * Writes v most significant byte first and returns the next free index. Example: v = 258 gives
     * 00 00 00 00 00 00 01 02.
     */
    private static int putLong(byte[] b, int i, long v) {
        for (int j = 0; j < 8; j++)
            b[i++] = (byte) (v >>> 8 * (7 - j));
        return i;
    }

    private byte[] prefixBytes() {
        try {
            // The prefix is measured in UTF-8 bytes, not chars, so a non-ASCII prefix takes more
            // room; UTF-8 is always supported, so the catch is never reached.
            return mPrefix == null ? new byte[0] : mPrefix.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The statement data, without prefix, dates or checksum. */
    byte[] internalBuffer() {
        return mData;
    }

    String getPrefix() {
        return mPrefix;
    }

    String getPrincipalName() {
        return mName;
    }

    Date getTimeStamp() {
        return mTimeStamp;
    }

    Date getExpiration() {
        return mExpiration;
    }

    Hashtable[] getProperties() {
        return mProps;
    }

    byte[] getExtraInfo() {
        return mExtraInfo;
    }

    boolean getReplayed() {
        return mReplayed;
    }

    Resource[] getResource() {
        return mResources;
    }
}
