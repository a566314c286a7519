/*
 * Quartz job that re-reads the node config on each run and returns at once unless the activity
 * monitoring settings are a Push. It gathers the activity and system metric texts, joins the
 * non-empty ones with a newline and POSTs them. Any failure, including a missing config or an
 * unreachable deployer, is logged rather than rethrown.
 */
package com.daltetra.lambda.monitoring;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Scheduled by ActivityMonitoringService in Push mode: posts the activity and system metrics, as
 * Graphite lines in a text/plain body, to the deployer's address from the settings.
 */
public class SendActivityTask implements Job {
    /**
     * One client is shared by all runs; its 10 s limit applies to connecting, while each request
     * sets its own 30 s limit.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public void execute(JobExecutionContext jobContext) {
        try {
            // Read on every run, so a switch to PULL or a new deployerURL takes effect at the next
            // run without rescheduling.
            ActivityMonitoringSettings settings = SpringUtils.getBean(LambdaContext.class).getMandatoryConfig().activityMonitoringSettings;
            if (!(settings instanceof ActivityMonitoringSettings.Push)) {
                return;
            }
            String url = ((ActivityMonitoringSettings.Push) settings).deployerURL;
            ActivityMonitoringService ams = SpringUtils.getBean(ActivityMonitoringService.class);
            List<String> parts = new ArrayList<>();
            for (String part : new String[]{ams.getActivityMetricsInGraphiteRawFormat(), ams.getSystemMetricsInGraphiteRawFormat()}) {
                if (StringUtils.isNotEmpty(part)) {
                    parts.add(part);
                }
            }
            // Nothing is posted when both metric texts are empty or null.
            if (parts.isEmpty()) {
                logger.debug("No activity metrics to send");
                return;
            }
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "text/plain; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(String.join("\n", parts))).build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 is logged with its body, e.g. 204 / 100 = 2 passes and
            // 302 / 100 = 3 warns; nothing is retried.
            if (resp.statusCode() / 100 != 2) {
                logger.warnV("Deployer at %s refused the activity metrics: HTTP %s %s", url, resp.statusCode(), resp.body());
            }
        } catch (Exception e) {
            logger.error("Failed to send activity metrics", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");
}
