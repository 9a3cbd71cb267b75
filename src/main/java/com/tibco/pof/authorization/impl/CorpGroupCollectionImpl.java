/*
 * Presents the groups of several corporate repositories as one collection. Each query first calls
 * checkOperation on the base class's service operation, letting only ServerNotAvailableException
 * escape and ignoring other failures. List queries then merge results from every repository in
 * list order, while lookups return the first repository's match. Lookups by ID, name and GUID make
 * a first pass with false and, only when the caller asks to ignore failures, a second pass with
 * true. getGroups(Group) asks only the parent's own repository.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpGroupCollection;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CorpGroupCollectionImpl extends AbstractCorpRuntime implements CorpGroupCollection
{
	public CorpGroupCollectionImpl(CorporateRepositoryList crList)
	{
		super(crList);
	}
	
	public String getCorpRuntimeName()
	{
		return "Corporate Group Collection";
	}
	
	/**
	 * Supplies the group service operation of a repository, where the sibling classes pick the
	 * authenticator and role-sync operations.
	 */
	public ServiceOperation getCorpRepoServiceOperation(CorporateRepository corpRepo)
	{
		return corpRepo.getCorpRepoGroupServiceOperation();
	}
	
	/**
	 * Asks every repository in list order to recache its groups; a ServerNotAvailableException
	 * stops the remaining repositories from being recached.
	 */
	public void recacheGroups() throws ServerNotAvailableException
	{
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			corpRepo.recacheGroups();
		}
	}
	
	public Collection getGroups() throws ServerNotAvailableException 
	{
		try
		{
		    // Only ServerNotAvailableException escapes this check; any other exception is
		    // discarded and the query runs anyway.
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
		// Results are appended repository by repository and are not de-duplicated, so a group
		// returned by two repositories appears twice.
		List allGroups = new ArrayList();
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			allGroups.addAll(corpRepo.getGroups());
		}
		return allGroups;
	}

	public Collection getGroups(Group parent) throws ServerNotAvailableException 
	{
		try
		{
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
		// Only the parent's own repository is asked; a null parent fails here with a
		// NullPointerException.
		CorporateRepository corpRepo = parent.getCorporateRepository();
		return corpRepo.getGroups(parent);
	}
	
	public Iterator searchGroups(String addr) throws ServerNotAvailableException 
	{
		try
		{
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
		// Each repository's iterator is drained into one list, so the returned iterator gives all
		// matches of the first repository before those of the next.
		List foundGroups = new ArrayList();
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			Iterator groups = corpRepo.searchGroups(addr);
			while(groups.hasNext())
			{
				foundGroups.add(groups.next());
			}
		}
		return foundGroups.iterator();
	}

	public Group getGroupByID(String id) throws ServerNotAvailableException 
	{
		return getGroupByID(id, false);
	}

	public Group getGroupByID(String id, boolean ignoreFailures) throws ServerNotAvailableException 
	{
		try
		{
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
		// The first pass asks every repository with false, and the first non-null result wins, so
		// list order decides precedence when two repositories know the same ID.
		Group result = null;
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			result = corpRepo.getGroupByID(id, false);
			if( result != null )
				return result;
		}

		// Without ignoreFailures the search ends here; for example, an ID unknown to every
		// repository returns null after a single pass.
		if( ignoreFailures == false )
			return null;
		
		// The second pass repeats the walk passing true and is reached only when ignoreFailures is
		// set and the first pass found nothing.
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			result = corpRepo.getGroupByID(id, true);
			if( result != null )
				return result;
		}
		
		return null;
	}

    public Group getGroupByName(String name) throws ServerNotAvailableException
    {
        return getGroupByName(name, false);
    }

    public Group getGroupByName(String name, boolean ignoreFailures) throws ServerNotAvailableException
    {

        try
        {
            getServiceOperation().checkOperation();
        }
        catch (ServerNotAvailableException e)
        {
            throw e;
        }
        catch (Exception e)
        {
        }
        // Same two-pass order as the ID lookup: list order sets precedence, and the pass with true
        // runs only when ignoreFailures is set.
        Group result = null;
        CorporateRepository corpRepo = null;
        for (Iterator iter = getCorporateRepositories().iterator(); iter.hasNext();)
        {
            corpRepo = (CorporateRepository) iter.next();
            result = corpRepo.getGroupByName(name, false);
            if (result != null)
                return result;
        }

        if (!ignoreFailures)
            return null;

        for (Iterator iter = getCorporateRepositories().iterator(); iter.hasNext();)
        {
            corpRepo = (CorporateRepository) iter.next();
            result = corpRepo.getGroupByName(name, true);
            if (result != null)
                return result;
        }

        return null;
    }
    
	public Group getGroupByGuid(String guid) throws ServerNotAvailableException 
	{
		return getGroupByGuid(guid, false);
	}
	
	public Group getGroupByGuid(String guid, boolean ignoreFailures) throws ServerNotAvailableException 
	{
		try
		{
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
        
        Group result = null;
        CorporateRepository corpRepo = null;
        for (Iterator iter = getCorporateRepositories().iterator(); iter.hasNext();)
        {
            corpRepo = (CorporateRepository) iter.next();
           
            // Repositories that do not expose object GUIDs are skipped in both passes, so if none
            // exposes them the result is null.
            if( corpRepo.isCorpObjectGuidExposed() )
            {
                result = corpRepo.getGroupByGuid(guid, false);
                if (result != null)
                    return result;
            }
        }

		if( ignoreFailures == false )
			return null;
		
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			
			if( corpRepo.isCorpObjectGuidExposed() )
            {
				result = corpRepo.getGroupByGuid(guid, true);
				if( result != null )
					return result;
			}
		}
		
		return null;
	}	

	public Collection getRootGroups() throws ServerNotAvailableException 
	{
		try
		{
		    getServiceOperation().checkOperation();
        }
        catch(ServerNotAvailableException e) {
            throw e;
        }
        catch(Exception e){}
		// Root groups of all repositories are concatenated in list order.
		List rootGroups = new ArrayList();
		CorporateRepository corpRepo = null;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			rootGroups.addAll(corpRepo.getRootGroups());
		}
		return rootGroups;
	}
}
