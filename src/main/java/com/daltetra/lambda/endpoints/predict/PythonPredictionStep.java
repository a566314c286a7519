/*
 * Runs the in-house Python prediction model for an endpoint. The constructor loads the optional
 * split/split.json schema once and keeps it both whole and indexed by column name. process turns
 * the message rows into records through the inherited toRecords, adds the advanced options and
 * schema, and calls the kernel over the link only when at least one row was serialized. Otherwise
 * it builds an empty internal response, and toResponse combines either result with the message's
 * ignore reasons.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PythonPredictionStep extends PredictionModelPredictionStep {

    private final Map<String, SchemaColumn> preparationOutputSchemaMap = new HashMap<>();
    private final Schema preparationOutputSchema;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    public PythonPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder)
            throws IOException {
        super(ep, ctx, modelFolder);
        // The step is constructed with new, so autowiring here is what fills
        // passwordEncryptionService before process uses it.
        SpringUtils.getInstance().autowire(this);

        // Without a split file the schema stays null and the map stays empty, so toRecords
        // receives no column types and no schema is sent.
        if (new File(modelFolder, "split/split.json").isFile()) {
            SplitDesc sd = JSON.parseFile(new File(modelFolder, "split/split.json"), SplitDesc.class);
            this.preparationOutputSchema = sd.schema;
            for (SchemaColumn col : sd.schema.getColumns()) {
                preparationOutputSchemaMap.put(col.getName(), col);
            }
        } else {
            this.preparationOutputSchema = null;
        }
    }

    @Override
    public String getKernelNamePrefix() {
        return "pred-";
    }

    @Override
    public AbstractLambdaPythonKernel initializeKernel() {
        return new PythonPredictionKernel(link, ctx, endpointConfig.id, codePaths, codeEnvFolder, pluginResourcesEnv, kernelWorkDir,
                ApplicationConfigurator.isDevLambdaServer(),
                ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        // The column map lets toRecords type values against the preparation output schema; the
        // encryption service is passed through for it to use.
        AbstractPythonPredictionStep.PreparedRecords records = toRecords(message, preparationOutputSchemaMap, passwordEncryptionService);
        if (message.pyPredictionAdvancedOptions != null) {
            records.obj.add("pyPredictionAdvancedOptions", JSON.toJsonObject(message.pyPredictionAdvancedOptions));
        }
        if (preparationOutputSchema != null) {
            records.obj.add("schema", JSON.toJsonObject(preparationOutputSchema));
        }

        logger.debug("Sending query to prediction handler");

        AbstractPythonPredictionStep.InternalPredictionResponse iret;
        // serialized counts rows actually put into the request; zero means every row was already
        // ignored before prediction.
        if (records.serialized > 0) {
            try {
                iret = link.execute(records.obj, AbstractPythonPredictionStep.InternalPredictionResponse.class, "Failed to get prediction");
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        } else
        {
            // all rows were pre-filtered, build the response from the ignore reasons without calling the kernel
            for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
                // Only checked when assertions are enabled: each row must already have an ignore
                // reason, because no prediction will exist for it.
                assert(message.prePredictIgnoreReasons.get(i) != null);
            }
            iret = new AbstractPythonPredictionStep.InternalPredictionResponse();
        }

        // The full payload is logged only at trace level; debug gets a short notice to keep logs
        // small.
        if (logger.isTraceEnabled()) {
            logger.trace("Got prediction result: " + JSON.log(iret));
        } else if (logger.isDebugEnabled()) {
            logger.debug("Got prediction result");
        }

        PredictionResponse ret = toResponse(message, iret);

        logger.trace(() -> "RET:" + JSON.log(ret));
        return ret;
    }

}
