package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.repository.InstanceInfo;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

/** Transient Generic Editor
 * 
 * A specialized editor that uses a Transient Repository Client (TRC)
 * and wraps a repository client (the edited repository).
 * 
 * The TRC accumulates all changes to the repository during an editing
 * session and at Save time replays all changes to the edited repository.
 * 
 * There is only one initialization property, the underlying edit repository.
 * 
 * @see TransientClient
 * @see ChangeJournal
 *
 */

public class TransientGenericEditor extends GenericEditor{

    private transient RepoClient editedRepository;
    private transient TransientClient transientClient;
    
    public TransientGenericEditor(){
        super();
    }

//================= OVERRIDE BASE CLASS METHODS =============    
    
    /** Override the superclass destroy method.
     * Clears the reference to the edited repository.
     */

    public void destroy() {
        // The edited repository is cleared and the superclass detaches from the transient client
        // here, as the overriding setRepository does nothing once editedRepository is null.
        editedRepository = null;
        super.setRepository(null, getRepositoryInfo());
        super.destroy();
    }
    
    /** Override the superclass setRepository method.
     *   Set the edited repository to use as an initialization property and
     *   set up the Transient Repository Client as a wrapper to the edited repository.
     *   Pass the TRC to the superclass the  setRepository method.
     */
    
    public void setRepository(RepoClient edit_repo, InstanceInfo edit_instanceInfo ){
    	// A new client and journal are made only when the repository changes, so calling this
    	// again with the same one keeps pending edits.
    	if (this.editedRepository!=edit_repo){
	        try{
	            TransientClient client = new TransientClient(edit_repo);
	            client.setChangeJournal(new ChangeJournal());
	            super.setRepository(client, edit_instanceInfo);
	            transientClient = client;
	            this.editedRepository = edit_repo;
	        }catch(RepoException ex){
	            // On failure the error is only printed; the superclass keeps its previous
	            // repository.
	            ex.printStackTrace( System.err );
	        }
    	}
    }
    
    public void save() throws RepoException
    {
        // All journaled events are replayed to the edited repository, and then a fresh journal
        // starts so the same changes are not replayed twice on the next save.
        transientClient.getChangeJournal().replay(editedRepository);
        transientClient.setChangeJournal(new ChangeJournal());
    }
    
}


/* end of file */
