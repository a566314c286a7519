/*
 * Builds and holds one prediction pipeline made of an ordered list of SQL enrichers, an optional
 * preparation script and a scoring step. A Factory subclass is chosen per model kind. Its build
 * creates one enricher per configured SQL enrich setting and loads preparation.json from the model
 * folder when that file exists, except for the MLflow factory. It then asks the subclass for the
 * scoring step and initializes it before returning the pipeline. Only the scoring step is released
 * by destroy.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Enrichment, preparation and scoring of a prediction endpoint; the pool holds several. */
public class PredictionPipeline implements PipelinePool.Pipeline {
    /**
     * One enricher per config.sqlEnrichers entry, kept in config order; the list is empty when
     * none are configured.
     */
    public List<SQLLeftJoinEnrichStep> sqlEnrich = new ArrayList<>();
    /** The model's preparation script (preparation.json in the model folder), or null. */
    public ScriptStep.Script prepare;
    public PredictionStep predict;

    @Override
    public void destroy() {
        // A pipeline returned by build always has predict set and initialized. The enrichers open
        // and close their own connection inside each process call.
        predict.destroy();
    }

    public interface Factory {
        /**
         * Every call returns a new PredictionPipeline instance, with its steps already set up.
         */
        PredictionPipeline build() throws Exception;
    }

    private abstract static class FactoryBase implements Factory {
        protected final PredictionEndpointConfig config;
        protected final ServiceGenContext ctx;

        FactoryBase(PredictionEndpointConfig config, ServiceGenContext ctx) {
            this.config = config;
            this.ctx = ctx;
        }

        /**
         * Called once per build, after the enrichers and the preparation are set; build then calls
         * init on the returned step.
         */
        protected abstract PredictionStep newPredictionStep(File modelFolder) throws Exception;

        @Override
        public PredictionPipeline build() throws Exception {
            PredictionPipeline pipeline = new PredictionPipeline();
            for (PredictionEndpointConfig.SQLEnrichSettings settings : config.sqlEnrichers) {
                pipeline.sqlEnrich.add(new SQLLeftJoinEnrichStep(settings));
            }
            File modelFolder = ctx.getModelFolder(config.modelId);
            File preparation = new File(modelFolder, "preparation.json");
            // The stand-in model format holds a preparation for the Java- and Python-scored models only.
            if (preparation.isFile() && !(this instanceof MLFlowPyfuncFactory)) {
                pipeline.prepare = JSON.parseFile(preparation, ScriptStep.Script.class);
            }
            // The scoring step is created last, so a failure while reading the enrich settings or
            // parsing the preparation stops the build before any step exists.
            pipeline.predict = newPredictionStep(modelFolder);
            pipeline.predict.init();
            return pipeline;
        }
    }

    public static class JavaFactory extends FactoryBase {
        /**
         * Every build returns this same instance, so all pipelines from this factory share one
         * step, and build calls init on it again each time.
         */
        private final JavaPredictionStep step;

        public JavaFactory(PredictionEndpointConfig config, ServiceGenContext ctx, JavaPredictionStep step) {
            super(config, ctx);
            this.step = step;
        }

        @Override
        protected PredictionStep newPredictionStep(File modelFolder) {
            return step;
        }
    }

    public static class PythonFactory extends FactoryBase {
        public PythonFactory(PredictionEndpointConfig config, ServiceGenContext ctx) {
            super(config, ctx);
        }

        @Override
        protected PredictionStep newPredictionStep(File modelFolder) throws Exception {
            // Each build gets its own Python step, bound to the model folder of config.modelId.
            return new PythonPredictionStep(config, ctx, modelFolder);
        }
    }

    public static class MLFlowPyfuncFactory extends FactoryBase {
        public MLFlowPyfuncFactory(PredictionEndpointConfig config, ServiceGenContext ctx) {
            super(config, ctx);
        }

        @Override
        protected PredictionStep newPredictionStep(File modelFolder) throws Exception {
            return new MLFlowPyfuncPredictionStep(config, ctx, modelFolder);
        }
    }
}
