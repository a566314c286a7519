/*
 * Base of the endpoint handlers. It holds the endpoint config, the generation context given to
 * init and the node's run settings, and it builds the response context, the results wrapper and
 * the audit event that the subclasses share. A handler not built by Spring is autowired on its
 * first init, so lmContext and auditTrailService are set before createEvent runs. Subclasses
 * override getMessageType and getQueryType to label their audit events.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves one endpoint of one generation. EndpointFactory creates it from the endpoint's config;
 * the service manager calls init once the generation is mounted and destroy once no call holds it.
 */
public abstract class LambdaEndpointHandler<C> {
    /**
     * Its type is chosen by the subclass, but getEndpointId and getQueryType cast it to
     * LambdaEndpointConfig, so a config of another class fails with ClassCastException.
     */
    protected C config;
    protected ServiceGenContext context;
    protected ServerEndpointConfig serverEndpointConfig;

    @Autowired
    protected LambdaContext lmContext;
    @Autowired
    private AuditTrailService auditTrailService;

    /** The node's settings for running an endpoint: its pool of pipelines and of SQL connections. */
    public static class ServerEndpointConfig {
        public PoolSettings pool = new PoolSettings();
        public SQLSettings sql = new SQLSettings();
    }

    public static class PoolSettings {
        /** Pipelines started by init, and kept when idle. */
        public int minInstances = 1;
        public int maxInstances = 8;
        /** How long a call waits for a free pipeline when all are busy. */
        public long acquireTimeoutMS = 60000;
    }

    public static class SQLSettings {
        public long connectionsEvictionTimeMS = 600000;
        public long evictionIntervalMS = 60000;
        public int maxPooledConnections = 10;
    }

    public LambdaEndpointHandler(C config) {
        this.config = config;
    }

    public String getEndpointId() {
        return ((LambdaEndpointConfig) config).id;
    }

    public void init(ServiceGenContext context) throws Exception {
        // A null lmContext means Spring did not inject this instance, so the injected fields are
        // filled here; a second init skips this step.
        if (lmContext == null) {
            SpringUtils.getInstance().autowire(this);
        }
        this.context = context;
        // Starts from the defaults: pools of 1 to 8 pipelines with a 60 s wait, and SQL pools of
        // 10 connections.
        this.serverEndpointConfig = new ServerEndpointConfig();
    }

    public void destroy() {
    }

    protected String getMessageType() {
        return "endpoint-query";
    }

    protected String getQueryType() {
        LambdaEndpointConfig base = (LambdaEndpointConfig) config;
        // A config without a type is audited as "query"; otherwise the enum constant's name is
        // used.
        return base.type == null ? "query" : base.type.name();
    }

    public ResponseElements.Context newContext() {
        ResponseElements.Context ctx = new ResponseElements.Context();
        ctx.serviceId = context.getServiceId();
        ctx.endpointId = getEndpointId();
        return ctx;
    }

    public JsonObject createResult(JsonArray results) {
        JsonObject ret = new JsonObject();
        ret.add("results", results);
        return ret;
    }

    /** The audit event of one call; empty when the server's audit settings don't log query calls. */
    public Optional<AuditTrailService.EmittableAuditObj> createEvent(ServiceManager.RefcountedEndpoint re, DKULogger logger,
            JsonObject input, JsonObject result, Exception error, String responseJson, String apiContextJson) throws Exception {
        // When query calls are not audited, nothing is logged, not even the failure message below.
        if (!lmContext.getAuditConfig().logQueryCalls) {
            return Optional.empty();
        }
        if (error != null) {
            logger.info("Query failed: " + error);
        }
        AuditTrailService.EmittableAuditObj event = auditTrailService.generic(getMessageType())
                .with("queryType", getQueryType())
                .with("serviceId", context.getServiceId())
                .with("endpointId", getEndpointId())
                .with("generation", re != null ? re.getGenerationId() : context.getGenerationId())
                .with("query", input == null ? null : input.toString())
                .with("result", result == null ? null : result.toString())
                .with("response", responseJson)
                .with("apiContext", apiContextJson)
                .with("success", String.valueOf(error == null));
        if (error != null) {
            // success is the text "true" or "false"; a null error message is recorded as the text
            // "null".
            event.with("error", String.valueOf(error.getMessage()));
        }
        return Optional.of(event);
    }
}
