/*
 * Fixes the module that the Python kernel runs and gives each kernel its own link with a fresh
 * secret from SecretKeyGenerator.generate(16). getPythonCmd is left to subclasses.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.io.IOException;

/** A Python kernel on this machine running the module pythonPackage, with a link of its own. */
public abstract class LocalSimplePythonKernel extends AbstractImpersonableSecretProtectedPythonKernel<ResponderKernelLink> implements SimplePythonKernel {
    protected final String envName;
    private final String pythonPackage;

    public LocalSimplePythonKernel(DSSAuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
                                   String envName, String pythonPackage, boolean impersonate, boolean unused1, Object unused2,
                                   boolean unused3, WorkerPool workerPool, String kernelName) throws IOException {
        // Creating the link opens its listening socket here, which is why the constructor can
        // throw IOException. The work dir is passed as null, so the process runs in the JVM's
        // working directory.
        super(new ResponderKernelLink(SecretKeyGenerator.generate(16)), cgrouppableProcessType, null, null, false, null, null,
                impersonate, null, authCtx, null, workerPool, kernelName);
        // Protected for subclasses; this class does not read it.
        this.envName = envName;
        this.pythonPackage = pythonPackage;
    }

    @Override
    protected String getPythonModule() {
        return pythonPackage;
    }
}
