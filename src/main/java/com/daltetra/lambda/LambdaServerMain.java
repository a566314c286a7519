package com.daltetra.lambda;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.MockableSystem;
import com.daltetra.dip.analysis.ml.hf.HuggingFaceClientFactory;
import com.daltetra.dip.analysis.ml.hf.ModelCacheDataProvider;
import com.daltetra.dip.analysis.ml.hf.ModelCacheDownloadService;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.i18n.NoopTranslationService;
import com.daltetra.dip.license.LocalOnlyBackendLicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.reports.NoopReflectedEventsService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.NoopAuditTrailBufferService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.security.model.NoopCredentialsService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCallAspect;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MainUtils;
import com.daltetra.dip.utils.OperatingSystemInformation;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.lambda.admin.AuthAdminController;
import com.daltetra.lambda.admin.CodeEnvsAdminController;
import com.daltetra.lambda.admin.InternalApiKeyPrivilegedIntercomController;
import com.daltetra.lambda.admin.IsAliveController;
import com.daltetra.lambda.admin.ModelCacheAdminController;
import com.daltetra.lambda.admin.MonitoringController;
import com.daltetra.lambda.admin.ServerSettingsAdminController;
import com.daltetra.lambda.admin.ServicesAdminController;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.controllers.DebugController;
import com.daltetra.lambda.controllers.FullyManagedEndpointsController;
import com.daltetra.lambda.controllers.FunctionEndpointsController;
import com.daltetra.lambda.controllers.LookupEndpointsController;
import com.daltetra.lambda.controllers.ModelCacheLambdaIntercomController;
import com.daltetra.lambda.controllers.OpenAPIController;
import com.daltetra.lambda.controllers.PingController;
import com.daltetra.lambda.controllers.PredictionEndpointsController;
import com.daltetra.lambda.controllers.SQLEndpointsController;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.misc.LambdaAuditTrailSettingsProvider;
import com.daltetra.lambda.misc.LambdaConnectionsDAO;
import com.daltetra.lambda.misc.LambdaVariablesService;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.LambdaAuditTrailTargetFactory;
import com.daltetra.lambda.services.LambdaComputeResourceUsageReportingService;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

public class LambdaServerMain {
    static {
        // Runs when the class loads, before main, so DIP_HOME is visible as a system property to
        // everything started later; System.setProperty throws NullPointerException for a null
        // value, so a missing variable fails class initialization here.
        System.setProperty("DIP_HOME", MockableSystem.getenv("DIP_HOME"));
    }

    /**
     * Shared by main and both reporter helpers; startup progress and failures are logged under the
     * "dku" logger.
     */
    private static Logger logger = Logger.getLogger("dku");

    /**
     * Spring MVC configuration registered first in the context. Aspect auto-proxying lets the
     * tracer and auditer aspect beans wrap calls to the controllers registered alongside it.
     */
    @Configuration
    @EnableAspectJAutoProxy
    public static class ControllersProxySupport extends WebMvcConfigurationSupport {
        @Bean
        public LambdaCallTracingAspect tracer() {
            return new LambdaCallTracingAspect();
        }

        @Bean
        public AuditedCallAspect auditer() {
            return new AuditedCallAspect();
        }

        /**
         * DispatcherServlet looks up its multipart resolver by the bean name "multipartResolver",
         * so this method name is what connects uploads to this resolver.
         */
        @Bean
        public MultipartResolver multipartResolver() {
            return new DkuStandardServletMultipartResolver();
        }

        @Override
        public void configurePathMatch(PathMatchConfigurer configurer) {
            // With this set, a request for "/x/" reaches the same handler as "/x".
            configurer.setUseTrailingSlashMatch(true);
        }
    }

