/*
 * Serves an R function endpoint with the same flow as the Python handler: a pool of pipelines, one
 * kernel call per request, and request, success and timing metrics. init builds the pool and
 * metrics and must finish before run is used. The request sent to the kernel reuses the Python
 * kernel's FunctionRequest shape, and the reply is read as RFunctionKernel.FunctionResponse. A
 * successful call returns its pipeline to the pool; any exception, including a kernel reply with
 * ok false, destroys that pipeline and is rethrown.
 */
package com.daltetra.lambda.endpoints.rfunction;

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
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

public class RFunctionEndpointHandler extends FunctionEndpointHandlerBase<RFunctionEndpointConfig, RFunctionPipeline>{

    /**
     * Set by the autowire call in the constructor, not by Spring creating this object.
     */
    @Autowired
    protected LambdaContext lmContext;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    protected PipelinePool<RFunctionPipeline> pool;
    protected Meter requestsMeter, successRequestMeter;
    protected Timer totalTimer;

    public RFunctionEndpointHandler(RFunctionEndpointConfig config) {
        super(config);
        // Fills the autowired fields; passwordEncryptionService is needed by run whenever an API
        // key is given.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        // Takes effect only with assertions enabled in the JVM.
        assert this.lmContext != null;
        pool = new PipelinePool<RFunctionPipeline>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(),config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(),config.id, "successRequests");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(),config.id, "totalProcessing");
        // The pool is started last, once all metric objects used by run are assigned.
        pool.init();
    }

    @Override
    public RFunctionPipeline instantiatePipeline() throws Exception {
        return new RFunctionPipeline(config, context);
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

        // Marked before acquire, so failed and successful requests alike are counted.
        requestsMeter.mark();
        long beforeAcquire = System.nanoTime();
        // This acquire sits outside the try, so a failed acquire destroys nothing.
        final RFunctionPipeline pipeline = pool.acquire();
        long afterAcquire = System.nanoTime();
        try {
            // The timer covers the kernel call and response handling but not the wait for a
            // pipeline.
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
                // The R kernel receives the same JSON request shape as the Python one: params,
                // usedAPIKey and httpRequestMetadata.
                final PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
                kernelReq.params = input;
                kernelReq.httpRequestMetadata = JSON.toJsonObject(requestMetadata);

                if (apiKey != null) {
                    // Decrypts only when the stored key is encrypted; with no key, usedAPIKey is
                    // left null.
                    kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(apiKey.key);
                }
                String kernelId = pipeline.getKernel().getId();
                logger.debugV("Sending request %s to kernel %s", input, kernelId);
                final RFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run function");
                logger.debugV("Got response to request %s from kernel %s", input, kernelId);
                long afterExecute = System.nanoTime();
                if (logger.isTraceEnabled()) {
                    logger.traceV("Kernel returned %s", JSON.log(kernelRet));
                }
                // Thrown inside the try, so the Throwable handler destroys this pipeline before
                // the error propagates.
                if (!kernelRet.ok) {
                    throw new Exception(kernelRet.reason);
                }
                successRequestMeter.mark();
                // Null and JSON null replies are both flagged as empty instead of being copied
                // into response.
                if (kernelRet.resp == null || kernelRet.resp.isJsonNull()) {
                    resp.responseIsEmpty = true;
                } else {
                    resp.response = kernelRet.resp;
                }

                // Dividing by 1000 converts nanoseconds to microseconds, for example 40,000,000 ns
                // of execution becomes 40000; functionInternal is taken as the kernel reports it.
                resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
                resp.timing.execution = (afterExecute - afterAcquire) / 1000;
                resp.timing.functionInternal = kernelRet.execTimeUS;

                // Only a fully successful call puts the pipeline back for reuse.
                pool.release(pipeline);
                return resp;
            }
        } catch (SocketBlockLinkKernelException e) {
            // Adds the kernel's log tail to the link error before the pipeline is destroyed.
            e.withLogTail(pipeline.getKernel());
            pool.destroyOnError(pipeline);
            throw e;
        } catch (Throwable t) {
            pool.destroyOnError(pipeline);
            throw t;
        }
    }


    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.rfunction");

}
