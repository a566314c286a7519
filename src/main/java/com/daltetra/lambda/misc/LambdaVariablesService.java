/*
 * Supplies variable contexts by overriding each lookup of VariablesService. Global, login and
 * connection lookups delegate to getForGlobal, and project lookups delegate to getForProject. Both
 * build a new HierarchicalVariablesContext with its no-argument constructor on every call, so
 * nothing is cached between calls. A separate list of files can be filled with addFile and emptied
 * with clearAll.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LambdaVariablesService extends VariablesService {

    public void clearAll() {
        additionalFiles.clear();
    }

    public void addFile(File f) {
        additionalFiles.add(f);
    }

    /**
     * Holds the files added through addFile, in insertion order and including duplicates; clearAll
     * empties it.
     */
    private List<File> additionalFiles = new ArrayList<>();

    @Override
    public VariablesContext getForGlobal() {
        // Any exception from building the context is rethrown as an unchecked RuntimeException, so
        // callers of every override that delegates here never see a checked exception.
        try {
            return new HierarchicalVariablesContext();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForGlobalAndUserLogin(final AuthCtx authCtx) {
        // The login context plays no part; the result is the same as the plain global lookup.
        return getForGlobal();
    }

    @Override
    public VariablesContext getForProject(final String projectKey) {
        try {
            return new HierarchicalVariablesContext();
        } catch (Exception e) {
            throw new RuntimeException("Failed to read variables", e);
        }
    }

    @Override
    public VariablesContext getForProjectAndUserLogin(final String projectKey, final AuthCtx authCtx) {
        // Neither the connection nor the user changes the result in the project-scoped overrides
        // below; only the project key is passed on, and getForProject does not use it either.
        return getForProject(projectKey);
    }

    @Override
    public VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) {
        return getForGlobal();
    }

    @Override
    public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey) {
        return getForProject(projectKey);
    }

    @Override
    public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
        return getForProject(projectKey);
    }
}
