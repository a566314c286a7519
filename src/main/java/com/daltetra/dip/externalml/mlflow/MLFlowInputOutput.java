package com.daltetra.dip.externalml.mlflow;

/**
 * A holder for the output-style enum; which style applies to a model is decided by its callers.
 */
public class MLFlowInputOutput {
    /** How the output of an MLflow model's predict is read. */
    public enum MLFlowPredictionOutputStyle {
        /** One prediction per row: a number is a regression, anything else a class. */
        PREDICTIONS,
        /** One mapping of class to probability per row; the prediction is the most probable class. */
        PROBABILITIES
    }
}
