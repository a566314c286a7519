/*
 * Answers a liveness check with an empty JSON object, without auth or service lookup.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PingController extends LambdaAPIControllerBase {

    /**
     * There is no method attribute, so Spring maps every HTTP method on this path.
     */
    @RequestMapping("/public/api/v1/ping")
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        writeEmptyJSONObj(resp);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
