package com.daltetra.dip.security.model;

/** Bean registered outside dev servers: an API node holds no user credentials. */
public class NoopCredentialsService extends CredentialsService {
}
