package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;

/** A key of a service's realm, allowed to query the service. */
public class QueryAPIKey extends APIKeyBase {
}
