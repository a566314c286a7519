/*
 * Serves the key returned by getInMemoryAPIKey over a privileged intercom route. Instead of the
 * admin check used by the other admin controllers, the caller must pass SharedSecretAuthService's
 * shared-secret check. failIfNoSharedSecret runs before the key is written, so a request that
 * fails it gets no key.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class InternalApiKeyPrivilegedIntercomController extends LambdaAPIControllerBase {
    @Autowired private ApiNodeAuthVerificationService apiNodeAuthService;
    @Autowired private SharedSecretAuthService sharedSecretAuthService;

    @RequestMapping(value="/admin/api/pintercom/internal-api-key/get-temporary-admin-key", method=RequestMethod.GET)
    public void getInternalApiKey(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        sharedSecretAuthService.failIfNoSharedSecret(req);
        writeJSON(resp, apiNodeAuthService.getInMemoryAPIKey());
    }
}
