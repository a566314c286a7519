/*
 * Creates and registers worker pools on the API node, each tagged with a generated id, the calling
 * thread's compute resource usage context and the Runnable from getCloseCallBack for that id. Each
 * pool gets a factory that builds a Worker around a Python kernel running the remote worker server
 * module. Endpoint pools choose their kernel type from a feature flag. Code-env cache pools always
 * use the global cache kernel. Pool creation, registration in the inherited workerPools map and
 * lookup are all synchronized on this service instance.
 */
package com.daltetra.lambda.distributed.workers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.distributed.workers.AbstractWorkerService;
import com.daltetra.dip.analysis.ml.distributed.workers.Worker;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.io.LambdaGlobalCachePythonKernel;
import com.daltetra.lambda.io.LambdaSimplePythonKernel;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LambdaWorkerService extends AbstractWorkerService {

	/**
	 * Instantiation fails with UnsupportedOperationException on any node type other than API, so
	 * the bean cannot exist elsewhere.
	 */
	public LambdaWorkerService() {
		// only works on API node
		if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
			throw new UnsupportedOperationException("This worker service is only supported on the API node.");
		}
	}

	/**
	 * Create a worker pool that belongs to a particular api endpoint
	 */
	public synchronized WorkerPool createWorkerPool(ServiceGenContext ctx, String endpointId, List<String> userCodePaths) {

		// The context is read once here, from the caller's thread, and handed to the pool. Worker
		// factories therefore do not consult whatever thread later creates workers.
		final ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get(); // get the cru from the current thread
		String workerPoolId = generateId();
		// The callback is bound to this pool's id before the pool exists, so the pool can be built
		// with it.
		Runnable unregisterPool = getCloseCallBack(workerPoolId);

		WorkerPool workerPool = createWorkerPoolInstance(ctx, endpointId, cruContext, workerPoolId, unregisterPool, userCodePaths);
		// Registration happens only after construction succeeds, so a constructor failure leaves
		// no entry under the new id.
		workerPools.put(workerPoolId, workerPool);

		logger.info("New lambda worker pool created: "+workerPoolId);

		return workerPool;

	}

	/**
	 * Same flow as createWorkerPool, but with no service, generation or endpoint. Every worker of
	 * this pool uses the global cache kernel whatever the feature flag says.
	 */
	public synchronized WorkerPool createGlobalCodeEnvCacheWorkerPool(final List<String> userCodePaths) {
		final ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get(); // get the cru from the current thread
		final String workerPoolId = generateId();
		final Runnable unregisterPool = getCloseCallBack(workerPoolId);

		final WorkerPool workerPool = createWorkerPoolInstance(
				cruContext,
				workerPoolId,
				unregisterPool,
				userCodePaths);

		workerPools.put(workerPoolId, workerPool);

		logger.info("New lambda worker pool created: "+workerPoolId);

		return workerPool;
	}

	/**
	 * The project key is a fixed string and the auth context is newNone, since API-node pools
	 * belong to no project or user. The kernel factory reads workerPool.envName only when a worker
	 * is created, not when the pool is.
	 */
	private WorkerPool createWorkerPoolInstance(
			ComputeResourceUsageContext cruContext,
			String workerPoolId,
			Runnable unregisterPool,
			final List<String> userCodePaths
	) {
		return new WorkerPool("__DKU_PLACEHOLDER_APINODE_PROJECTKEY__", null, DSSAuthCtx.newNone(), workerPoolId, cruContext, null, null, unregisterPool, (workerId, workerPool) ->
			new Worker(workerId, workerPool, new LambdaGlobalCachePythonKernel(workerPool.envName, "daltetra.doctor.distributed.remote_worker_server", userCodePaths))
		, false);
	}

	/**
	 * Unlike the global-cache overload, the kernel type is decided per worker inside
	 * createPythonKernel. Toggling the flag therefore affects later workers of an existing pool.
	 */
	private WorkerPool createWorkerPoolInstance(
			ServiceGenContext ctx,
			String endpointId,
			ComputeResourceUsageContext cruContext,
			String workerPoolId,
			Runnable unregisterPool,
			final List<String> userCodePaths
	) {
		return new WorkerPool("__DKU_PLACEHOLDER_APINODE_PROJECTKEY__", null, DSSAuthCtx.newNone(), workerPoolId, cruContext, null, null, unregisterPool, (workerId, workerPool) ->
			new Worker(workerId, workerPool, createPythonKernel(workerPool, ctx, endpointId, userCodePaths))
		, false);
	}

    /**
     * With the flag on, the kernel uses the shared cache keyed by the pool's envName. Otherwise
     * the env path is
     * DKU_LAMBDA_HOME/services/<serviceId>/gens/<generationId>/endpoint-<endpointId>/<envName>/env;
     * for example, endpointId "e1" gives the segment "endpoint-e1".
     */
    private static SimplePythonKernel createPythonKernel(final WorkerPool workerPool, final ServiceGenContext ctx, final  String endpointId, final List<String> userCodePaths) throws IOException {
        if (FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache is enabled.");
            return new LambdaGlobalCachePythonKernel(workerPool.envName, "daltetra.doctor.distributed.remote_worker_server", userCodePaths);
        }
        else {
            // If DKU_LAMBDA_HOME is unset, new File(null) throws NullPointerException.
            File codeEnvPath = DKUFileUtils.getWithin(
					new File(System.getenv("DKU_LAMBDA_HOME")),
					"services", ctx.getServiceId(), "gens", ctx.getGenerationId(), "endpoint-"+endpointId,
    				workerPool.envName,
					"env"
			);
            return new LambdaSimplePythonKernel("daltetra.doctor.distributed.remote_worker_server", ctx, endpointId, false, null, userCodePaths, codeEnvPath);        
        }
    }

	/**
	 * Overridden only to add synchronized, so lookups cannot interleave with pool creation and
	 * registration on this instance.
	 */
	@Override
	public synchronized WorkerPool getWorkerPool(String workerPoolId) {
		return super.getWorkerPool(workerPoolId);
	}
	
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.lambda.distributed.workers");
}