    /**
     * Only registers component classes and returns the context unrefreshed; the caller must attach
     * a servlet context and call refresh before any bean exists. Package-visible so tests can
     * build the same context.
     */
    @VisibleForTesting
    static AnnotationConfigWebApplicationContext createAppContext() {
        AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();

        appContext.register(SpringUtils.class);
        appContext.register(ControllersProxySupport.class);

        appContext.register(StdLambdaContext.class);
        appContext.register(EndpointFactory.class);
        appContext.register(ServicesService.class);
        appContext.register(CodeEnvsService.class);
        appContext.register(AdminAuthCRUDService.class);
        appContext.register(SharedSecretAuthService.class);
        appContext.register(JwtVerificationService.class);
        appContext.register(AuthVerificationService.class);
        appContext.register(ApiNodeAuthVerificationService.class);

        appContext.register(NoopAuditTrailBufferService.class);
        appContext.register(AuditTrailService.class);

        // In either mode only one of the two credentials services is registered: the dev server
        // gets the file-based users DAO plus CredentialsService, and any other server gets
        // NoopCredentialsService.
        if(ApplicationConfigurator.isDevLambdaServer()) {
            appContext.register(FilesBasedUsersDAO.class);
            appContext.register(CredentialsService.class);
        } else {
            appContext.register(NoopCredentialsService.class);
        }
        appContext.register(NoopTranslationService.class);
        appContext.register(RegularPasswordEncryptionService.class);
        appContext.register(DKUTransactionService.class);
        appContext.register(LambdaVariablesService.class);
        appContext.register(LambdaConnectionsDAO.class);
        appContext.register(DataLoadManager.class);

        appContext.register(PredictionEndpointsController.class);
        appContext.register(FunctionEndpointsController.class);
        appContext.register(SQLEndpointsController.class);
        appContext.register(LookupEndpointsController.class);
        appContext.register(FullyManagedEndpointsController.class);
        appContext.register(OpenAPIController.class);
        appContext.register(AuthAdminController.class);
        appContext.register(InternalApiKeyPrivilegedIntercomController.class);
        appContext.register(ServicesAdminController.class);
        appContext.register(CodeEnvsAdminController.class);
        appContext.register(ServerSettingsAdminController.class);
        appContext.register(ModelCacheAdminController.class);
        appContext.register(MonitoringController.class);
        appContext.register(PingController.class);
        appContext.register(IsAliveController.class);
        appContext.register(DebugController.class);

        appContext.register(AliveService.class);
        appContext.register(LambdaCodeEnvSettingsProvider.class);
        appContext.register(LambdaAuditTrailSettingsProvider.class);
        appContext.register(LambdaOpenAPIService.class);

        appContext.register(LocalOnlyBackendLicenseStatusService.class);
        appContext.register(MonitoringService.class);
        appContext.register(ActivityMonitoringService.class);
        appContext.register(LambdaAuditTrailTargetFactory.class);
        appContext.register(LambdaComputeResourceUsageReportingService.class);
        appContext.register(LambdaWorkerService.class);

        appContext.register(AutomationNodeCodeEnvsAccessService.class);
        appContext.register(DesignNodeCodeEnvsAccessService.class);
        appContext.register(CodeEnvResolutionService.class);

        appContext.register(LambdaIntercomApiSecretAuthService.class);

        appContext.register(HuggingFaceClientFactory.class);
        appContext.register(ModelCacheDataProvider.class);
        appContext.register(ModelCacheService.class);
        appContext.register(ModelCacheDownloadService.class);
        appContext.register(NoopReflectedEventsService.class);
        appContext.register(ModelCacheLambdaIntercomController.class);
        appContext.register(SingleTicketService.class);
        appContext.register(NoopImpersonationResolverService.class);
        appContext.register(InsecureProcessesLaunchService.class);
        appContext.register(SQLBaseConnectionService.class);
        appContext.register(OperatingSystemInformation.class);

        appContext.register(AWSClientBrokerService.class);

        return appContext;
    }

