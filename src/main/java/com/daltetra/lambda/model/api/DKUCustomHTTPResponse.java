/*
 * Data holder for a custom HTTP reply; code starts at 200 and headers as an empty list unless set.
 */
package com.daltetra.lambda.model.api;

import java.util.ArrayList;
import java.util.List;

/** The HTTP reply that a custom-response function returns. */
public class DKUCustomHTTPResponse {
    public int code = 200;
    /** Each header is [name] or [name, value]. */
    public List<List<String>> headers = new ArrayList<>();
    public String body;
    public boolean isBase64;
}
