package com.daltetra.dip.server;

import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/** Multipart requests through the servlet container's own parsing (see ServletUtils.addMultiPartElementConfig). */
public class DkuStandardServletMultipartResolver extends StandardServletMultipartResolver {
}