    public static void main(String[] args) throws Exception {
        // Configuration and logging are set up first so every later step, including failures, logs
        // under the APIMAIN process type.
        ApplicationConfigurator.autoconfigure();
        MainLoggingConfigurator.configure(MainLoggingConfigurator.ProcessType.APIMAIN);
        DKUApp.setProcessType(MainLoggingConfigurator.ProcessType.APIMAIN);
        // Start time; "Services ready" is measured from here.
        long init = System.currentTimeMillis();
        // Stays null until the home directory is validated, so a failure in the checks before that
        // reaches the catch with no error-file target.
        File errFile = null;
        try {
            Logger.getLogger("com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.webapp.WebAppClassLoader")
                    .setLevel(Level.INFO);
            // Each missing variable throws inside the try, so it ends in the catch block's error
            // report and exit status 1 rather than a partial start.
            if (System.getenv("DKU_APIMAIN_PORT") == null) {
                throw new IllegalArgumentException("Missing DKU_APIMAIN_PORT environment variable");
            }
            if (System.getenv("DKU_LAMBDA_HOME") == null) {
                throw new IllegalArgumentException("Missing DKU_LAMBDA_HOME environment variable");
            }
            File homeDir = new File(System.getenv("DKU_LAMBDA_HOME"));
            if (!homeDir.isDirectory()) {
                throw new IllegalAccessException("Home dir does not exist: " + homeDir.getAbsolutePath());
            }
            // Any error.json left from an earlier run is removed, so the file exists after this
            // run only if this start fails. A failed delete is only logged and startup continues.
            errFile = new File(homeDir, "error.json");
            if (errFile.exists() && !errFile.delete()) {
                logger.error("Can't delete pre-existing error file: " + errFile.getAbsolutePath());
            }

            if (System.getenv("DKUINSTALLDIR") == null) {
                throw new IllegalArgumentException("Missing DKUINSTALLDIR environment variable");
            }

            MainLoggingConfigurator.configureLimits();

            MainUtils.printLambdaHello();

            BuiltinsLoader.load();

            DKUtils.forceInit(FormatParams.class);
            ScriptStep.loadClass();

            DKUtils.forceInit(LambdaEndpointConfig.class);

            AnnotationConfigWebApplicationContext appContext = createAppContext();
            ServletContextHandler sch = ServletUtils.createServletContext(100 * 1000 * 1000, "/");
            // The servlet context is attached before refresh so beans created during refresh are
            // built against this web context.
            appContext.setServletContext(sch.getServletContext());
            appContext.refresh();
            // Added after refresh, so this post-processor sees only beans instantiated from this
            // point on, not singletons already created by refresh.
            appContext.getBeanFactory().addBeanPostProcessor(new CommonAnnotationBeanPostProcessor());

            logger.info("Creating the dispatcher servlet");
            ServletHolder servletHolder = new ServletHolder(new DispatcherServlet(appContext));
            sch.addServlet(servletHolder, "/*");
            ServletUtils.addMultiPartElementConfig(servletHolder, new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1000 * 1000);

            long servicesReady = System.currentTimeMillis();
            logger.info("Services ready after " + (servicesReady - init) + "ms");

            // Runs after refresh, since these lookups need the built context; if checkMayRun
            // throws, startup aborts through the catch before any port is opened.
            LambdaContext lambdaContext = SpringUtils.getBean(StdLambdaContext.class);
            lambdaContext.checkMayRun();
            LambdaServerConfig serverConfig = lambdaContext.getMandatoryConfig();
            if (serverConfig.hideStackTracesAndLogTails) {
                logger.info("Configuring hiding stack traces and log tails in error replies");
                DKUApp.setSecurityFlags(false, true, true, false, false);
            } else {
                logger.info("Configuring NOT hiding stack traces and log tails in error replies");
            }
            // When the audit config does not log query calls, the tracing aspect is told to ignore
            // them for the rest of the process.
            if (!lambdaContext.getAuditConfig().logQueryCalls) {
                LambdaCallTracingAspect.setIgnoredQueryCalls();
            }
            NoopImpersonationResolverService resolver = SpringUtils.getBean(NoopImpersonationResolverService.class);
            // Dev-only settings: impersonation is enabled only when a unixUser is configured,
            // targeting that user with a null second argument.
            if (null != serverConfig.devLambdaServerSettings) {
                DKUtils.forceInit(ResolvedCoreParams.class);
                if (null != serverConfig.devLambdaServerSettings.unixUser) {
                    resolver.setSettings(true, new UserImpersonationTarget(serverConfig.devLambdaServerSettings.unixUser, null));
                }
            }
            // Sets process-wide whether API keys are handled in hashed form, taken from the server
            // config.
            ApiKeyUtils.setUseHashedApiKeys(serverConfig.hashApiKeys);

            // JVM metrics go into the same registry that the Graphite reporter and the local
            // metrics server expose.
            DSSMetrics.registerJVMMetrics();
            DSSMetrics.startJMXReporter();
            startGraphiteReporterIfNeeded();
            startActivityReporterIfNeeded();

            // Called for its effect before the server accepts requests; the returned value is not
            // kept here.
            SharedSecretUtils.getSharedSecret(true);
            // A non-numeric value throws NumberFormatException, which is handled like any other
            // startup failure.
            Integer backendPort = Integer.parseInt(System.getenv("DKU_APIMAIN_PORT"));
            logger.info("Starting on port " + backendPort);
            // The Server(int) constructor creates its own connector, but setConnectors below
            // replaces it with the connector configured here.
            Server server = new Server(backendPort);
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
            ServerConnector connector = new ServerConnector(server, http);
            connector.setPort(backendPort);
            // In Jetty a non-positive idle timeout disables closing idle connections.
            connector.setIdleTimeout(-1);
            server.setConnectors(new ServerConnector[] { connector });
            JettyUtils.addHandlers(server, sch);
            logger.info("Loaded the servlet");
            server.start();

            long serverStarted = System.currentTimeMillis();
            logger.info("Server started after " + (serverStarted - servicesReady) + "ms");

            /*
             * Local metrics exposition server
             */
            String localMetricsPort = System.getenv("DKU_APINODE_LOCAL_METRICS_PORT");
            if (StringUtils.isNotBlank(localMetricsPort)) {
                int metricsPort = Integer.parseInt(localMetricsPort);
                logger.info("Starting local metrics server on port " + metricsPort);
                Server metricsServer = new Server(InetSocketAddress.createUnresolved("127.0.0.1", metricsPort));
                HttpConfiguration metricsHttpConfig = JettyUtils.createHttpConfiguration();
                HttpConnectionFactory metricsHttp = new HttpConnectionFactory(metricsHttpConfig);
                ServerConnector metricsConnector = new ServerConnector(metricsServer, metricsHttp);
                metricsConnector.setHost("127.0.0.1");
                metricsConnector.setPort(metricsPort);
                metricsConnector.setIdleTimeout(-1);
                metricsServer.setConnectors(new ServerConnector[] { metricsConnector });

                ServletContextHandler metricsSch = ServletUtils.createServletContext(100 * 1000 * 1000, "/");
                metricsSch.addServlet(new ServletHolder(new MetricsServlet()), "/*");
                metricsServer.setHandler(metricsSch);

                // Started without join; the main thread blocks only on the main server below, and
                // this server runs on Jetty's own threads.
                metricsServer.start();
            }
            // Blocks the main thread until the API server stops; normal shutdown leaves main here
            // without entering the catch.
            server.join();
        } catch (Exception e) {
            logger.error("Server start failed", e);
            try {
                JSON.prettyToFile(new SerializedError(e, true), errFile);
            } catch (Throwable t) {
                logger.error("Can't serialize error", t);
            }
            System.exit(1);
        }
    }

