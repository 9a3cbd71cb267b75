/*
 * Migrates from a repository server's file store while keeping the server's own data, lock and
 * node-map files out of the migration. The excluded paths are fixed at construction from the
 * instance name and are checked in qualify before the base filter. reload discards cached file
 * state so the tree can be walked again.
 */
package com.tibco.objectrepo.tool;

import com.tibco.infra.repository.RepoClient;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.mapper.MapperRegistry;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;

import java.io.FileFilter;
import java.io.OutputStream;

public class AE4RepoServerMigrator extends AE4Migrator {

  public AE4RepoServerMigrator(RepoClient client, String destInstance, String[] vFilesPaths,
      int mgOption, OutputStream validationOutput,
      MapperRegistry reg, DefaultSchemaProvider smg, boolean bProjectBased, FileFilter filter,
      boolean createRootDir, String instance) throws ObjectRepoException {
    super(client, destInstance, vFilesPaths, mgOption, validationOutput, reg, smg, bProjectBased, filter, createRootDir);
    mInstanceName = instance;

    // A null name or vcrepo uses only the defaults; any other name, such as prod, also excludes
    // /prod.dat and /prod.lck.
    if ((null == mInstanceName) || mInstanceName.equals("vcrepo")) {
      this.mPatterns = defaultPatterns;
    } else {
      this.mPatterns = (new String[] {
                      "/vcrepo.dat",
                      "/vcrepo.lck",
                      "/" + mInstanceName + ".dat",
                      "/" + mInstanceName + ".lck",
                      "/nodeIdMap.map"
                      });
    }
  }

  /**
   * Clears the file factory's cache when it has one, and otherwise refreshes the root directory,
   * so a later walk sees the current files.
   */
  public void reload() {
    if (mFactory instanceof FileFactory) {
      ((FileFactory) mFactory).clearCache();
    } else {
      mFactory.getRootDirectory().refresh();
    }
  }

  @Override
  protected boolean qualify(String path) {
    if (this.mPatterns != null) {
      for (int i = 0; i < this.mPatterns.length; i++) {
        // Paths are matched exactly; every pattern carries the leading slash that visitFiles always
        // adds to the paths it checks.
        if (mPatterns[i].equals(path)) {
          return false;
        }
      }
    }
    return super.qualify(path);
  }

  String mInstanceName = null;
  final static String[] defaultPatterns = (new String[] {
                                    "/vcrepo.dat",
                                    "/vcrepo.lck",
                                    "/nodeIdMap.map"
                                    });
  String[] mPatterns;
}
