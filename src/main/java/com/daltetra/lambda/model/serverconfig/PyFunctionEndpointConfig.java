/*
 * Config of a Python function endpoint: the function to call, whether it returns a custom HTTP
 * reply, and the optional code env, which getCodeEnvRef turns into a Python env reference or null.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

/** A PY_FUNCTION endpoint: the function userFunctionName of code.py in the endpoint folder. */
public class PyFunctionEndpointConfig extends LambdaEndpointConfig implements EndpointConfigWithCodeEnv {
    public String userFunctionName;
    /** The function returns {code, headers, body, isBase64} instead of a JSON result. */
    public boolean hasCustomResponse;

    /** The code env the endpoint runs in, bundled by its generation; null for the node's own Python. */
    public String envName;

    @Override
    public CodeEnvModel.UsedCodeEnvRef getCodeEnvRef() {
        return envName == null ? null : new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
    }
}
