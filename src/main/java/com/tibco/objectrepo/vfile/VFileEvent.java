package com.tibco.objectrepo.vfile;

import java.util.Calendar;
import java.util.Date;

/**
 * An event which indicates a non-refresh change has occured to an object in a remote local symetrical factory.
 *
 * @see com.tibco.objectrepo.vfile.VFileFactory
 */
public class VFileEvent
{

   /**
    * Event type is the virual file was added ie created.
    */
    public static final int OBJECT_ADDED = 1;
   
   /**
    * Event type is the virual file was removed ie deleted.
    */
    public static final int OBJECT_REMOVED = 2;
   
   
   /**
    * Event type is the virual file was updated.
    */
    public static final int OBJECT_CHANGED = 3;
   
   /**
    * Event type is the virual file was renamed.
    */
    public static final int OBJECT_RENAMED = 4;      

   /**
    * Event type is the virual file property was updated.
    */
    public static final int OBJECT_PROPERTY_CHANGED = 5;

   /**
    * Event indicating a factory rollback.
    */
    public static final int OBJECT_ROLLBACK = 6;
       
   /**
    * Event indicating a factory save.
    */
    public static final int OBJECT_SAVED = 7;   

    /**
     * Event indicating a file was added on a refresh.
     */
    public static final int OBJECT_REFRESH_ADDED = 8;

   /**
    * Event indicating a file was removed on a refresh.
    */
    public static final int OBJECT_REFRESH_REMOVED = 9;

   /** @see #getType() */
   private int type;    

   /** @see #getTime() */
   private long time; 

   /** @see #getPath() */
   private String path; 

   /** @see #getRenamedPath() */
   private String renamedPath; 

   /** @see #getVFile() */    
   private VFile vFile;

   /**
    * Simple event without paths.
    * <P>
    * @param vFile the VFile that the event occured one
    * @param time the time in millis
    * @param type the type of event
    */
   public VFileEvent( VFile vFile, long time, int type )
   {
      this.vFile=vFile;
      this.time=time;
      this.type=type;
   }  

   /**
    * Creates a full event setting the path and rename.
    * <P>
    * @param vFile the VFile that the event occured one
    * @param time the time in millis
    * @param type the type of event
    * @param  path in relation to VFile
    * @param renamedPath only used in rename operations
    */
   public VFileEvent( VFile vFile, 
                      long time, 
                      int type, 
                      String path,
                      String renamedPath )
   {
      this.vFile=vFile;
      this.time=time;
      this.type=type;
      this.path=path;
      this.renamedPath=renamedPath;      
   } 

   /**
    * getVFile returns the VFile the virtual file event occured on.
    * <P>
    * @return the VFile that the virtual file event occured on.
    */
   public VFile getVFile()
   {
      return this.vFile;
   }  

   /**
    * When the virtual file events happenned.
    * <P>
    * @return the time when the virtual file events happenned.
    */       
   public long getTime()
   {
      return this.time;
   }
   
   /**
    * Type of virtual file event.
    * <P>
    * @see #OBJECT_ADDED
    * @return the type of virtual file event
    */
   public int getType()
   {
      return this.type;
   }

   /**
    * Path that changed.
    * <P>
    * @return the vpath that the event occured on. or NULL if it was the factory
    */
   public String getPath()
   {
      return this.path;
   }

   /**
    * Where a virtual component/object/stream moved from.
    * <P>
    * @return the old vpath of the virtual component/object/stream.
    */
   public String getRenamedPath()
   {
      return this.renamedPath;
   }

   /**
    * toString() returns a short string representation of the event and its data.
    * <P>
    * Format is
    *   type time [path [old path]]
    * @return a short string representation of the event and its data.
    */
   @Override
   public String toString()
   {
      // The 100 chars are only an initial capacity; the buffer grows for long paths.
      StringBuffer buf=new StringBuffer(100);
      buf.append("EventType="+getTypeAsString(type));
      buf.append("    ");
      buf.append("EventTime=");
      putTimeInBuf( new Date(time), buf );
      buf.append("    ");
      // Save and rollback events are factory-wide, so no path is printed for them. Every other
      // type prints the path, which shows as "null" when it was never set.
      if ((type!=OBJECT_SAVED) && 
          (type!=OBJECT_ROLLBACK) )
      {
         buf.append("EventObject="+path);
         // The old path is printed only for renames; other types leave renamedPath unused.
         if (type==OBJECT_RENAMED)
         {
            buf.append("    ");
            buf.append("RanamedFrom="+renamedPath);
         }
      }
      return buf.toString();
   }


   /**
    * get a hybrid string representation of a type.
    * @see #OBJECT_ADDED
    */
   static public String getTypeAsString( int type )
   {
      switch (type)
      {
         case OBJECT_ADDED:
            return "ADDED";
         case OBJECT_REMOVED:
            return "DELETED";
         case OBJECT_REFRESH_ADDED:
            return "REPRESH ADDED";
         case OBJECT_REFRESH_REMOVED:
            return "REFRESH REMOVED";
         case OBJECT_CHANGED:
            return "UPDATED";
         case OBJECT_RENAMED:
            return "RENAMED";
         case OBJECT_PROPERTY_CHANGED:
            return "PROPERTY CHANGED";
         case OBJECT_SAVED:
            return "SAVED";
         case OBJECT_ROLLBACK:
            return "ROLLEDBACK";
         default:
            return "UNKNOWN EVENT";
      }
   }

   /**
    * To display the date as month/day/year hour:minute:second.
    */
   static public void putTimeInBuf( Date time, StringBuffer buf )
   {
      if (null==time)
      {
         buf.append("NEVER");
         return;
      }
      // Uses the default time zone and locale, so the same millis can print differently on other
      // hosts.
      Calendar cal=Calendar.getInstance();
      cal.setTime(time);
      // Calendar.MONTH is zero-based
      putIntInBuf(buf,cal.get( Calendar.MONTH )+1, 2 );
      buf.append('/');
      putIntInBuf(buf,cal.get( Calendar.DAY_OF_MONTH ), 2 );
      buf.append('/');
      // Width 2 keeps only the last two digits of the year, e.g. 2024 prints as "24".
      putIntInBuf(buf,cal.get( Calendar.YEAR ), 2 );
      buf.append(' ');
   
      putIntInBuf(buf,cal.get( Calendar.HOUR_OF_DAY ), 2 );
      buf.append(':');
      putIntInBuf(buf,cal.get( Calendar.MINUTE ), 2 );
      buf.append(':');
      putIntInBuf(buf,cal.get( Calendar.SECOND ), 2 );
   }      

   /**
    * To display the lowest digits of an int in a string buffer with a fixed number of digits.
    */
   static public void putIntInBuf( StringBuffer buf, int _i, int wid )
   {
      // Writes exactly wid digits, filled from the right and padded with leading zeros. Higher
      // digits are dropped, e.g. 7 with width 2 gives "07" and 123 with width 2 gives "23".
      int off=buf.length();
      // Grows the buffer first so setCharAt can write into the new tail positions.
      buf.setLength(off+wid);
      for (int i=(off+wid-1); i>=off; i--)
      {
         buf.setCharAt(i,(char)('0'+(_i%10)));
         _i/=10;
      }
   }      


}
