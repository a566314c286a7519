/*
 * Holds one field: the schema read from split.json.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.coremodel.Schema;

/** Read from a model's split/split.json: the schema of the prepared data. */
public class SplitDesc {
    public Schema schema;
}
