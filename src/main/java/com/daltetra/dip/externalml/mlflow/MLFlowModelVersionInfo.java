/*
 * Carries the name of the Python code env that an imported MLflow model runs in.
 */
package com.daltetra.dip.externalml.mlflow;

/** mlflow_imported_model.json of an imported MLflow model. */
public class MLFlowModelVersionInfo {
    public String pythonCodeEnvName;
}
