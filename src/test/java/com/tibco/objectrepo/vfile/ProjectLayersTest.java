/*
 * Reads and saves global variables through ObjectProvider over several VFileFactory layers: a zip
 * archive, memory, a shared-library overlay of local directories, and a repository instance file.
 * Variables live in defaultVars.substvar files under defaultVars/, with each folder of a
 * variable's path becoming a subfolder. They are referenced in substitute() as %%path/Name%%.
 * Other tests cover listener removal during an event, refusal of the filesystem root, the
 * overlay's existence check by full URI, and a repository directory's child count.
 */
package com.tibco.objectrepo.vfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.object.ObjectProvider;
import com.tibco.objectrepo.vfile.memfile.MemVFileFactory;
import com.tibco.objectrepo.vfile.sharedlibrary.ImportVFileFactoryImpl;
import com.tibco.objectrepo.vfile.streamfile.FileFactory;
import com.tibco.objectrepo.vfile.tibrepo.RepoVFileFactory;
import com.tibco.objectrepo.vfile.zipfile.ZipVFileFactory;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Global variables read and saved through each kind of project file layer. */
class ProjectLayersTest {

    /**
     * A fresh directory for each test.
     */
    @TempDir
    Path dir;

    /**
     * A substvar document defining Host as lib.org and Port as 8080; the zip and overlay tests
     * read it.
     */
    static final String HOST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<repository xmlns="
            + "\"http://www.tibco.com/xmlns/repo/types/2002\"><globalVariables><globalVariable>"
            + "<name>Host</name><value>lib.org</value></globalVariable><globalVariable><name>Port"
            + "</name><value>8080</value></globalVariable></globalVariables></repository>";

