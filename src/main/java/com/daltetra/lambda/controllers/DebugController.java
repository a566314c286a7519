/*
 * Exposes two audited GET debugging routes that dump backend thread stacks or metrics straight
 * into the HTTP response. Both check debug access through the injected verification service before
 * writing anything, so a caller who fails the check gets no partial output.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DebugController extends LambdaAPIControllerBase {
    private final ApiNodeAuthVerificationService authVerificationService;

    @Autowired
    public DebugController(ApiNodeAuthVerificationService authVerificationService) {
        this.authVerificationService = authVerificationService;
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping(value = "/dip/api/debugging/dump-backend-stacks", method = RequestMethod.GET)
    public void getBackendStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authVerificationService.verifyDebugAccess(req);
        // Writes through the character writer, while the metrics route uses the byte stream; a
        // servlet response allows only one of the two per request.
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping(value = "/dip/api/debugging/dump-metrics", method = RequestMethod.GET)
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required = false) boolean gc)
            throws Exception {
        authVerificationService.verifyDebugAccess(req);
        logger.info("HTTP: requesting metrics dump");
        // When the optional gc parameter is absent, Spring binds the primitive as false; the flag
        // is passed unchanged to printMetrics.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), gc);
    }

    /**
     * Being static, the logger is initialised with the class, before any request reaches
     * dumpMetrics, even though it is declared after the methods.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.debug.controller");
}
