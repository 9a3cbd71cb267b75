/*
 * Makes local repository instances for tests through a RepoFactory limited to local instances in a
 * given directory. create makes an empty instance and returns its URL, the path of name.dat in
 * that directory. imported builds on create and loads an export file into the new instance through
 * a client.
 */
package com.tibco.testsupport;

import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.importexport.ImportFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Local repository instances in a test's directory, made through RepoFactory as the programs make them. */
public final class LocalRepos {

    private LocalRepos() { }

    /** The factory settings for local instances in dir. */
    public static Properties properties(Path dir) {
        Properties p = new Properties();
        p.setProperty("repoFactory.instanceFilter", "local");
        p.setProperty("repoFactory.localInstanceDir", dir.toString());
        return p;
    }

    /** Creates an empty local instance in dir; returns its URL. */
    public static String create(Path dir, String name) throws Exception {
        Files.createDirectories(dir);
        RepoFactory f = new RepoFactory(properties(dir));
        // The instance is created from default settings for the given name; the factory is
        // destroyed right after.
        f.createNewInstance(null, f.makeDefaultedInstanceInfo(null, name), null);
        f.destroy();
        // For example, dir /tmp/r and name a give the URL /tmp/r/a.dat.
        return dir.resolve(name + ".dat").toString();
    }

    /** Creates a local instance in dir holding the export file's content; returns its URL. */
    public static String imported(Path dir, String name, File exp) throws Exception {
        String url = create(dir, name);
        // The user name is appended to the URL as ":userName=test".
        RepoClient c = RepoFactory.newClient(url + ":userName=test");
        ImportFile.doImport(c, exp, true, null, false, true, false, false);
        // The client is destroyed before returning, so callers open their own client on the URL.
        c.destroy();
        return url;
    }
}
