/*
 * Declares the variable lookups per scope: global, project and connection, each optionally
 * combined with the calling user's login. Implementations return the context that applies to that
 * scope.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;

/** Looks up the variables that apply at each level. */
public abstract class VariablesService {
    public abstract VariablesContext getForGlobal();

    public abstract VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx);

    public abstract VariablesContext getForProject(String projectKey);

    public abstract VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx);

    public abstract VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx);

    /**
     * Here and in getForProjectAndUser the user comes before the project key, unlike
     * getForProjectAndUserLogin.
     */
    public abstract VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey);

    public abstract VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey);
}
