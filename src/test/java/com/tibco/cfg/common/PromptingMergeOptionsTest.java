/*
 * Checks the PromptingMergeOptions cases that must decide a paste overwrite without asking, on a
 * real local instance made by LocalRepos. The test expects a return of 1 for each such case: an
 * object with no data, an empty directory, and any object once "overwrite all objects" is set.
 */
package com.tibco.cfg.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.testsupport.LocalRepos;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paste merge rules that decide without asking: empty targets are overwritten, and a
 * "yes to all" answer covers every later object.
 */
class PromptingMergeOptionsTest {

    @TempDir
    Path dir;

    @Test
    void emptyTargetsAndYesToAllOverwriteWithoutAPrompt() throws Exception {
        LocalRepos.create(dir, "work");
        RepoFactory factory = new RepoFactory(LocalRepos.properties(dir));
        // The finally block destroys the client before the factory, so the instance is released
        // even when an assertion fails.
        RepoClient client = factory.newClient("tester", null, factory.getInstanceByName("work", "localFile"), 3);
        try {
            client.createDirectory(new GlobalName("/d"));
            // The object created with an empty Assoc is the empty target; /d/full has one entry,
            // so only a "yes to all" answer may overwrite it without a prompt.
            RepoObjectNode emptyObject = client.createObject(new GlobalName("/d/empty"), new Assoc());
            Assoc data = new Assoc();
            data.put("k", "v");
            RepoObjectNode fullObject = client.createObject(new GlobalName("/d/full"), data);

            PromptingMergeOptions options = new PromptingMergeOptions(null, "paste");
            Date now = new Date();
            assertEquals(1, options.overwriteObject(client, emptyObject, now, false, false));
            RepoDirNode emptySub = client.createDirectory(new GlobalName("/e"));
            assertEquals(1, options.overwriteDirectory(client, emptySub, now, false, false));

            // After this flag is set, the non-empty /d/full must also yield 1 without a prompt.
            options.setOverwriteAllObjects(true);
            assertEquals(1, options.overwriteObject(client, fullObject, now, false, false));
        } finally {
            client.destroy();
            factory.destroy();
        }
    }
}
