package com.tibco.objectrepo.util;

/**
* Simple variable-length array of bytes.
*
*/
public class ByteArray {
    private byte[] buffer;
    private int count = 0;
    
    /**
     * Create an empty ByteArray.
     */
    public ByteArray() {
        this(128);
    }
    
    /**
     * Construct a ByteArray with the specified capacity.
     */
    public ByteArray(int capacity) {
        buffer = new byte[capacity];
    }
    
    /**
     * Construct a Bytearray around the specified data.
     * The newly constructed ByteArray's capacity is exactly 
     * the size of the specified byte array.
     */
    public ByteArray(byte[] data) {
        // The data is copied, so later changes to the caller's array do not affect this ByteArray.
        // The copied bytes are counted in size().
        int size = data.length;
        buffer = new byte[size];
        System.arraycopy(data, 0, buffer, 0, size);
        count = size;
    }
    
    /**
     * Inserts the specified byte at the end of this ByteArray, 
     * expanding it if neccessary.
     */
    public void add(byte b) {
        ensureCapacity(count + 1);
        buffer[count++] = b;
    }

    /**
     * Inserts the specified bytes at the end of this ByteArray beginning 
     * at the first byte of the specified byte array.
     * The ByteArray will be expanded if necessary.
     */
    public void add(byte[] data) {
        add(data, data.length);
    }
    
    /**
     * Inserts the specified bytes at the end of this ByteArray beginning 
     * at the first byte of the specified byte array.
     * The ByteArray will be expanded if necessary.
     *
     * @param data is the source of the bytes to be added
     * @param length is the number of bytes to be added
     */
    public void add(byte[] data, int length) {
        add(data, 0, length);
    }
    
    /**
     * Inserts the specified bytes at the end of this ByteArray beginning 
     * at the given offset of the specified byte array.
     * The ByteArray will be expanded if necessary.
     *
     * @param data is the source of the bytes to be added
     * @param offset is the index of the first byte of data to be added
     * @param length is the number of bytes to be added
     */
    public void add(byte[] data, int offset, int length) {
        ensureCapacity(count + length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }
    
    /**
     * Remove the specified byte from this ByteArray.
     */
    public byte remove(int index) {
        // Bytes between count and capacity are still readable here, because the index is checked
        // only against the buffer length and not against size().
        byte removed = buffer[index];
        int numMoved = count - index - 1;
        if (numMoved > 0) {
            System.arraycopy(buffer, index + 1, buffer, index, numMoved);
        }
        // The size shrinks only when the index was inside the stored bytes. An index at or past
        // count returns a stale byte and leaves the array unchanged.
        if (index < count) {
            count--;
        }
        return removed;
    }
    
    /**
     * Replace the specified index with the specified byte.
     */
    public byte set(int index, byte value) {
        // Like remove, the index is checked only against the buffer length, so positions beyond
        // size() can be written without growing size().
        byte prev = buffer[index];
        buffer[index] = value;
        return prev;
    }
    
    /**
     * Set size to zero.
     */
    public void reset() {
        // The old bytes stay in the buffer and the capacity is kept, so the buffer is reused on
        // the next add.
        count = 0;
    }
    
    /**
     * The number of bytes stored in this ByteArray.
     */
    public int size() {
        return count;
    }
    
    /**
     * The total number of bytes this ByteArray can hold
     * without expanding it's internal buffer.
     */
    public int capacity() {
        return buffer.length;
    }
    
    /**
     * Returns a copy of the stored bytes, of size this.size().
     */
    public byte[] getValue() {
        byte[] value = new byte[count];
        System.arraycopy(buffer, 0, value, 0, count);
        return value;
    }
    
    /**
     * Shrinks the buffer to exactly size() bytes, and does nothing if it already fits.
     */
    public void trimToSize() {
        if (buffer.length != count) {
            buffer = getValue();
        }
    }
    
    /**
     * Grows to twice the old length plus one, or to exactly the needed size if that is larger. For
     * example, a capacity of 0 grows to 1 and a capacity of 128 grows to 257, so even a
     * zero-capacity array can grow. Only the first count bytes are copied into the new buffer.
     */
    private void ensureCapacity(int neededCapacity) {
        int capacity = buffer.length;
        if (neededCapacity > capacity) {
            byte[] tmp = buffer;
            int newLength = (capacity * 2) + 1;
            if (newLength < neededCapacity) {
                newLength = neededCapacity;
            }
            buffer = new byte[newLength];
            System.arraycopy(tmp, 0, buffer, 0, count);
        }
    }
}
