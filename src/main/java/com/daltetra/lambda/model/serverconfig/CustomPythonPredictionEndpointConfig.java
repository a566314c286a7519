/*
 * Config of a custom Python prediction endpoint: the task of its model and the code env it names,
 * which getCodeEnvRef turns into a Python env reference.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

public class CustomPythonPredictionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    /**
     * Regression unless the config says otherwise.
     */
    public CustomModelType modelType = CustomModelType.REGRESSION;

    public enum CustomModelType {
        REGRESSION,
        CLASSIFICATION
    }

    /** The code env the endpoint runs in, bundled by its generation; null for the node's own Python. */
    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        return envName == null ? null : new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
    }
}
