/*
 * Runtime retention lets AuditedCallAspect read the pairs while the method runs.
 */
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A controller call that emits an audit event when it succeeds. The value holds key/value pairs,
 * "msgType" among them; a value "${name}" is replaced with the request parameter of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall {
    /**
     * Even indexes hold keys and odd indexes hold values, for example {"msgType", "x", "id",
     * "${id}"}.
     */
    String[] value();
}
