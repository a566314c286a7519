package com.daltetra.dip.security.model;

/** Bean registered on a dev server; no API node code reads stored user credentials. */
public class CredentialsService {
}
