/*
 * Keeps the list of corporate repositories, which are child entities of this object, and gives out
 * helper objects for groups, users, authentication and synchronization. Adding a repository checks
 * that its type implements CorporateRepository and that its name is unique, then gives it a
 * numeric ID one above the highest numeric ID so far. The default repository is the first child
 * flagged as default, or else the first child. The five helpers are built lazily, each around this
 * list, and are kept in transient fields.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpAuthenticator;
import com.tibco.pof.authorization.CorpGroupCollection;
import com.tibco.pof.authorization.CorpRoleSynchronizer;
import com.tibco.pof.authorization.CorpUserCollection;
import com.tibco.pof.authorization.CorpUserGroupException;
import com.tibco.pof.authorization.CorpUserSynchronizer;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.EntityNotFoundException;

import java.util.Iterator;
import java.util.List;

public class CorporateRepositoryListImpl extends AbstractLogicalEntity implements CorporateRepositoryList {

	/**
	 * Transient, so these helpers are not serialized; after deserialization each is rebuilt on its
	 * next getter call.
	 */
	protected transient CorpGroupCollection mCorpGroupCollection = null;
	protected transient CorpUserCollection mCorpUserCollection = null;
	protected transient CorpAuthenticator mCorpAuthenticator = null;
	protected transient CorpRoleSynchronizer mCorpRoleSynchronizer = null;
	protected transient CorpUserSynchronizer mCorpUserSynchronizer = null;
	
	public CorporateRepositoryListImpl() {
		mName  = "New CorporateRepositoryListImpl";
	}
	public final Class getEntityType() {
		return com.tibco.pof.authorization.CorporateRepositoryList.class;
	}
 
	
    /**
     * Builds the collection on first use and returns that same instance on each later call; the
     * other four helper getters follow the same pattern.
     */
    public CorpGroupCollection getCorpGroupCollection() {
    	if (mCorpGroupCollection == null){
    		mCorpGroupCollection = new CorpGroupCollectionImpl(this);
    	}
        return mCorpGroupCollection;
    }

    public CorpUserCollection getCorpUserCollection() {
    	if (mCorpUserCollection == null){
    		mCorpUserCollection = new CorpUserCollectionImpl(this);
    	}
        return mCorpUserCollection;
    }

    public CorpRoleSynchronizer getCorpRoleSynchronizer(){
    	if (mCorpRoleSynchronizer == null){
    		mCorpRoleSynchronizer = new CorpRoleSynchronizerImpl(this);	
    	}
        return mCorpRoleSynchronizer;
    }
    public CorpUserSynchronizer getCorpUserSynchronizer(){
    	if (mCorpUserSynchronizer == null){
    		mCorpUserSynchronizer = new CorpUserSynchronizerImpl(this);	
    	}
        return mCorpUserSynchronizer;
    }
    
    public CorpAuthenticator getCorpAuthenticator() {
    	if (mCorpAuthenticator == null){
    		mCorpAuthenticator = new CorpAuthenticatorImpl(this);
    	}
        return mCorpAuthenticator;
    }
	
	/**
	 * Throws CorpUserGroupException if the type is not a CorporateRepository or the name is taken;
	 * otherwise the child is added before its ID and default flag are set.
	 */
	public CorporateRepository addCorporateRepository(Class type, String name) throws CorpUserGroupException{
		
		// make sure the type is a valid CorporateRepository type
		if ( !CorporateRepository.class.isAssignableFrom(type)){
			throw new CorpUserGroupException("Cannot add a Corporate repository ("+type.getName()+") that does not implement CorporateRepository interface.");
		}
		
		// make sure the specified child name is unique
		try {
			// The lookup is used only for its exception: finding a match falls through to the
			// throw, while EntityNotFoundException means the name is free.
			getCorporateRepositoryByName(name);
			// if we get here, the name is not unique
			throw new CorpUserGroupException("Corporate repository with name ("+name+") already exists.");
		} catch (EntityNotFoundException e) {
			// name is unique, do nothing
		}

		CorporateRepository child = (CorporateRepository) addChild(type, name);
		// assign a new unique corp repo ID
		child.setCorpRepoID(generateNewCorpRepoID());
		// Set the new corporate repository as the default if it is the only one
		if (getCorporateRepositories().size() == 1) {
			child.setDefault(true);
		}
		return child;
	}
	
	public CorporateRepository getCorporateRepositoryByName(String name) throws EntityNotFoundException {
		CorporateRepository child = (CorporateRepository) getChildByName(CorporateRepository.class, name);
		if ( child == null){
			throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), CorporateRepositoryList.class, name, null, false);			
		}		
		return child;
	}
	

	
	public CorporateRepository getCorporateRepositoryByRepoID(String corpRepoID) throws EntityNotFoundException {
		// A null ID selects the default repository instead of failing, and that result is null
		// when the list is empty.
		if (corpRepoID == null) return getDefaultCorporateRepository();
	
		Iterator itr = getCorporateRepositories().iterator();
		while (itr.hasNext()) {
			CorporateRepository corpRepo = (CorporateRepository) itr.next();
			if (corpRepoID.equals(corpRepo.getCorpRepoID())) return corpRepo;
		}
		
		throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(), CorporateRepositoryList.class, corpRepoID, null, false);			
		
	}
	
	/**
	 * Returns the first repository with isDefault set; if none has it, returns the first
	 * repository; if the list is empty, returns null.
	 */
	public CorporateRepository getDefaultCorporateRepository() {
		CorporateRepository defaultCorpRepo = null;
		Iterator itr = getCorporateRepositories().iterator();
		boolean first = true;
		while (itr.hasNext()) {
			CorporateRepository corpRepo = (CorporateRepository) itr.next();
			if (first) {
				defaultCorpRepo = corpRepo;
				first = false;
			}
			if (corpRepo.isDefault()) return corpRepo;
		}
		
		return defaultCorpRepo;		
		
	}

	public void setDefaultCorporateRepository(CorporateRepository corpRepo) {
		// Returns at once if the argument is already flagged; otherwise only the repositories
		// whose flag changes are marked for storage.
		if (corpRepo.isDefault()) return;
		Iterator itr = getCorporateRepositories().iterator();
		while (itr.hasNext()) {
			CorporateRepository aCorpRepo = (CorporateRepository) itr.next();
			if (aCorpRepo.equals(corpRepo)) { 
				aCorpRepo.setDefault(true);				
				aCorpRepo.markForStorage();
			}
			else if (aCorpRepo.isDefault()){				
				aCorpRepo.setDefault(false);
				aCorpRepo.markForStorage();
			}
		}    	
	}
	
	public List getCorporateRepositories() {
		return getChildren(CorporateRepository.class);
	}

	/**
	 * Example: existing IDs "0", "2" and "abc" parse to 0, 2 and -1, so the highest is 2 and "3"
	 * is returned; with no repositories the result is "0".
	 */
	protected String generateNewCorpRepoID() {
		int highestID = -1;
		
		Iterator itr = getCorporateRepositories().iterator();
		while(itr.hasNext()) {
			CorporateRepository repo = (CorporateRepository) itr.next();
			String currentRepoID = repo.getCorpRepoID();
			int corpRepoID;
			try {
				corpRepoID = Integer.parseInt(currentRepoID);
			} catch (NumberFormatException e) {
				corpRepoID = -1;
			}
			if (highestID < corpRepoID) highestID = corpRepoID;
		}
		
		
		return String.valueOf(highestID + 1);		
	}
}