    /**
     * Does nothing when no Carbon URL is configured. The metric prefix is the config-derived
     * prefix, then DKU_GRAPHITE_ADDITIONAL_PREFIX if set, then "apinodeserver", joined by dots: if
     * getPrefix returns "dss" and the variable is "n1", metrics are sent under
     * "dss.n1.apinodeserver". All metrics are sent every graphiteCarbonIntervalMinutes minutes,
     * with rates per second and durations in milliseconds.
     */
    private static void startGraphiteReporterIfNeeded() throws IOException {
        LambdaServerConfig lsc = SpringUtils.getBean(StdLambdaContext.class).getMandatoryConfig();
        if (!StringUtils.isBlank(lsc.graphiteCarbonServerURL)) {
            String graphitePrefix = GraphiteReportingService.getPrefix(lsc.graphiteCarbonPrefix);
            if (System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX") != null) {
                graphitePrefix += "." + System.getenv("DKU_GRAPHITE_ADDITIONAL_PREFIX");
            }
            Pair<String, Integer> hostPort = GraphiteReportingService.getUrl(lsc.graphiteCarbonServerURL);
            Graphite graphite = new Graphite(hostPort.first, hostPort.second);
            GraphiteReporter reporter = GraphiteReporter.forRegistry(DSSMetrics.registry())
                    .prefixedWith(graphitePrefix + ".apinodeserver")
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(MetricFilter.ALL)
                    .build(graphite);

            reporter.start(lsc.graphiteCarbonIntervalMinutes, TimeUnit.MINUTES);
        }
    }

    /**
     * Runs after the context is refreshed; whether anything is scheduled is decided inside
     * ActivityMonitoringService.
     */
    private static void startActivityReporterIfNeeded() throws IOException {
        ActivityMonitoringService activityMonitoringService = SpringUtils.getBean(ActivityMonitoringService.class);
        activityMonitoringService.scheduleSendActivityIfNeeded(1);
    }

}
