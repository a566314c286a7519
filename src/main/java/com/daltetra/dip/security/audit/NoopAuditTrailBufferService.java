package com.daltetra.dip.security.audit;

/** Bean registered by the server: audit events are not buffered on an API node. */
public class NoopAuditTrailBufferService {
}
