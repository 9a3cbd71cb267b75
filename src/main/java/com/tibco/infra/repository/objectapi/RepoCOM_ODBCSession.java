/*
 * Wraps an ODBC session object in its own high-level Assoc holding server, user and password
 * members, and hands that Assoc to the superclass save. Wrapping reads the three values and the
 * object type from a given Assoc. The two creating constructors require a non-empty server and
 * build a new Assoc; the longer one also adds user and password when they are not null. Getters
 * read the Assoc, setters replace its members, and the extended-property methods swap it for the
 * Assoc their helper returns, which is the one save passes on.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;

/**
 *
 * Models a reference object of a CORE COM_ODBCSession object.
 *
 */
public class RepoCOM_ODBCSession extends RepoStandardObject implements RepoInterface{

  /**
   * This class keeps its own Assoc, separate from any the superclass holds. save passes this one
   * explicitly, so whatever it holds at that moment is what the superclass receives.
   */
  private Assoc assoc = null;           // High level CORE association - this provides methods to access members
                                        //     and extended attributes

  private String server = null;         // Cached server attribute
  private String password = null;        // Cached password attribute
  private String user = null;          // Cached user attribute

  /**
  * Primary constructor used to wrap the
  * return value of a CORE get object call.
  */
  protected RepoCOM_ODBCSession(RepoClient client, String name, Assoc assoc) throws Exception
  {
      // An empty repo type is passed up here; the real type is taken from the objectType member
      // through setObjectType below.
      super(client, name, "");
      try {
       this.assoc = new Assoc();
       this.assoc = assoc;
       server = (String) this.assoc.get("server");
       password = (String) this.assoc.get("password");
       user = (String) this.assoc.get("user");
       setObjectType((String) this.assoc.get("objectType"));

      }catch (Exception e){
        throw e;
      }
   }


  /**
  * Constructor for object creation.
  * Simply caches a High level Assoc to be passed to a successful object creation
  */
  public RepoCOM_ODBCSession(RepoClient client, String name, String repoType, String server,
      String user, String password) throws Exception
  {
      super(client, name, repoType);
      try {
       assoc = new Assoc();
       this.password = password;
       this.user = user;

       this.server = server;
	// server is mandatory: null or empty throws before the Assoc gets any member, while a null
	// user or password is simply left out.
	if( this.server == null )
	    throw new RepoExceptionObject( "Session " + name +
				      " cannot have a NULL server attribute" );
	if( this.server.equals( "" ) )
	    throw new RepoExceptionObject( "Session " + name +
				      " cannot have an empty server attribute" );
       if( this.password != null )
           assoc.append( "password", this.password );
       if( this.server != null )
	    assoc.append( "server", this.server ); 
       if( this.user != null )
	    assoc.append( "user", this.user );
       setObjectType(repoType);
       bObjectAdded = true;
	
      }catch (Exception e){
        throw e;
      }
   }
  
   /**
  * Constructor (2) for object creation.
  * Simply caches a High level Assoc to be passed to a successful object creation
  */
  public RepoCOM_ODBCSession(RepoClient client, String name, String repoType, String server) throws Exception
  {
      super(client, name, repoType);
      try {
	assoc = new Assoc();

       this.server = server;
       if( this.server == null )
	    throw new RepoExceptionObject( "Session " + name +
				      " cannot have a NULL server attribute" );
       if( this.server.equals( "" ) )
	    throw new RepoExceptionObject( "Session " + name +
				      " cannot have an empty server attribute" );
       if( this.server != null )
	    assoc.append( "server", this.server );
       setObjectType(repoType);
       bObjectAdded = true;
	
      }catch (Exception e){
        throw e;
      }
   }  
    //**************************************************************
    // Inspection/Validation Methods
    //***************************************************************
    @Override
    public String toString(){
            String tmp = super.toString();
            // Only server and user are printed; the password member is not included.
            tmp = tmp + "server    = " + (String) assoc.get("server") + "\n";
            tmp = tmp + "user      = " + (String) assoc.get("user") + "\n";
   return tmp;
   }

    /**
      * Get the server attribute
    */
   public String getServer(){
      return (String) assoc.get("server");
   }


    /**
      * Get the user attribute
    */
   public String getUser(){
      return (String) assoc.get("user");
   }

   public String getPassword(){
      return (String) assoc.get("password");
   }

   /**
    * Passing null removes the password member without writing a new one, which clears it; setUser
    * behaves the same way.
    */
   public void setPassword( String pw ) throws Exception
   {
       try {
	this.password = pw;
	if( assoc.get( "password" ) != null )
	  assoc.remove( "password" );
	if( this.password != null )
	    assoc.append( "password", this.password );
       } catch( Exception e ) {
	   throw e;
       }
   }
   
   public void setUser( String u ) throws Exception
   {
       try {
	this.user = u;
	if( assoc.get( "user" ) != null )
	  assoc.remove( "user" );
	if( this.user != null )
	    assoc.append( "user", this.user );
       } catch( Exception e ) {
	   throw e;
       }
   }

   /**
    * Unlike user and password, server cannot be cleared. Null throws RepoException and empty
    * throws RepoExceptionObject, and in both cases nothing changes.
    */
   public void setServer( String s ) throws Exception
   {
       try {
	if( s == null )
	    throw new RepoException( "Cannot assign a NULL value to the server attribute ..." );
	if( s.equals("") )
	    throw new RepoExceptionObject( "Cannot assign an empty value to the server attribute ..." );
	this.server = s;
	if( assoc.get( "server" ) != null )
	  assoc.remove( "server" );
	assoc.append( "server", this.server );
       } catch( Exception e ) {
	   throw e;
       }
   }
   //**********************************************************
    // PUBLIC: GETTERS/SETTERS for the Extended Attributes
    //**********************************************************

  public String getExtendedProperty( String Name ) throws Exception
  {
    try {
	return RepoStandardObject.getExtendedProperty( assoc, Name );
    } catch( Exception e ) {
	throw e;
    }
  }
  
  public Hashtable getExtendedProperties() throws Exception
  {
      try {
	  Hashtable ht;
	  
	  ht = new Hashtable();
	  return RepoStandardObject.getExtendedProperties( assoc );
      } catch( Exception e ) {
	  throw e;
      }
  }
  
  /**
   * The helper's returned Assoc replaces this object's Assoc, so later getters and save use that
   * result; the update and delete methods do the same.
   */
  public void createExtendedProperty( String name, String value ) throws Exception
  {
      try {
	  assoc =
	      RepoStandardObject.createExtendedProperty( assoc, name, value );
      } catch( Exception e ) {
	  throw e;
      }
  }
  
  public void updateExtendedProperty( String name, String value ) throws Exception
  {
      try {
	  assoc =
	      RepoStandardObject.updateExtendedProperty( assoc, name, value );
      } catch( Exception e ) {
	  throw e;
      }
  }
  
  public void deleteExtendedProperty( String name ) throws Exception
  {
      try {
	  assoc = RepoStandardObject.deleteExtendedProperty( assoc, name );
      } catch( Exception e ) {
	  throw e;
      }
  }

   /**
    * Sends this class's Assoc, including every setter and property change made so far, to the
    * superclass save.
    */
   public void save() throws Exception
   {
      try {
	  super.save( assoc );
      } catch( Exception e ) {
	  throw e;
      }
   }
}//End class RepoCOM_ODBCSession
