package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoEvent;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*
 * This class descibes the change on the repository 
 * It consists of list of RepoEvent objects and list of 
 * changed nodes.  
 */
class ChangeJournal {
    /**
     * Structural events (create, rename, delete) in the order they arrived; content changes are
     * kept apart in dirtyNodes.
     */
    private ArrayList /*<RepoEvent>*/ events;
    /**
     * Changed object nodes as a set, so that repeated changes to one node replay its data only
     * once.
     */
    private HashSet /*<RepoObjectNode>*/ dirtyNodes;
            
    ChangeJournal() {
        events = new ArrayList();
        dirtyNodes = new HashSet();
    }
    
    /**
     * registers single repository event in the journal
     * @param event repository change event
     */
    public void addEvent( RepoEvent event ) {
        // 4: change, 2: delete
        if ( event.getType() == RepoEvent.NODE_UPDATED ) {
            // Only the latest data matters for a change, so it is not queued as an event.
            dirtyNodes.add( event.getNode() );
        } else {
            if ( event.getType() == RepoEvent.NODE_DELETED ) {
                // A deleted node no longer has data to apply, so any change pending for it is
                // dropped.
                dirtyNodes.remove( event.getNode() );
            }
            events.add( event );
        }
    }
    
    /**
     * Applies chages described by this journal to real repository
     * @param repo RepoClient instance to apply change to 
     * @throws RepoException anything can go wrong here
     */
    public void replay(RepoClient repo) throws RepoException {
        // Structure goes first so that created or renamed nodes exist under their new names before
        // their data is written.
        replayEvents( repo );
        applyNodeData( repo );
    }
    
    /*
     * replay node data content events for changed nodes
     */
    private void applyNodeData( RepoClient repo ) throws RepoException {
        Iterator it = dirtyNodes.iterator();
        while( it.hasNext() ) {
            RepoObjectNode node = (RepoObjectNode)it.next();
            GlobalName name = node.getName();
            // get the same node in another instance of repository
            RepoObjectNode target = (RepoObjectNode)repo.getNode( name, false, false, false, true );
            Assoc data = node.getData();
            System.out.println( "Change "  +name+  " value "  +data );
            target.setData( data );
        }
    }
    
    /*
     * replays create, delete and rename events
     */
    private void replayEvents(RepoClient repo) throws RepoException {
        // Replayed in recorded order, because a rename or delete can depend on an earlier create.
        for( int k=0, n=events.size(); k<n; k++ ) {
            RepoEvent event = (RepoEvent)events.get( k );
            // 1: create, 3: rename, 2: delete
            switch ( event.getType() ) {
            case RepoEvent.NODE_CREATED:
                replayCreate( repo, event );
                break;
            case RepoEvent.NODE_RENAMED:
                replayRename( repo, event );
                break;
            case RepoEvent.NODE_DELETED:
                replayDelete( repo, event );
                break;
            }
        }
    }
    
    /*
     * replay single rename event
     */
    private void replayRename( RepoClient repo, RepoEvent event ) throws RepoException {
        RepoNode node = repo.getNode( event.getOldName(), false, false, false, true );
        // The event's actor is the new name; the node is found under its old name.
        node.renameNode( event.getActor() );
    }
    
    /*
     * replays single delete event
     */
    private void replayDelete( RepoClient repo, RepoEvent event ) throws RepoException {
        RepoNode node = repo.getNode( event.getActor(), false, false, false, true );
        node.deleteNode();
    }
    
    /*
     * replays single create event
     */
    private void replayCreate( RepoClient repo, RepoEvent event ) throws RepoException {
        GlobalName name = event.getActor();
        RepoNode node = event.getNode();
        if ( node instanceof RepoObjectNode ) {
            // Object nodes are recreated with the data they hold now, not the data they had when
            // the event was recorded.
            repo.createObject( name, ((RepoObjectNode)node).getData() );
        } else {
            repo.createDirectory( name ) ;
        }
    }
}
