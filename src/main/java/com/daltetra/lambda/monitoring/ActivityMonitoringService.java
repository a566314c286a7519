/*
 * Builds Graphite plaintext metric lines ("id value seconds") for every active service that has a
 * deployment id. Per endpoint it reports request and error rates and processing times; per
 * deployment it reports host memory and CPU figures. Rates come from the difference between a
 * meter's current count and the count stored in lastCounts by the previous call, so the interval a
 * rate covers is the time between two calls. A Quartz scheduler is started in the constructor.
 * scheduleSendActivityIfNeeded registers SendActivityTask on a cron trigger when the server config
 * selects Push, and cancelSchedule removes it again.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Meter;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.OperatingSystemInformation;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityMonitoringService {

    private final ServicesService servicesService;
    private final StdLambdaContext context;
    private final OperatingSystemInformation operatingSystemInformation;
    /**
     * Both scheduleSendActivityIfNeeded and cancelSchedule call clear on this scheduler, which
     * removes every job and trigger it holds, not only the activity job.
     */
    private final Scheduler metricsScheduler;

    /**
     * Previous sample of one meter. Both fields start at 0, so the first rate for a metric is its
     * whole count divided by the milliseconds since the epoch, which is close to zero.
     */
    private static class LastCount {
        long timestamp;
        long count;
    }

    /**
     * Keyed by the deployment.endpoint.metric id. Entries are overwritten on each activity pass
     * and never removed.
     */
    private final Map<String, LastCount> lastCounts = new HashMap<>();

    public ActivityMonitoringService(@Autowired ServicesService servicesService,
                                     @Autowired StdLambdaContext stdLambdaContext,
                                     @Autowired OperatingSystemInformation operatingSystemInformation) throws SchedulerException {

        this.servicesService = servicesService;
        this.context = stdLambdaContext;
        this.operatingSystemInformation = operatingSystemInformation;
        this.metricsScheduler = StdSchedulerFactory.getDefaultScheduler();

        logger.info("Initialization of Activity metrics scheduler");
        metricsScheduler.start();
    }

    public void scheduleSendActivityIfNeeded(int frequencyInMinutes) throws IOException {
        LambdaServerConfig lsc = context.getMandatoryConfig();
        // Only the Push monitoring mode schedules the task; any other setting just logs and
        // returns.
        if (!(lsc.activityMonitoringSettings instanceof ActivityMonitoringSettings.Push)) {
            logger.infoV("NOT scheduling sending api activity metrics.");
            return;
        }

        logger.infoV("Scheduling sending api activity metrics with %s minutes frequency", frequencyInMinutes);

        JobDetail job = JobBuilder.newJob(SendActivityTask.class)
            .withIdentity("dku.SendActivity-job")
            .build();

        Trigger trigger = TriggerBuilder.newTrigger()
            .withIdentity("dku.SendActivity-trigger")
            .withSchedule(CronScheduleBuilder.cronSchedule(String.format("0 */%s * * * ?", frequencyInMinutes))
                .withMisfireHandlingInstructionFireAndProceed())
            .build();

        try {
            // Clearing first lets a repeated call replace the job instead of failing on its
            // already-registered identity.
            metricsScheduler.clear();
            metricsScheduler.scheduleJob(job, trigger);
            logger.info("Scheduled task successfully added : " + job.getKey().toString());
        } catch (SchedulerException e) {
            logger.error("Error scheduling the sending of activity metrics." +
                " No metrics will be sent automatically.", e);
        }
    }

    public String getActivityMetricsInGraphiteRawFormat() {
        List<String> metrics = new ArrayList<>();
        List<String> serviceIds = servicesService.listActiveServiceIds();
        logger.debug("Start getting activity metrics for services: [" + String.join(" ," , serviceIds) + "]");

        for (final String serviceId : serviceIds) {
            final String deploymentId;
            // If the deployment id can't be read, the service is logged as an error and skipped. A
            // null id, meaning the metadata has no deploymentId, is skipped at debug level only.
            try {
                deploymentId = getDeploymentId(serviceId);
            } catch (IllegalStateException ise) {
                logger.errorV("%s Won't send activity metrics for it.", ise.getMessage());
                continue;
            }
            if (deploymentId == null) {
                logger.debugV("No deployment found for service %s, won't send activity metrics for it.", serviceId);
                continue;
            }

            final Set<String> endpointIds;
            try {
                endpointIds = getEndpointIds(serviceId);
            } catch (IOException | IllegalArgumentException e) {
                logger.errorV(e, "Can't determine endpoints for service %s", serviceId);
                continue;
            }

            for (final String endpointId : endpointIds) {
                // One timestamp per endpoint, so both metrics of that endpoint share the same
                // interval.
                long now = System.currentTimeMillis();
                Map<String, Double> rateByMetricName = new HashMap<>();
                List<String> metricNames = Arrays.asList("requests", "successRequests");
                for (final String metricName : metricNames) {
                    final String fullMetricId = getActivityMetricId(deploymentId, endpointId, metricName);
                    Meter meter = APINodeMetrics.endpointMeter(serviceId, endpointId, metricName);
                    LastCount last = lastCounts.computeIfAbsent(fullMetricId, k -> new LastCount());
                    long currentCount = meter.getCount();
                    // Converts count per millisecond into count per second. Example: a previous
                    // sample of 100 at 1_000_000 ms and a current count of 160 at 1_060_000 ms
                    // give 60 / 60000 * 1000 = 1.0 requests per second.
                    double currentRate = ((double) (currentCount - last.count) / (now - last.timestamp)) * 1000;
                    last.timestamp = now;
                    last.count = currentCount;
                    rateByMetricName.put(metricName, currentRate);
                }
                double allRequestsRate = rateByMetricName.get("requests");
                // Failed requests are derived as all minus successful; for example, 1.0 - 0.75
                // gives 0.25 errors per second.
                double errorRequestsRate = allRequestsRate - rateByMetricName.get("successRequests");

                // Timer snapshots hold nanoseconds, so dividing by 1_000_000 yields milliseconds.
                // The snapshot reflects the timer's whole reservoir, not only the interval since
                // the last call.
                double avgProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing").getSnapshot().getMean() / 1_000_000;
                double p95ProcessingTimeInMs = APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing").getSnapshot().get95thPercentile() / 1_000_000;

                long time = now / 1000;
                metrics.add(composeGraphiteLine(getActivityMetricId(deploymentId, endpointId, ActivityMetric.Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName()), allRequestsRate, time));
                metrics.add(composeGraphiteLine(getActivityMetricId(deploymentId, endpointId, ActivityMetric.Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName()), errorRequestsRate, time));
                // Processing times are emitted only when some request was counted since the
                // previous pass.
                if (allRequestsRate != 0) {
                    metrics.add(composeGraphiteLine(getActivityMetricId(deploymentId, endpointId, ActivityMetric.Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName()), avgProcessingTimeInMs, time));
                    metrics.add(composeGraphiteLine(getActivityMetricId(deploymentId, endpointId, ActivityMetric.Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName()), p95ProcessingTimeInMs, time));
                }
            }

            logger.traceV("Prepared activity metrics for service: %s, deployment: %s and endpoints: [%s]", serviceId, deploymentId, String.join(", ", endpointIds));
        }
        logger.debugV("Finished getting activity metrics, got %s metrics", metrics.size());

        // Lines are joined with "\n". With no lines the result is an empty string, unlike the
        // system method, which returns null.
        return String.join("\n", metrics);
    }

    @Nullable
    public String getSystemMetricsInGraphiteRawFormat() {
        // Skips services the same way as the activity method, but returns null when nothing was
        // collected and joins lines with the platform line separator.
        final List<String> serviceIds = servicesService.listActiveServiceIds();

        logger.debugV("Start getting system metrics for services: [%s]", String.join(" ,", serviceIds));

        List<String> metrics = new ArrayList<>();

        for (final String serviceId : serviceIds) {
            final String deploymentId;
            try {
                deploymentId = getDeploymentId(serviceId);
            } catch (IllegalStateException ise) {
                logger.errorV("%s Won't send system metrics for it.", ise.getMessage());
                continue;
            }
            if (deploymentId == null) {
                logger.debugV("No deployment found for service %s, won't send system metrics for it.", serviceId);
                continue;
            }

            long nowSeconds = DateTime.now().getMillis() / 1000;

            // The figures describe the whole host, so every deployment receives the same values
            // under its own id.
            metrics.addAll(getDeploymentSystemMetricsInGraphiteRawFormat(deploymentId, nowSeconds));

            logger.traceV("Prepared system metrics for service: %s, deployment: %s", serviceId, deploymentId);
        }

        logger.debugV("Finished getting system metrics, got %s metrics", metrics.size());

        if (metrics.isEmpty()) {
            return null;
        }

        return String.join(System.lineSeparator(), metrics);
    }

    @VisibleForTesting
    List<String> getDeploymentSystemMetricsInGraphiteRawFormat(String deploymentId,
                                                               long nowSeconds) {
        // Uses 1024-based units; 8_589_934_592 bytes gives 8192.0 MB.
        double memoryCapacityInMB = bytesToMegabytes(operatingSystemInformation.getTotalMemoryInBytes());

        Long availableMemoryInKilobytes = operatingSystemInformation.getAvailableMemoryInKilobytes();
        // When the available memory is unknown it becomes NaN, which carries through into
        // memoryUsageInMB so that line reads "NaN".
        double availableMemoryInMB = availableMemoryInKilobytes == null
            ? Double.NaN
            : kilobytesToMegabytes(availableMemoryInKilobytes);

        double memoryUsageInMB = memoryCapacityInMB - availableMemoryInMB;

        // One core counts as 1000 millicores; 4 processors give 4000.
        int cpuCapacityInMillicores = operatingSystemInformation.getAvailableProcessors() * 1000;

        double cpuLoad = operatingSystemInformation.getSystemCpuLoad();
        // A negative load marks the reading as unavailable and yields NaN. Otherwise the load
        // fraction scales capacity: 0.25 * 4000 = 1000 millicores.
        double cpuUsageInMillicores = cpuLoad < 0
            ? Double.NaN
            : cpuLoad * cpuCapacityInMillicores;

        return List.of(
            composeGraphiteLine(getSystemMetricId(deploymentId, SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES.getRrdFieldName()), memoryCapacityInMB, nowSeconds),
            composeGraphiteLine(getSystemMetricId(deploymentId, SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES.getRrdFieldName()), memoryUsageInMB, nowSeconds),
            composeGraphiteLine(getSystemMetricId(deploymentId, SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES.getRrdFieldName()), cpuCapacityInMillicores, nowSeconds),
            composeGraphiteLine(getSystemMetricId(deploymentId, SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES.getRrdFieldName()), cpuUsageInMillicores, nowSeconds)
            );
    }

    @VisibleForTesting
    static String composeGraphiteLine(@Nonnull String metricId, double metricValue, long timestampInSeconds) {
        // The double goes through %s, so it prints as in Double.toString ("1.0", "NaN"). Example:
        // "dep.ep.name 0.25 60".
        return String.format("%s %s %s",
            metricId,
            metricValue,
            timestampInSeconds
        );
    }

    @VisibleForTesting
    static String getActivityMetricId(@Nonnull String deploymentId,
                                      @Nonnull String endpointId,
                                      @Nonnull String metricName) {
        // Dot-separated, so a dot inside any part adds a further path level to the id.
        return String.format("%s.%s.%s",
            deploymentId,
            endpointId,
            metricName
        );
    }

    @VisibleForTesting
    static String getSystemMetricId(@Nonnull String deploymentId, @Nonnull String metricName) {
        return String.format("%s.%s",
            deploymentId,
            metricName
        );
    }

    @VisibleForTesting
    static double bytesToMegabytes(long bytes) {
        return bytes / (1024d * 1024d);
    }

    @VisibleForTesting
    static double kilobytesToMegabytes(long kilobytes) {
        return kilobytes / 1024d;
    }

    /**
     * Reads apiDeployerDeployment.deploymentId from the audit metadata of the service's current
     * generations mapping. It throws when the mapping is missing or the metadata lacks
     * apiDeployerDeployment, and returns null when that object has no deploymentId.
     */
    @VisibleForTesting
    String getDeploymentId(String serviceId) {
        ServiceManager sm = servicesService.getServiceManager(serviceId);
        GenerationsMapping mapping = sm.getCurrentGenerationsMapping();

        if (mapping == null) {
            throw ErrorContext.isef("Can't find generation mappings for service service: %s", serviceId);
        }

        JsonObject auditMetadata = mapping.auditMetadata;
        if (auditMetadata == null || !auditMetadata.has("apiDeployerDeployment")) {
            throw ErrorContext.isef("Can't read auditMetadata for service %s, and so can't get its deployment id.", serviceId);
        }

        JsonObject apiDeployerDeployment = auditMetadata.getAsJsonObject("apiDeployerDeployment");
        if (!apiDeployerDeployment.has("deploymentId")) {
            return null;
        }

        return apiDeployerDeployment.getAsJsonPrimitive("deploymentId").getAsString();
    }

    /**
     * Unions the endpoint ids of every mounted generation; the set keeps an endpoint shared by
     * several generations only once.
     */
    private Set<String> getEndpointIds(String serviceId) throws IOException {
        ServiceManager sm = servicesService.getServiceManager(serviceId);
        return servicesService.getGenerations(serviceId)
            .stream()
            .filter(g -> g.mounted)
            .flatMap(g -> sm.getConfig(g.generationId).endpoints.stream())
            .map(e -> e.id)
            .collect(Collectors.toSet());
    }


    /**
     * Clears the jobs but leaves the scheduler running, so a later scheduleSendActivityIfNeeded
     * can schedule again.
     */
    public void cancelSchedule() {
        try {
            metricsScheduler.clear();
        } catch (SchedulerException e) {
            logger.error("Could not cancel the scheduling sending of activity metrics.", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");
}
