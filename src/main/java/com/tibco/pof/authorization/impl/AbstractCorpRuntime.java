/*
 * Builds one composite service operation out of the per-repository operations of a corporate
 * repository list, and starts and stops it as a unit. The composite is created lazily and cached
 * in mCompositeServiceOp. A listener registered in the constructor tears it down and rebuilds it
 * whenever a corporate repository changes, so it follows the current list. Subclasses decide which
 * operation, if any, each repository contributes.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.CorpRuntime;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.serviceop.CompositeServiceOperation;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.authorization.serviceop.impl.AbstractCompositeServiceOperation;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityListener;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityNotFoundException;

import java.util.List;

abstract public class AbstractCorpRuntime implements CorpRuntime {

    protected CorporateRepositoryList mCorpRepoList = null;
    /**
     * Null until first requested, and null again briefly during onCorpRepoChange;
     * getServiceOperation rebuilds it whenever it is null.
     */
    protected CompositeServiceOperation mCompositeServiceOp = null;

    public AbstractCorpRuntime(CorporateRepositoryList objects) {
        mCorpRepoList = objects;

        // restart the service operations whenever a corporate repository changes
        EntityListenerManager.addEntityListener(
                CorporateRepository.class, new EntityListener() {

            public void onAdd(Entity entity, boolean remoteChange) {
            }

            // Only changes trigger a rebuild; added or removed repositories leave the running
            // composite as it is until a later change.
            public void onChange(Entity entity, boolean remoteChange) {
                onCorpRepoChange();
            }

            public void onRemove(Entity entity, boolean remoteChange) {
            }
        });

    }

  protected class CorpCompositeServiceOp
          extends AbstractCompositeServiceOperation {

      public String getName() {
          return "Composite Service Operaton for " + getCorpRuntimeName();
      }

      public String getDisplayName() {
          return getName();
      }

      public String getDescription() {
          return getName();
      }
  }



    public CompositeServiceOperation getServiceOperation() {
        if (mCompositeServiceOp == null) {
            mCompositeServiceOp = new CorpCompositeServiceOp();
            for (CorporateRepository repo : (List<CorporateRepository>) getCorporateRepositories()) {
                ServiceOperation op = getCorpRepoServiceOperation(repo);
                // A null operation means the repository contributes nothing; a list with no usable
                // repositories still yields an empty composite.
                if (op != null) {
                    mCompositeServiceOp.addServiceOperation(op);
                }
            }
        }

        return mCompositeServiceOp;
    }

    public abstract ServiceOperation getCorpRepoServiceOperation(CorporateRepository repo);

    public void init() {
        getServiceOperation().startOperation();
    }

    public void destroy() {
        getServiceOperation().stopOperation();
    }


    public CorporateRepositoryList getCorporateRepositoryList() {
        return mCorpRepoList;
    }


    protected List getCorporateRepositories() {
        return getCorporateRepositoryList().getCorporateRepositories();
    }

    protected CorporateRepository getCorporateRepository(String name)
    throws EntityNotFoundException {
       return getCorporateRepositoryList().getCorporateRepositoryByName(name);

    }

    protected void onCorpRepoChange() {
        // Stops the old composite before dropping it; if none was built yet, destroy first builds
        // one and stops it. Clearing the field then makes init build a fresh composite from the
        // current repositories and start it.
        destroy();
        mCompositeServiceOp = null;
        init();
    }
}
