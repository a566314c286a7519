/*
 * Bound from JSON; the execution parameters carry only the code env name.
 */
package com.daltetra.dip.analysis.model.core;

/** core_params.json of a saved model. */
public class ResolvedCoreParams {
    public static class ExecutionParams {
        public String envName;
    }

    /** Null for a model without a code env. */
    public ExecutionParams executionParams;
}
