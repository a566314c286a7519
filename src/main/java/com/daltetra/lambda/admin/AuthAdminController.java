/*
 * Exposes admin HTTP endpoints to list, create and delete admin API keys, backed by
 * AdminAuthCRUDService. Every handler first calls checkAdmin on the request, so a caller who fails
 * that check stops before the key store is touched. Only after that check does a handler act,
 * write the response and emit an audit event. Key objects pass through clearManagedKeyField before
 * serialization. Audit events are emitted after the response is written, so an exception earlier
 * in a handler leaves no audit record.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.auth.AdminAuthCRUDService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuthAdminController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;
    @Autowired private AdminAuthCRUDService crudService;
    @Autowired private AuditTrailService auditTrailService;

    @RequestMapping(value="/admin/api/keys", method=RequestMethod.GET)
    public void listKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        List<AdminAPIKey> keys = crudService.listKeys();
        // Applied to every key in the list before writeJSON, so no serialized entry carries the
        // managed key field's value.
        keys.forEach(AdminAPIKey::clearManagedKeyField);
        writeJSON(resp, keys);
        auditTrailService.generic("admin-keys-list").emit();
    }

    @RequestMapping(value="/admin/api/keys", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        AdminAPIKey requestedKey = getRequestBodyAs(req, AdminAPIKey.class);
        // The created key comes back from the CRUD service. Its id goes into the audit event
        // below, after the managed key field has been cleared for the response.
        AdminAPIKey createdKey = crudService.createAdminKey(requestedKey);
        createdKey.clearManagedKeyField();
        writeJSON(resp, createdKey);
        auditTrailService.generic("admin-key-create")
            .with("newKeyId", createdKey.id)
            .emit();
    }

    /**
     * The .+ pattern makes the path variable take the whole remaining segment, dots included.
     */
    @RequestMapping(value="/admin/api/keys/{key:.+}", method=RequestMethod.DELETE)
    public void deleteAdminKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String key) throws Exception {
        authService.checkAdmin(req);
        crudService.deleteAdminKeyByKey(key);
        writeSimpleOK(resp);
        auditTrailService.generic("admin-key-delete").emit();
    }

    @RequestMapping(value="/admin/api/keys/{id:.+}/key", method=RequestMethod.DELETE)
    public void deleteAdminKeyById(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id) throws Exception {
        authService.checkAdmin(req);
        crudService.deleteAdminKeyById(id);
        writeSimpleOK(resp);
        auditTrailService.generic("admin-key-delete").emit();
    }
}
