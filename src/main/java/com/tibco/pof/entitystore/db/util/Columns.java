package com.tibco.pof.entitystore.db.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * implements an array of  Column objects, and also keeps the number of 
 * columns of entity and number of  columns used for EntityStore specific purposes.
 * Both entity and extra columns go into here
 */
public class Columns {

    /**
     * Keeps insertion order. put never checks for an existing name, so duplicates can be added.
     */
    public Columns(){
    	cols        = new ArrayList();
    }
	/**
	 * Map
	 */
	public void put( Column pColumn )  throws IllegalArgumentException{
		if (pColumn  instanceof Column){
       Column c = pColumn;
			cols.add( c );
  		}else {
 			 throw new IllegalArgumentException("Class "+pColumn.getClass().getName()+" cannot be added as a value to a Columns ( value should be Column type)");
       }	
    }
    
    public Iterator getIterator() {
    	return cols.iterator(); 	
    }
    
    /**Map
     * throws runtime exception
     */
    public Column get(String pKey){
    	if (pKey instanceof String){
     		for (Iterator iter = cols.iterator(); iter.hasNext();) {
	    		Column c = (Column) iter.next();
	    		if (c.mName.equalsIgnoreCase(pKey))
	    			return c;
	    	}
	    	throw new RuntimeException(" Column "+pKey+ " not found ");
    	}else{
    		 throw new IllegalArgumentException("Class "+pKey.getClass().getName()+" cannot be added as a key to a Columns ( key should be String)");
    	}
		
    }
		
    /**Map
     * returns whether a column with the given name (ignoring case) exists
     */
    public boolean containsKey(String pKey) throws Exception{
    	if (pKey instanceof String){
     		for (Iterator iter = cols.iterator(); iter.hasNext();) {
	    		Column c = (Column) iter.next();
	    		if (c.mName.equalsIgnoreCase(pKey))
	    			return true;
	    	}
	 		  return false;
    	}else{
    		 throw new IllegalArgumentException("Class "+pKey.getClass().getName()+" cannot be added as a key to a Columns ( key should be String)");
    	}
    }
		
 

    /**
     * Map
     * returns names(keys) 
     **/
	 public ArrayList keySet(){
        ArrayList ret = new ArrayList();
		for (Iterator i = cols.iterator(); i.hasNext();) {
	       Column c = (Column) i.next();
	       ret.add(c.mName);
        }
        return  ret;
    }
        
    /**
     * Map
     */
	public int size(){
    	return cols.size();
    }
	
	public void putAll( ArrayList cols ){
      for (Iterator i2 = cols.iterator(); i2.hasNext();){
      	Column c = (Column)i2.next();
      	put( c );
      }
    }  

     /**
      * put all columns from another table
      **/
     public void putAll( Columns corig ){
       // Adds the same Column instances, not copies, so later changes such as isNullable also show
       // in the source.
       for (Iterator i2 = corig.getIterator(); i2.hasNext();){
       	Column c = (Column)i2.next();
       	put( c );
       }
    }  
    
    /**
     * Column does not override equals, so only the very same instance is removed, not one with an
     * equal name.
     */
    public void remove(Column pColumn){
    	cols.remove(pColumn);
    }


    ArrayList cols = new ArrayList();
    /**
     * put never updates these counters. Callers keep them, so their sum can differ from size().
     */
    public int entityDBColumns = 0;
    public int extraDBColumns = 0;

}
