/*
 * Config of an R function endpoint: the R function to call, an argument-passing flag and the
 * optional code env, which getCodeEnvRef turns into an R env reference or null.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

public class RFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public String userFunctionName;
    public boolean passArgumentsAsList;

    /** The code env the endpoint runs in, bundled by its generation; null for the node's own R. */
    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        return envName == null ? null : new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
    }
}
