/*
 * Holds per-machine deployment settings for a component: service mode, startup, login, JVM sizes,
 * failure-reset limits, events and two option lists. processAssoc fills the fields from a
 * repository Assoc and resolves option references through the MapperContext. loadPof then writes
 * them into the container configuration, its first service-container binding, the service
 * configuration (through each event) and the service archive as deployment descriptors. getXML
 * renders the same state for the subclasses' toXML.
 */
package com.tibco.pof.upgrade.data;

import com.tibco.archive.build.MutableServiceArchive;
import com.tibco.archive.helpers.NameValuePair;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.objectrepo.NotFoundException;
import com.tibco.objectrepo.mapper.MapperContext;
import com.tibco.pof.admindomain.build.MutableContainerConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.security.AXSecurityException;
import com.tibco.security.ObfuscationEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MachineBinding
{
    String name;
    
    /**
     * Package-private. Everything except name, machine and component starts from the field
     * defaults declared at the end of the class.
     */
    MachineBinding(
        String name,
        String machine,
        Component c
    )
    {
        this.name = name;
        this.machine = machine;
        component = c;
        
        return;
    }
    
    public void processAssoc( 
        Assoc mbAssoc,
        MapperContext mc
    )
    {
        // Each flag is true only for the exact value shown, so a missing key gives false.
        NTService = "runAsService".equals( mbAssoc.get("runCmd") );
        
        startOnReboot = "Automatic".equals( mbAssoc.get("activation") );
        // The value is copied as is, so a missing activation key replaces the "Automatic" default
        // with null. user, password, classpath and the three size strings are likewise overwritten
        // with null when their keys are absent.
        startupType = (String)mbAssoc.get("activation");
        
        user = (String) mbAssoc.get("userID");
        password =(String) mbAssoc.get("password");
                
        extraClassPath = (String) mbAssoc.get("classdirs");
        
        maxJVMSize = (String) mbAssoc.get("javaMaxSize");
        initialJVMSize = (String) mbAssoc.get("javaMinSize");
        threadStackSize = (String) mbAssoc.get("threadStackSize");
        
        String resetIntervalType = (String) mbAssoc.get("resetIntervalType");
        
        // resetFailType keeps its default "Second" unless the key is present.
        if( null != resetIntervalType )
        {
            resetFailType = resetIntervalType;
        }
        
        try 
        {
            // A missing or non-numeric value makes the Integer constructor throw. The exception is
            // swallowed, so the previous value (4 by default) stays; "10" gives 10.
            resetFailCnt = new Integer( (String) mbAssoc.get("resetCount") ).intValue();
        }
        catch (Exception e) 
        {}
        
        try 
        {
            resetFailInt = new Integer( (String) mbAssoc.get("resetInterval") ).intValue();
        } 
        catch (Exception e) 
        {}

        // Custom options go to customValues and adapter options to adapterOptions. A lookup
        // returns null when the field holds no GlobalName, and then nothing is added. Entries are
        // appended to the existing lists, so calling processAssoc twice adds them twice.
        loadAdapterOptions( lookupAssoc(mbAssoc, "customOptions", mc), mc, customValues  );
        loadAdapterOptions( lookupAssoc(mbAssoc, "adapterOptions", mc), mc, adapterOptions  );
        
        return;
    }

    /**
     * The leading digits give the units, and the last character picks a decimal multiplier: k is
     * 1000, m is 1000000 and g is 1000000000. So "512k" gives 512000 and "64" gives 64. Any other
     * last character returns the units alone, for example "512x" gives 512. null gives 0, and text
     * starting with a non-digit such as "x1" gives 0. An empty or all-blank string falls through
     * to Integer.parseInt and throws NumberFormatException.
     */
    public int convertStringToInt( String val )
    {
        if( null == val )
        {
            return 0;
        }
        
        String candidate = val.trim();
        
        int i = 0;
        int len = candidate.length();
        int units = 0;
        
        for( ; i<len; i++ )
        {
              candidate.charAt( i );
              
              // The first non-digit ends the number. Characters between it and the last one are
              // ignored, so "12k3" gives 12.
              if( false == Character.isDigit( candidate.charAt(i) ) )
              {
                  if( 0 == i )
                  {
                      return 0;
                  }
                  
                  units = Integer.parseInt( candidate.substring(0, i) );
                  // the unit suffix is read from the last character
                  char scale = candidate.charAt( len-1 );
                  
                  switch( scale )
                  {
                      case 'k':
                      case 'K':
                          return units * 1000;
                          
                      case 'm':
                      case 'M':
                          return units * 1000000;

                      case 'g':
                      case 'G':
                          return units * 1000000000;
                          
                      default:
                          return units;
                  }
              }
        }
        
        return Integer.parseInt( candidate );       
    }
    
    /**
     * Same rules as convertStringToInt, computed in long so large sizes such as "4g" keep their
     * value.
     */
    private long convertStringToLong( String val )
    {
        if( null == val )
        {
            return 0;
        }
        
        String candidate = val.trim();
        int len = candidate.length();
        int i = 0;
        
        // Counts the leading digits. If every character is a digit the whole string is parsed, so
        // "256" gives 256. An empty string reaches Long.parseLong and throws
        // NumberFormatException.
        while( i < len && Character.isDigit( candidate.charAt(i) ) )
        {
            i++;
        }
        
        if( i == len )
        {
            return Long.parseLong( candidate );
        }
        
        if( 0 == i )
        {
            return 0;
        }
        
        long units = Long.parseLong( candidate.substring(0, i) );
        
        switch( candidate.charAt( len-1 ) )
        {
            case 'k':
            case 'K':
                return units * 1000L;
                
            case 'm':
            case 'M':
                return units * 1000000L;

            case 'g':
            case 'G':
                return units * 1000000000L;
                
            default:
                return units;
        }
    }
    
    /**
     * Writes into cfg first, then its first service-container binding, then each event's rule into
     * serviceCfg, then the option lists into sa, and finally the reset limits into serviceCfg. cfg
     * must already hold at least one binding. Otherwise NotFoundException is thrown after cfg has
     * been partly written. AXSecurityException can come from encrypting the password.
     */
    public void loadPof( 
        MutableContainerConfiguration cfg, 
        MutableServiceConfiguration serviceCfg, 
        List oldNames,
        MutableServiceArchive sa 
    ) throws AXSecurityException, NotFoundException
    {
        cfg.setCreateNTService( NTService );
        cfg.setName( name );
        cfg.setUniqueName( oldNames );
        cfg.setDescription( description );

        if( null != initialJVMSize )
        {
            // Heap sizes are passed in millions of bytes, truncated. "512m" gives 512000000 /
            // 1000000 = 512 and "4g" gives 4000. "512k" gives 0, which the check below skips,
            // leaving the configuration's own value.
            int initialMB = (int)( convertStringToLong( initialJVMSize ) / 1000000 );
            
            if( initialMB > 0 )
            {
                cfg.setInitialJVMHeapSize( initialMB );
            }
        }
        
        if( null != threadStackSize )
        {
            // The stack size is passed in thousands: "256k" gives 256000 / 1000 = 256. A plain
            // "256" gives 0 and is not set.
            int sz = convertStringToInt( threadStackSize ) / 1000;

            if( sz > 0 )
            {
                cfg.setJVMThreadStackSize( sz );
            }
        }
        
        if( null != maxJVMSize )
        {
            int sz = (int)( convertStringToLong( maxJVMSize ) / 1000000 );
            
            if( sz > 0 )
            {
                cfg.setMaximumJVMHeapSize( sz );
            }
        }
        
        if( null != password )
        {
            // Values beginning with "#" or "!#" are passed through. Any other value is encrypted
            // first, and the field keeps the encrypted text afterwards.
            if( false == (password.startsWith("!#") || password.startsWith("#")) )
            {
                password = ObfuscationEngine.encrypt(password.toCharArray());
            }

            cfg.setPassword( password.toCharArray() );
        }
        
        cfg.setResetFailureCount( resetFailCnt );
        cfg.setResetFailureInterval( resetFailInt );
        cfg.setStartOnBoot( startOnReboot );
        cfg.setStartupType( startupType );
        cfg.setLogin( user );
        
        List mbList = cfg.getServiceContainerBindings();
        
        if( mbList.isEmpty() )
        {
            throw new NotFoundException( "Expected binding was not found for " + name );
        }
        
        // Only the first binding in the list gets the classpath and name; any others are left
        // unchanged.
        MutableServiceContainerBinding mutableSCB = (MutableServiceContainerBinding) mbList.get(0);
        
        mutableSCB.setAppendToClassPath( extraClassPath );
        mutableSCB.setName( getName() );
        
        // Each event adds its own rule to serviceCfg, in list order.
        for( Iterator it = events.iterator(); it.hasNext(); )
        {
            ComponentEvent event = (ComponentEvent) it.next();
            event.loadPof( serviceCfg );
        }
        
        //Runtime Variables: custom values
        if( null != customValues && ! customValues.isEmpty() )
        {
            // Each custom value becomes one name/value pair in a descriptor named "Runtime
            // Variables". The descriptor is added only when the list is non-null and non-empty.
            NameValuePairs nvPairs = new NameValuePairs( "Runtime Variables" );
            AdapterOption custom;
            
            for( Iterator it = customValues.iterator(); it.hasNext(); )
            {
                custom = (AdapterOption)it.next();
                nvPairs.addNameValuePair( 
                    new NameValuePair( 
                        custom.getName(), 
                        custom.getValue(),
                        custom.getDescription(),
                        true
                    )
                );
            }
            
            sa.addDeploymentDescriptor( nvPairs );
        }

        //Adapter SDK Properties
        if( null != adapterOptions && 
            ! adapterOptions.isEmpty() )
        {
            // Built the same way as the runtime-variable descriptor, but from adapterOptions.
            NameValuePairs nvPairs = new NameValuePairs( "Adapter SDK Properties" );
            AdapterOption opt;
            
            for( Iterator it = adapterOptions.iterator(); it.hasNext(); )
            {
                opt = (AdapterOption)it.next();
                nvPairs.addNameValuePair( 
                    new NameValuePair( 
                        opt.getName(), 
                        opt.getValue(),
                        opt.getDescription(),
                        true
                    )
                );
            }
            
            sa.addDeploymentDescriptor( nvPairs );
        }
        
        // The reset limits reach both cfg and serviceCfg.
        serviceCfg.setResetCount( resetFailCnt );
        serviceCfg.setResetInterval( resetFailInt );
        
        //not converting resetFailType.
        
        return;
    }
    
    /**
     * Resolves each reference held by h through mc and wraps the resolved Assoc in an
     * AdapterOption appended to al. A null h adds nothing, but al must be non-null whenever h has
     * references.
     */
    private void loadAdapterOptions( 
        Assoc h, 
        MapperContext mc, 
        ArrayList al 
    )
    {
        if( null == h )
        {
            return;
        }
        
        Iterator it = h.getReferences();
        AssocPair ap;
        Assoc adapterOptions;
        AdapterOption opt;
        
        while( it.hasNext() )
        {
            ap = (AssocPair) it.next();
            adapterOptions = mc.get( (GlobalName) ap.getValue() );
            opt = new AdapterOption( adapterOptions );
            al.add( opt );            
        }
        
        return;
    }
    
    public ArrayList getEvents()
    {
        return events;
    }

    
    public void setEvents( ArrayList events )
    {
        this.events = events;
    }
    
    /**
     * Null events are ignored. The list set through setEvents must be non-null, because add is
     * called on it directly.
     */
    public void addEvent( ComponentEvent event )
    {
        if( null != event )
        {
            events.add( event );
        }
        return;
    }

    public Component getComponent()
    {
        return component;
    }

    public String getMachine()
    {
        return machine;
    }
    
    public String getName()
    {
    	return name;
    }
    
    public ArrayList getCustomValues()
    {
        return customValues;
    }

    
    /**
     * The value is dropped without notice when either cv or the list is null.
     */
    public void addCustomValue( AdapterOption cv )
    {
        if( null != cv )
        {
            if( null != customValues )
            {
                customValues.add( cv );
            }
        }
        return;
    }
    public void setCustomValues( ArrayList customValues )
    {
        this.customValues = customValues;
    }

    
    public String getDescription()
    {
        return description;
    }

    
    public void setDescription( String description )
    {
        this.description = description;
    }

    
    public boolean isNTService()
    {
        return NTService;
    }

    
    public void setNTService( boolean service )
    {
        NTService = service;
    }

    
    public String getPassword()
    {
        return password;
    }

    
    public void setPassword( String password )
    {
        this.password = password;
    }

    
    /**
     * Returns the same value as getResetFailCnt.
     */
    public int isResetFailCnt()
    {
        return resetFailCnt;
    }

    
    public void setResetFailCnt( int resetFailCnt )
    {
        this.resetFailCnt = resetFailCnt;
    }

    public int getResetFailInt()
    {
        return resetFailInt;
    }

    
    public void setResetFailInt( int resetFailInt )
    {
        this.resetFailInt = resetFailInt;
    }

    
    public String getResetFailType()
    {
        return resetFailType;
    }

    
    public void setResetFailType( String resetFailType )
    {
        this.resetFailType = resetFailType;
    }

    
    public boolean isStartOnReboot()
    {
        return startOnReboot;
    }

    
    public void setStartOnReboot( boolean startOnReboot )
    {
        this.startOnReboot = startOnReboot;
    }

    
    public String getUser()
    {
        return user;
    }

    
    public void setUser( String user )
    {
        this.user = user;
    }
    
    /**
     * Returns the Assoc that the field names through a GlobalName. Returns null when the field is
     * absent or holds any other type.
     */
    private static  Assoc lookupAssoc(
        Assoc a, 
        String field,
        MapperContext mc
    )
    {
        Assoc result = null;
        Object obj = a.get( field );
        if( null != obj && obj instanceof GlobalName )
        {
            GlobalName gn = (GlobalName) obj;
            result = mc.get( gn );
        }
        return result;
    }


    public String getExtraClassPath()
    {
        return extraClassPath;
    }

    
    public void setExtraClassPath( String extraClassPath )
    {
        this.extraClassPath = extraClassPath;
    }

    
    public String getInitialJVMSize()
    {
        return initialJVMSize;
    }

    
    public void setInitialJVMSize( String initialJVMSize )
    {
        this.initialJVMSize = initialJVMSize;
    }

    
    public String getMaxJVMSize()
    {
        return maxJVMSize;
    }

    
    public void setMaxJVMSize( String maxJVMSize )
    {
        this.maxJVMSize = maxJVMSize;
    }

    
    public String getThreadStackSize()
    {
        return threadStackSize;
    }

    
    public void setThreadStackSize( String threadStackSize )
    {
        this.threadStackSize = threadStackSize;
    }

    
    public ArrayList getAdapterOptions()
    {
        return adapterOptions;
    }

    
    public void setAdapterOptions( ArrayList adapterOptions )
    {
        this.adapterOptions = adapterOptions;
    }
    
    public void addAdapterOption( AdapterOption option )
    {
        if( null != option )
        {
            if( null != adapterOptions )
            {
                adapterOptions.add( option );
            }
        }
        return;
    }

    
    public int getResetFailCnt()
    {
        return resetFailCnt;
    }

    

    
    public String getStartupType()
    {
    	return startupType;
    }

    
    public void setStartupType( String startupType )
    {
    	this.startupType = startupType;
    }

    
    public abstract String toXML();

    
    /**
     * Optional settings appear only when non-null, followed by each event's XML and then both
     * option lists. Each option list sits inside its container tags, which are still written when
     * the list is null. Values are not escaped.
     */
    protected String getXML()
    {
        StringBuffer buf = new StringBuffer();
 
        buf.append( "  <machine>" + machine + "</machine>\n" );
 
        if( null != description )
        {
            buf.append( "  <description>" + description + "</description>\n" );
        }

        buf.append( "  <NTService>" + NTService + "</NTService>\n" );
         buf.append( "  <startOnReboot>" + startOnReboot + "</startOnReboot>\n" );
        buf.append( "   <startupType>" + startupType + "</startupType>\n" );
        if( null != user )
        {
            buf.append( "  <user>" + user + "</user>\n" );        
        }
        
        if( null != password )
        {
            // Here only a leading "#" skips encryption, so a value starting with "!#" is
            // encrypted, while loadPof passes it through. The result is stored back into the
            // field. After toXML, getPassword and a later loadPof therefore see the encrypted
            // text.
            if( ! password.startsWith("#") )
            { 
                try
                {
                    password = ObfuscationEngine.encrypt( password.toCharArray() );
                }
                catch( AXSecurityException e )
                {
                    //the password keeps its current value.
                }
            }
            
            buf.append( "  <password>" + password + "</password>\n" );        
        }

        buf.append( "  <resetFailCnt>" + resetFailCnt + "</resetFailCnt>\n" );
        buf.append( "  <resetFailInt>" + resetFailInt + "</resetFailInt>\n" );
        buf.append( "  <resetFailType>" + resetFailType + "</resetFailType>\n" );
        
        if( null != extraClassPath )
        {
            buf.append( "  <extraClassPath>" + extraClassPath + "</extraClassPath>\n" );
        }

        if( null != initialJVMSize )
        {
            buf.append( "  <initialJVMSize>" + initialJVMSize + "</initialJVMSize>\n" );
        }
 
        if( null != maxJVMSize )
        {
            buf.append( "  <maxJVMSize>" + maxJVMSize + "</maxJVMSize>\n" );
        }
 
        if( null != threadStackSize )
        {
            buf.append( "  <threadStackSize>" + threadStackSize + "</threadStackSize>\n" );
        }
        
 
        ComponentEvent ce;
        
        for( Iterator it = events.iterator(); it.hasNext(); )
        {
            ce = (ComponentEvent) it.next();
            buf.append( ce.toXML() );
        }
        
        buf.append( "<customValues>\n" );
        {
            AdapterOption cv;
            if( null != customValues )
            {
                for( Iterator it = customValues.iterator(); it.hasNext(); )
                {
                    cv = (AdapterOption)it.next();
                    buf.append( cv.toString() );
                }
            }
        }
        buf.append( "</customValues>\n" );
        
        buf.append( "<adapterOptionValues>\n" );
        {
            AdapterOption opt;
            if( null != adapterOptions )
            {
                for( Iterator it = adapterOptions.iterator(); it.hasNext(); )
                {
                    opt = (AdapterOption)it.next();
                    buf.append( opt.toString() );
                }
            }
        }
        buf.append( "</adapterOptionValues>\n" );
        
        return buf.toString();
    }
    
    /**
     * Defaults: reset count 4, reset interval 300, reset type "Second" and startup type
     * "Automatic". processAssoc may overwrite them.
     */
    String description = null;
    String machine;
    Component component;
    boolean NTService = false;
    boolean startOnReboot = false;
    String startupType = "Automatic";
    String user = null;
    String password = null;
    int resetFailCnt = 4;
    int resetFailInt = 300;
    String resetFailType = "Second";

    String extraClassPath;
    String initialJVMSize;
    String maxJVMSize;
    String threadStackSize;
    /**
     * Holds ComponentEvent objects; loadPof and getXML cast each element to that type.
     */
    ArrayList events = new ArrayList();
    
    //Runtime Variables: custom values
    ArrayList customValues = new ArrayList();

    //Adapter SDK Properties
    ArrayList adapterOptions = new ArrayList();
}
