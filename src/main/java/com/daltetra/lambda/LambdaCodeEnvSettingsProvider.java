package com.daltetra.lambda;

/**
 * Registered in the context only; the code env settings of the API node are read from the server
 * config (LambdaServerConfig.codeEnvsSettings).
 */
public class LambdaCodeEnvSettingsProvider {
}
