package com.daltetra.dip.io;

/** A Python kernel that builds its own link: the kernels that worker pools run. */
public interface SimplePythonKernel {
}
