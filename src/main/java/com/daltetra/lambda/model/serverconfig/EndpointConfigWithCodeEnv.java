package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.code.CodeEnvModel;

/** An endpoint config whose code runs in a code env that it names. */
public interface EndpointConfigWithCodeEnv {
    /** Null when the endpoint runs with the node's own Python or R. */
    CodeEnvModel.UsedCodeEnvRef getCodeEnvRef();
}
