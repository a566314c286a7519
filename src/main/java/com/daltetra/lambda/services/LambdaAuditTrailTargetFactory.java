package com.daltetra.lambda.services;

/** Bean registered by the server; the audit trail writes to the targets its settings name itself. */
public class LambdaAuditTrailTargetFactory {
}
