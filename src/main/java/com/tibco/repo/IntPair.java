/*
 * A Pair whose value is a nullable Integer. getValue hands out a new Integer or null, and size
 * counts 4 for a value and 0 for null.
 */
package com.tibco.repo;

public final class IntPair extends Pair {
    
    Integer value;
    
    IntPair(String name, int value) {
        super(name);
        this.value = new Integer(value);
    }


    IntPair(String name, Integer value) {
        super(name);
        this.value = value;
    }
    
    public Object getValue() {
        return (null != value) ? new Integer(value.intValue()) : null;
    }
    
    public void setValue(Integer v) {
        value = v;
    }
    
    public boolean nullVal() {
        return (null == value);
    }
    
    /**
     * True when the value equals any element, so {1, 5} matches 5. A null array, a null value or
     * an empty array gives false.
     */
    public boolean valueEquals(int[] a) {
        if (null == a || null == value) {
            return false;
        }
        int tempInt = value.intValue();
        
        for (int i = 0; i < a.length; i++) {
            if (tempInt == a[i]) {
                return true;
            }
        }
        return false;
    }
    
    protected Object clone() throws CloneNotSupportedException {
        // The clone shares the same Integer, which is immutable.
        return new IntPair(name, value);
    }
    
    protected int size() {
        return (value == null) ? 0 : 4;
    }
    
}
