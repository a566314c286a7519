/*
 * Both factories return a new, stateless DSSAuthCtx on every call, so no two calls receive the
 * same instance.
 */
package com.daltetra.dip.security;

/** An API node acts as no user: its auth contexts carry no identity. */
public class DSSAuthCtx implements AuthCtx {
    public static DSSAuthCtx newNone() {
        return new DSSAuthCtx();
    }

    /** The identity of user tests on a dev server: none either, the node has no users. */
    public static DSSAuthCtx forUserTestsWithLambdaDevServer() {
        return new DSSAuthCtx();
    }
}
