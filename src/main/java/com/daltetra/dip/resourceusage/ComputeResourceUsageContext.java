package com.daltetra.dip.resourceusage;

/** What the compute resources used by a thread are reported against. */
public class ComputeResourceUsageContext {
}
