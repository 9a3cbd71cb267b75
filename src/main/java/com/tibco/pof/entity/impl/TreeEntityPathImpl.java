/*
 * Holds an ordered list of tree entities and renders it as a path string. getPathEntityNames walks
 * the list with a one-step lag, so each entity knows its predecessor. Every entity but the last is
 * named through getEntityName, and the last through getLastEntityName, which may return a display
 * name relative to its parent. getFullPath and getAbbreviatedPath join these names with the given
 * separator, using "/" when it is null.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.TreeEntityPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeEntityPathImpl implements TreeEntityPath {
    protected List mPathEntities;

    public TreeEntityPathImpl(List pPathEntities) {
        // The list is held as given, so later changes to it show up in the path.
        mPathEntities = pPathEntities;
    }

    public List getPathEntities() {
        return mPathEntities;
    }
    
    public List getPathEntityNames(boolean pShowDisplayName)
    {
    	Iterator 		i			=	mPathEntities.iterator();
        List	 		entities	=	new ArrayList();
        TreeEntity  previousEntity  =   null;
        TreeEntity  entity      =   null;
        TreeEntity  nextEntity      =   null;
        
        while(i.hasNext())
        {
            // Each entity is named only on the next pass, once it is known not to be the last; an
            // empty list yields no names.
            nextEntity	    =	(TreeEntity)i.next();
            
            if(entity != null)
            {
                entities.add(getEntityName(entity,previousEntity,pShowDisplayName));
            }
            previousEntity	= 	entity;
            entity		    =	nextEntity;
        }
        if(entity != null)
        {
            entities.add(getLastEntityName(entity,previousEntity,pShowDisplayName));
        }
    	return entities;
    }
    
    protected String getEntityName(TreeEntity pEntity, TreeEntity pPreviousEntity, boolean pShowDisplayName)
    {
        return pEntity.getName();
    }
    
    protected String getLastEntityName(TreeEntity pEntity, TreeEntity pPreviousEntity, boolean pShowDisplayName)
    {
        if(pShowDisplayName)
        {
            return pEntity.getDisplayName(pPreviousEntity);
        }
        return pEntity.getName();
    }

    public String getFullPath(String pSeparator,boolean pShowDisplayName)
    {
        return join(getPathEntityNames(pShowDisplayName), pSeparator != null ? pSeparator : "/");
    }
    
    public String getAbbreviatedPath(String pSeparator,boolean pShowDisplayName)
    {
        List	 				names					    = getPathEntityNames(pShowDisplayName);
        List                    abbreviatedNames            = new ArrayList();

        // The first two and last two names are kept, and each name in between becomes its own
        // "...". With six names, indices 2 and 3 give "a/b/.../.../e/f"; four or fewer are never
        // abbreviated.
        for(int i=0;i<names.size();i++)
        {
            if(i < 2)
            {
                abbreviatedNames.add(names.get(i));
            }
            else if(i > names.size() - 3)
            {
                abbreviatedNames.add(names.get(i));
            }
            else
            {
                abbreviatedNames.add("...");
            }
        }
        return join(abbreviatedNames, pSeparator != null ? pSeparator : "/");
    }
    
    public static String join(List aList, String aSeperator) 
    {                                
        StringBuffer      		result      		=   new StringBuffer();
        int                     listEnd             =   aList.size()-1;

        for (int index=0; index<aList.size(); index++) 
        {
            // Every element must be non-null because toString is called on it; an empty list
            // yields "".
            result.append(aList.get(index).toString());
            if (index<listEnd) {
                result.append(aSeperator);
            }
        }

        return result.toString();
    }
    
    public String toString() 
    {
    	return getFullPath(null,true);
    }

}
