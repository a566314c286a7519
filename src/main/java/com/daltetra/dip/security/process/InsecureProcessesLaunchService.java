package com.daltetra.dip.security.process;

/** Bean registered by the server: child processes are launched as the server's own user. */
public class InsecureProcessesLaunchService {
}
