/*
 * Serves a Python function endpoint by running each request on a pipeline taken from a pool, and
 * reporting the kernel's reply with counters and timings. init must run before run, because it
 * creates the pool, the two meters and the timer that run uses. run acquires a pipeline and sends
 * the kernel the input, the request metadata and the decrypted API key. It then turns the reply
 * into a FunctionResponse. A pipeline goes back to the pool only after a successful call; on any
 * failure it is discarded through destroyOnError and the error is rethrown.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Main entry point of a Python function.
 */
public class PyFunctionEndpointHandler extends FunctionEndpointHandlerBase<PyFunctionEndpointConfig, PyFunctionPipeline>{

    /**
     * Filled by the autowire call in the constructor rather than by Spring construction, since
     * handlers are created with new.
     */
    @Autowired
    protected LambdaContext lmContext;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    protected PipelinePool<PyFunctionPipeline> pool;
    protected Meter requestsMeter, successRequestMeter;
    protected Timer totalTimer;

    public PyFunctionEndpointHandler(PyFunctionEndpointConfig config) {
        super(config);
        // Without this, lmContext and passwordEncryptionService stay null and run fails on the
        // first request that carries an API key.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        // Only checked when the JVM runs with assertions enabled; otherwise a missing context goes
        // unnoticed here.
        assert this.lmContext != null;
        pool = new PipelinePool<PyFunctionPipeline>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(),config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(),config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(),config.id, "totalProcessing");
        // Started only after the meters and timer are assigned, so they exist before any request
        // can use the pool.
        pool.init();
    }

    @Override
    public PyFunctionPipeline instantiatePipeline() throws Exception {
        return new PyFunctionPipeline(config, context);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        pool.destroy();
    }

    @Override
    public FunctionResponse run(final JsonObject input,
                                final QueryAPIKey apiKey,
                                @Nonnull final RequestMetadata requestMetadata) throws Exception {
        FunctionResponse resp = new FunctionResponse();

        // Counted before acquiring, so this meter includes requests that later fail;
        // successRequestMeter counts only replies with ok set.
        requestsMeter.mark();
        long beforeAcquire = System.nanoTime();
        // Acquired outside the try, so if acquire itself throws there is no pipeline to destroy.
        final PyFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();
        try {
            // The total timer starts after acquisition, so time spent waiting for a free pipeline
            // is not included.
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
                final PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
                kernelReq.params = input;
                kernelReq.httpRequestMetadata = JSON.toJsonObject(requestMetadata);

                if (apiKey != null) {
                    // Stored keys may be encrypted; without an API key, usedAPIKey stays null.
                    kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(apiKey.key);
                }
                String kernelId = pipeline.getKernel().getId();
                logger.debugV("Sending request %s to kernel %s", input, kernelId);
                final PyFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, PyFunctionKernel.FunctionResponse.class, "Failed to run function");
                logger.debugV("Got response to request %s from kernel %s", input, kernelId);
                long afterExecute = System.nanoTime();
                if (logger.isTraceEnabled()) {
                    logger.traceV("Kernel returned %s", JSON.log(kernelRet));
                }
                // A kernel-reported failure becomes an exception, which the Throwable handler
                // below catches, so that pipeline is destroyed and not reused.
                if (!kernelRet.ok) {
                    throw new Exception(kernelRet.reason);
                }
                successRequestMeter.mark();
                // A missing reply and an explicit JSON null are both reported as an empty response
                // rather than a null body.
                if (kernelRet.resp == null || kernelRet.resp.isJsonNull()) {
                    resp.responseIsEmpty = true;
                } else {
                    resp.response = kernelRet.resp;
                }

                // Nanosecond differences divided by 1000 give microseconds, for example 2,500,000
                // ns of waiting becomes 2500; execution also covers building the request and
                // decrypting the key.
                resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
                resp.timing.execution = (afterExecute - afterAcquire) / 1000;
                resp.timing.functionInternal = kernelRet.execTimeUS;

                // Released before returning; if release throws, the catch below destroys the
                // pipeline instead.
                pool.release(pipeline);
                return resp;
            }
        } catch (SocketBlockLinkKernelException e) {
            // The kernel's log tail is attached while the kernel is still reachable, before
            // destroyOnError tears the pipeline down.
            e.withLogTail(pipeline.getKernel());
            pool.destroyOnError(pipeline);
            throw e;
        } catch (Throwable t) {
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    public boolean hasCustomResponse() {
        return config.hasCustomResponse;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.pyfunction");

}
