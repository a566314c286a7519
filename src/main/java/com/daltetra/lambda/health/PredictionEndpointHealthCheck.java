/*
 * Checks an endpoint's health by running a real prediction: it looks up the service manager,
 * acquires the endpoint, calls predict with the stored query and reports healthy with the response
 * serialized as JSON.
 */
package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

/**
 * Runs a real prediction with a fixed query through a service's endpoint and reports healthy with
 * the response as JSON.
 */
public class PredictionEndpointHealthCheck extends HealthCheck {

    private String serviceId;
    private String endpointId;
    private SinglePredictionQuery query;

    public PredictionEndpointHealthCheck(String serviceId, String endpointId, SinglePredictionQuery query) {
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        this.query = query;
    }

    @Override
    protected Result check() throws Exception {
        ServicesService serviceService = SpringUtils.getBean(ServicesService.class);
        ServiceManager manager = serviceService.getServiceManagerCheck(this.serviceId);

        // Acquired with the query's dispatch value and released in finally, so a failing
        // prediction does not leak the endpoint reference.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(this.endpointId, query.dispatch);
        try {
            // A ClassCastException is thrown here for non-prediction handlers; like any other
            // exception leaving check, HealthCheck.execute reports it as unhealthy.
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
            // The current nanoTime is passed as the first argument.
            PredictionResponse resp = peh.predict(System.nanoTime() , re, query, null, null);
            System.err.println("*********************");
            System.err.println(JSON.log(resp));
            System.err.println("*********************");
            String msg = JSON.json(resp);
            return Result.healthy(msg);
        } finally {
            manager.releaseEndpoint(re);
        }
    }
}
