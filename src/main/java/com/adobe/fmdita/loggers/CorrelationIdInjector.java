/*
 * Tags each Sling request with a fresh random correlation id. doFilter puts the id into the SLF4J
 * MDC so that log lines written while the rest of the chain runs carry it. Once the chain returns
 * or throws, it adds the id as a response header and clears the MDC entry. The filter holds no
 * state, so init and destroy do nothing.
 */
package com.adobe.fmdita.loggers;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.felix.scr.annotations.sling.SlingFilterScope;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.MDC;

@SlingFilter(label = "Correlation id generator", description = "Generates and saves the correlation id in a thread local variable", order = 0, scope = SlingFilterScope.REQUEST)
public class CorrelationIdInjector implements Filter {
  public CorrelationIdInjector() {
  }
 
  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    SlingHttpServletRequest request = (SlingHttpServletRequest)servletRequest;
    SlingHttpServletResponse response = (SlingHttpServletResponse)servletResponse;
 
    // A new id is generated for every request and is never taken from an incoming header.
    java.util.UUID correlationId = UUID.randomUUID();
 
    try {
      MDC.put("x-dxml-correlation-id", correlationId.toString());
      filterChain.doFilter(request, servletResponse);
    } finally {
      response.addHeader("X-Dxml-Correlation-ID", correlationId.toString());
      MDC.remove("x-dxml-correlation-id");
    }
  }
 
  @Override
  public void init(FilterConfig filterConfig) { }
 
  @Override
  public void destroy() { }
}
