package com.daltetra.lambda.model.api;

/** How a query picks the generation that answers it. */
public class PredictionQueryDispatch {
    /** A generation of the mapping that must answer; when null, the mapping's weights pick one. */
    public String forcedGeneration;
}
