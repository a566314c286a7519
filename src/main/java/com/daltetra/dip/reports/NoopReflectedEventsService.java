package com.daltetra.dip.reports;

/** Bean registered by the server: events are not reflected anywhere. */
public class NoopReflectedEventsService {
}