    @Test
    void zipProjectIsRead() throws Exception {
        Path zip = dir.resolve("p.zip");
        try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(os)) {
            // Explicit entries for each parent folder of the substvar file.
            for (String d : List.of("defaultVars/", "defaultVars/net/")) {
                z.putNextEntry(new ZipEntry(d));
            }
            // Because the file sits under net/, its variables are named net/Host and net/Port.
            z.putNextEntry(new ZipEntry("defaultVars/net/defaultVars.substvar"));
            z.write(HOST.getBytes("UTF-8"));
        }
        ObjectProvider op = new ObjectProvider(new ZipVFileFactory(zip.toString()));
        // Example: "%%net/Host%%:%%net/Port%%" becomes "lib.org:8080".
        assertEquals("lib.org:8080", op.substitute("%%net/Host%%:%%net/Port%%"));
    }

    @Test
    void memoryProjectKeepsSavedVariables() throws Exception {
        MemVFileFactory mem = new MemVFileFactory();
        ObjectProvider op = new ObjectProvider(mem);
        op.setDefaultVar("A", "1", null);
        // The path x/y/B is stored under defaultVars/x/y/, as the next assertion checks.
        op.setDefaultVar("x/y/B", "2", null);
        op.saveDefaultVars(null);
        assertTrue(mem.exists("defaultVars/x/y/defaultVars.substvar"));
        // A new provider on the same factory reads the saved values: "%%A%%-%%x/y/B%%" gives
        // "1-2".
        assertEquals("1-2", new ObjectProvider(mem).substitute("%%A%%-%%x/y/B%%"));
        // Refreshing the existing provider must keep the same values.
        op.refreshDefaultVars(op.getDefaultProjectId());
        assertEquals("1-2", op.substitute("%%A%%-%%x/y/B%%"));
    }

    @Test
    void sharedLibraryOverlayIsReadAndOverriddenLocally() throws Exception {
        Path lib = dir.resolve("lib/defaultVars");
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("defaultVars.substvar"), HOST);
        Files.createDirectories(dir.resolve("local"));
        FileFactory local = new FileFactory(dir.resolve("local").toString());
        ImportVFileFactoryImpl overlay = new ImportVFileFactoryImpl(local);
        overlay.setImportedFactories(new VFileFactory[] {new FileFactory(dir.resolve("lib").toString())});

        ObjectProvider op = new ObjectProvider(overlay);
        // Host comes only from the library layer, so it is marked imported.
        assertTrue(op.getDefaultVar("Host").isImported());
        op.setDefaultVar("Host", "local.org", null);
        op.saveDefaultVars(null);
        // The local factory is saved before its file is read from disk below.
        local.save();

        String saved = Files.readString(dir.resolve("local/defaultVars/defaultVars.substvar"));
        // The local file holds only the override, and the library file is left untouched.
        assertTrue(saved.contains("local.org") && !saved.contains("8080"), saved);
        assertEquals(HOST, Files.readString(lib.resolve("defaultVars.substvar")));
        ObjectProvider again = new ObjectProvider(overlay);
        // Host now comes from the local layer and Port still from the library, giving
        // "local.org:8080", and Host is no longer imported.
        assertEquals("local.org:8080", again.substitute("%%Host%%:%%Port%%"));
        assertFalse(again.getDefaultVar("Host").isImported());
    }

    @Test
    void repositoryInstanceStoresPasswordsEncrypted() throws Exception {
        Path dat = dir.resolve("inst.dat");
        // Global variables are kept as instanceInfoProperty entries whose names carry the
        // __GLOBAL_SUBSTITUTION_VARIABLE__ prefix.
        Files.writeString(dat, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<repository version=\"2\" commitCount=\"1\"><instanceInfo>"
                + "<instanceInfoProperty name=\"repoFactory.instanceFilter\" value=\"local\"/>"
                + "<instanceInfoProperty name=\"version\" value=\"5.1.1\"/>"
                + "<instanceInfoProperty name=\"__GLOBAL_SUBSTITUTION_VARIABLE__Host\" value=\"repo.org\"/>"
                + "</instanceInfo></repository>");
        // The instance URL is the file path followed by :userName=fred.
        String url = dat + ":userName=fred";
        RepoVFileFactory repo = new RepoVFileFactory(url);
        ObjectProvider op = new ObjectProvider(repo);
        assertEquals("repo.org", op.substitute("%%Host%%"));
        // The long form of setDefaultVar gives db/Pwd the type "Password".
        op.setDefaultVar("db/Pwd", "tiger", null, true, false, "Password", null, null);
        op.saveDefaultVars(null);
        // The instance is saved and closed before its file is read back.
        repo.save();
        repo.destroy();

        String text = Files.readString(dat);
        // The stored value starts with "#!", and the plain text must not appear anywhere in the
        // file.
        assertTrue(text.contains("__GLOBAL_SUBSTITUTION_VARIABLE__db/Pwd\" value=\"#!"), text);
        assertFalse(text.contains("tiger"), text);
        RepoVFileFactory reopened = new RepoVFileFactory(url);
        ObjectProvider again = new ObjectProvider(reopened);
        assertEquals("Password", again.getDefaultVar("db/Pwd").getType());
        // A reopened instance keeps the type and gives back the plain value: "tiger repo.org".
        assertEquals("tiger repo.org", again.substitute("%%db/Pwd%% %%Host%%"));
        reopened.destroy();
    }

    @Test
    void repositoryDirectoryListsEachFileItCreatesOnce() throws Exception {
        Path dat = dir.resolve("inst.dat");
        Files.writeString(dat, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<repository version=\"2\" commitCount=\"1\"><instanceInfo>"
                + "<instanceInfoProperty name=\"repoFactory.instanceFilter\" value=\"local\"/>"
                + "<instanceInfoProperty name=\"version\" value=\"5.1.1\"/>"
                + "</instanceInfo></repository>");
        RepoVFileFactory repo = new RepoVFileFactory(dat + ":userName=fred");
        VFileDirectory root = repo.getRootDirectory();
        // One file and one directory are created, and each must be counted once, for a total of 2.
        root.createChild("one", "bin");
        root.createDirectory("sub");
        assertEquals(2, root.getChildCount());
        repo.destroy();
    }

    @Test
    void listenerMayRemoveItselfDuringAnEvent() throws Exception {
        MemVFileFactory mem = new MemVFileFactory();
        List<String> seen = new ArrayList<>();
        // "once" removes itself during its first event while "always" stays, so the expected list
        // shows "once" only for the first event.
        for (String name : List.of("once", "always")) {
            mem.addVFileListener(new VFileListener() {
                public void singleEvent(VFileEvent e, String from, String to) {
                    seen.add(name);
                    if (name.equals("once")) {
                        // Removing a listener during dispatch must not stop "always" from getting
                        // the same event.
                        mem.removeVFileListener(this);
                    }
                }
                public void factoryEvent(VFileFactoryEvent e) {
                }
            });
        }
        mem.create("a/", true);
        mem.create("a/b/", true);
        assertEquals(List.of("once", "always", "always"), seen);
    }

    @Test
    void filesystemRootIsRefused() {
        // A factory rooted at the filesystem root is refused with OperationFailedException.
        assertThrows(OperationFailedException.class, () -> new FileFactory("/"));
    }

    @Test
    void overlaySeesStoredFileOfLibraryByFullUri() throws Exception {
        Files.createDirectories(dir.resolve("lib/defaultVars"));
        Files.writeString(dir.resolve("lib/defaultVars/defaultVars.substvar"), HOST);
        Files.createDirectories(dir.resolve("local"));
        ImportVFileFactoryImpl overlay = new ImportVFileFactoryImpl(new FileFactory(dir.resolve("local").toString()));
        overlay.setImportedFactories(new VFileFactory[] {new FileFactory(dir.resolve("lib").toString())});
        // The file exists only in the library layer, yet the overlay must report it when asked by
        // its own URI plus the relative path.
        assertTrue(overlay.existsPersistently(overlay.getURI() + "defaultVars/defaultVars.substvar"));
    }
}
