/*
 * Request body of a forecast call; dispatch can force which generation answers, as in the
 * prediction queries.
 */
package com.daltetra.lambda.model.api;

import java.util.List;

/**
 * The past rows of the time series to forecast, oldest first, each as the features of an item.
 */
public class ForecastQuery {
    public List<MultiplePredictionQuery.Item> items;
    public PredictionQueryDispatch dispatch;
}
