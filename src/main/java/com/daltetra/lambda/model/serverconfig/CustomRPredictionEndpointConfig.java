/*
 * Config of a custom R prediction endpoint: the R function to call, the model task and the
 * optional code env, which getCodeEnvRef turns into an R env reference.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

public class CustomRPredictionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public String userFunctionName;
    public boolean passArgumentsAsList;
    /**
     * Regression unless the config says otherwise.
     */
    public CustomModelType modelType = CustomModelType.REGRESSION;

    public enum CustomModelType {
        REGRESSION,
        CLASSIFICATION
    }

    /** The code env the endpoint runs in, bundled by its generation; null for the node's own R. */
    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        return envName == null ? null : new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
    }
}
