package com.daltetra.dip.license;

/** Bean registered by the server; it holds no licence check. */
public class LocalOnlyBackendLicenseStatusService {
}
