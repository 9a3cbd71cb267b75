/*
 * Decodes the reply field of Rendezvous messages for synchronization requests and converts
 * ServerInfo to and from message form. getReply chooses a decoding by method code: commit bounds
 * produce a CommitDataPack or null, and server info goes through getServerInfo, which builds each
 * instance with createInstanceInfo. appendServerInfoReqArg writes properties under pairs and
 * instances with '.' replaced by '$' in keys, and the readers turn '$' back into '.'.
 */
package com.tibco.repo;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.OperationFailedException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.ServerInfo;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.Enumeration;
import java.util.Vector;

final class SyncRemote {
	static final int FETCH_OLD_COMMIT_DATA = 1;
	static final int GET_SERVER_INFO = 2;
		
	static final String USER_NAME_FOR_SYNC = "userNameForSync";
	
	static final String PARAM_CURRENT_COMMIT_NUM = "currentcommitnum";
	static final String PARAM_INTERESTED_INSTANCENAME = "interestedinstancename";
	static final String PARAM_COMMIT_NUM_FROM = "commitnumfrom";
	static final String PARAM_COMMIT_NUM_TO = "commitnumto";
	
	static final String PARAM_SERVER_VERSION = "serverversion";
	static final String PARAM_PREFIX_REGIONAL_SUBJECT = "prefixregionalsubject";
	
  /**
   * Unknown method codes yield null. For code 39 a message reply is replaced by its auth field,
   * and any other reply passes through unchanged.
   */
  protected static Object getReply(TibrvMsg msg, int method) throws TibrvException, RepoException {
    Object reply = msg.get("reply");
    switch (method) {
      case FETCH_OLD_COMMIT_DATA: {
      	if (reply instanceof TibrvMsg){ 
        	TibrvMsg msgReply = (TibrvMsg)reply;
        	
        	int commitNumFrom = Remote.getIntArg(msgReply, PARAM_COMMIT_NUM_FROM, -1);
        	int commitNumTo = Remote.getIntArg(msgReply, PARAM_COMMIT_NUM_TO, -1);
        	// A missing bound defaults to -1 and fails, so from=5 with no to field throws.
        	if (commitNumFrom < 0 || commitNumTo < 0){
        		throw new OperationFailedException("Invalid commit nubmers are included in the synchronization reply");
        	}
        	
        	CommitDataPack pack;
        	// Bounds of 0 and 0 return a null pack without reading the cd field.
        	if (commitNumFrom == 0 && commitNumTo == 0){
        		pack = null;
        	} else {
		        CommitData cd = Remote.getCommitDataArg(msgReply, "cd");
		        pack = new CommitDataPack(commitNumFrom, commitNumTo, cd);
        	}
        	reply = pack;
        } else {
        	throw new OperationFailedException("Can not sychronize old commit data from the master server");
        }
        break;
      }
      
      case GET_SERVER_INFO:{
      	if (reply instanceof TibrvMsg){
      		reply = getServerInfo((TibrvMsg)reply);
      	} else {
        	throw new OperationFailedException("Can not getting synchronization information from the master load balancing server");
        }
      	break;
      }
      
      case 39: {
        if (reply instanceof TibrvMsg) {
          TibrvMsg msgReply = (TibrvMsg)reply;
          reply = msgReply.get("auth");
        }
        break;
      }
      default:
      	reply = null;
      	break;
    }
    return reply;
  }
  
  /**
   * Returns null when pairs is absent or not a message. When instances is missing or not a
   * message, the ServerInfo gets no instances set.
   */
  static ServerInfo getServerInfo(TibrvMsg msg) throws TibrvException{
  	Object obj = msg.get("pairs");
  	
  	if (obj instanceof TibrvMsg){
  		TibrvMsg pair = (TibrvMsg)obj;
  		
      ServerInfo si = new ServerInfo();
      int nums = pair.getNumFields();
      for (int loop=0; loop< nums; loop++){
        TibrvMsgField ele = pair.getFieldByIndex(loop);
        
        // Skips a field whose data, not whose name, is the string instances.
        if ("instances".equals(ele.data.toString()))
        	continue;
        
        // Reverses the '$' encoding, so a field a$b becomes property a.b.
        si.setProperty(ele.name.replace('$', '.'), ele.data.toString());
      }

  		obj = msg.get("instances");
  		if (obj instanceof TibrvMsg){
  			TibrvMsg ninstances = (TibrvMsg)obj;
  			
  			Vector v = new Vector();
  			nums = ninstances.getNumFields();
  			for(int loop=0; loop<nums; loop++){
  				TibrvMsgField ele = ninstances.getFieldByIndex(loop);
  				// Fields whose data is not a message are ignored.
  				if (ele.data instanceof TibrvMsg){
  					InstanceInfo ni = createInstanceInfo((TibrvMsg)ele.data);
  					
  					if (ni != null){
  						v.add(ni);
  					}
  				}
  			}
  			
  			// An empty instances message still yields a zero-length array, not null.
  			InstanceInfo[] instances = new InstanceInfo[v.size()];
  			if (v.size() > 0){
  				v.copyInto(instances);
  			}
  			
				si.setInstances(instances);
  		}
  		
  		return si;
  	} else {
  		return null;
  	}
  }
  
  /**
   * Copies each non-null field as a string property and turns '$' back into '.' in names.
   */
  static InstanceInfo createInstanceInfo(TibrvMsg ninstance) throws TibrvException{
  	InstanceInfo info = new InstanceInfo();
  	
  	int nums = ninstance.getNumFields();
  	for(int loop=0; loop<nums; loop++){
  		TibrvMsgField pair = ninstance.getFieldByIndex(loop);
  		if (pair != null){
  			info.setProperty(pair.name.replace('$', '.'), pair.data.toString());
  		}
  	}
  	
  	return info;
  }
  
    /**
     * Adds pairs and instances to msg even when they stay empty. Each non-null instance becomes
     * one field named instance, and '.' in keys becomes '$' so that getServerInfo can reverse it.
     */
    public static void appendServerInfoReqArg(TibrvMsg msg, ServerInfo serverInfo) throws TibrvException  {
    TibrvMsg pair = new TibrvMsg();
    msg.add("pairs", pair);
    for(Enumeration e= serverInfo.keys(); e.hasMoreElements(); ){
      String key= (String)e.nextElement();
      pair.add(key.replace('.', '$'), serverInfo.get(key));
    }
    
    TibrvMsg ninstances = new TibrvMsg();
    msg.add("instances", ninstances);
    // A null instances array still leaves an empty instances sub-message.
    InstanceInfo[] instances = serverInfo.getInstances();
    if (instances != null){
	    for (int loop=0; loop < instances.length; loop++){
		    InstanceInfo ni = instances[loop];
		    if (ni != null){
			    TibrvMsg instance = new TibrvMsg();
			    ninstances.add("instance", instance);
			    
			    for(Enumeration e= ni.keys(); e.hasMoreElements(); ){
		      	String key= (String)e.nextElement();
		      	instance.add(key.replace('.', '$'), ni.get(key));
		    	}
		    }
	    }
    }
  }
}
