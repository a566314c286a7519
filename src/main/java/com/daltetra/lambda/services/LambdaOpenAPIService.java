/*
 * Finds a service's OpenAPI document by looking in the folder of the first generation of its
 * current mapping.
 */
package com.daltetra.lambda.services;

import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

/** The OpenAPI document of a service: openapi.json at the root of its current generation. */
public class LambdaOpenAPIService {
    @Autowired
    private ServicesService servicesService;

    /** Fails on an unknown service; null when the current generation has no document. */
    public File getOpenAPIDocFileOrNull_Check(String serviceId) {
        ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
        GenerationsMapping mapping = sm.getCurrentGenerationsMapping();
        if (mapping == null || mapping.entries.isEmpty()) {
            return null;
        }
        // Only the first mapping entry is used, whatever its weight: with generations g1 and g2
        // mapped, the file of g1 is checked.
        File doc = new File(servicesService.generationFolder(serviceId, mapping.entries.get(0).generation), "openapi.json");
        return doc.isFile() ? doc : null;
    }
}
