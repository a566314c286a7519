package com.daltetra.lambda.services;

/** Bean registered by the server; an API node reports no compute resource usage. */
public class LambdaComputeResourceUsageReportingService {
}
