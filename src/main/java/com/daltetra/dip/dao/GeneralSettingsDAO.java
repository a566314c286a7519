/*
 * A single-constant enum, the type of the cgrouppableProcessType that kernels take.
 */
package com.daltetra.dip.dao;

/** Holds the kinds of process that may be put in a cgroup. */
public class GeneralSettingsDAO {
    public enum CGrouppableProcessType {
        LAMBDA_DEV_SERVER
    }
}
