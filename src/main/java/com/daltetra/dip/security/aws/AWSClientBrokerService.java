package com.daltetra.dip.security.aws;

/** Bean registered by the server; no API node code asks it for AWS clients. */
public class AWSClientBrokerService {
}
