/*
 * Handles a GET by reading the whole request body as UTF-8 text and handing it to a CRXActivate
 * built from the bound Replicator and the request's JCR session. Each line the activator prints
 * with println goes straight to the response and is also kept in memory by a writer wrapper. When
 * a trackProgress parameter names an existing node, the collected log is stored there as its
 * jcr:data binary, along with a status date and a Successful or Unsuccessful status. A failure
 * inside the activator only sets that status; any other failure becomes a 400 plain-text error.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiErrorText;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.CRXActivate;
import com.adobe.fmdita.common.ResponseUtils;
import com.day.cq.replication.Replicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.rmi.ServerException;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates content: builds a content package from the JSON rules of the request body and, when
 * "activate" is true, replicates it.
 */
@SlingServlet(paths = { "/bin/fmdita/activate" },
              methods = { "GET" },
              metatype = false)
public class ActivationServlet extends SlingAllMethodsServlet {

  // The parameter name, property names and status values are the ones trackProgress reads and
  // writes on the progress node.
  public static final Logger log = LoggerFactory.getLogger(ActivationServlet.class);
  public static final String TRACK_PROGRESS = "trackProgress";
  public static final String UNSUCCESSFUL = "Unsuccessful";
  public static final String SUCCESSFUL = "Successful";
  public static final String STATUS = "status";
  public static final String STATUS_DATE = "statusDate";

  // Set by bindReplicator and cleared by unbindReplicator; every CRXActivate this servlet creates
  // receives the instance held at request time.
  @Reference
  private Replicator replicator;


  protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response)
      throws ServerException, IOException {
    try {
      ResourceResolver rr = request.getResourceResolver();
      Session session = rr.adaptTo(Session.class);
      final PrintWriter writer = response.getWriter();
      // The wrapper's own stream is a local ByteArrayOutputStream; only println(String) is routed
      // to both the buffer and the real response writer.
      WriterWrapper writerWrapper = new WriterWrapper(new ByteArrayOutputStream(), writer);
      // Type and status are set before the activator writes anything, because once the response is
      // committed they can no longer change.
      response.setContentType("text/plain");
      response.setStatus(HttpServletResponse.SC_OK);
      CRXActivate activator = new CRXActivate(this.replicator, session);
      String reqBody = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8.name());
      // Activator exceptions are caught inside execute, so the progress node is still written,
      // with an Unsuccessful status.
      boolean hadError = execute(activator, reqBody, writerWrapper);
      trackProgress(request, session, writerWrapper, hadError);
    } catch (Exception e) {
      // Reached for failures outside the activator, such as reading the body, getting the writer
      // or saving the progress node.
      DxmlApiErrorText error = new DxmlApiErrorText(DxmlErrorCodes.TECHNICAL_ERROR, "CRX Activation error");
      log.warn("CRX Activation error {}", error, e);
      ResponseUtils.updateStatusOfResponse(response, HttpServletResponse.SC_BAD_REQUEST, error.toString(), "text/plain");
    }
  }

  private void trackProgress(final SlingHttpServletRequest request, Session session, WriterWrapper writerWrapper,
      boolean hadError) throws RepositoryException, IOException {
    // Without the parameter nothing is persisted, and a path to a node that does not exist is
    // skipped without error.
    RequestParameter trackProgress = request.getRequestParameter(TRACK_PROGRESS);
    if (trackProgress != null) {
      String progressPath = trackProgress.getString(StandardCharsets.UTF_8.name());
      if (session.nodeExists(progressPath)) {
        Node targetData = session.getNode(progressPath);
        // The buffer holds every println line ending in CRLF; it is encoded as UTF-8 and stored as
        // the node's binary data.
        try(InputStream bais = new ByteArrayInputStream(writerWrapper.buffer.toString().getBytes(StandardCharsets.UTF_8))) {
          Binary binary = session.getValueFactory().createBinary(bais);
          targetData.setProperty("jcr:data", binary);
        }
        targetData.setProperty(STATUS_DATE, Calendar.getInstance());
        targetData.setProperty(STATUS, hadError ? UNSUCCESSFUL : SUCCESSFUL);
        // One save commits the data, the date and the status together.
        session.save();
      }
    }
  }

  // Returns true only when the activator threw; the exception is logged and not rethrown.
  private boolean execute(final CRXActivate activator, String reqBody, WriterWrapper writerWrapper) {
    boolean hadError = false;
    try {
      activator.execute(reqBody, writerWrapper);
    } catch (Exception e) {
      log.warn("Error: exception in ActivationServlet", e);
      hadError = true;
    }
    return hadError;
  }

  protected void bindReplicator(Replicator replicator) {
    this.replicator = replicator;
  }

  protected void unbindReplicator(Replicator replicator) {
    // Clears the field only if the departing service is the one held, so a replacement that is
    // already bound is kept.
    if (this.replicator == replicator) {
      this.replicator = null;
    }
  }
  
  // PrintWriter that records println(String) output while forwarding it; its other write methods
  // go to the stream passed to the constructor, not to the response.
  private static class WriterWrapper extends PrintWriter
  {
      StringBuilder buffer = new StringBuilder();
      PrintWriter delegate = null;

      public WriterWrapper(OutputStream out, PrintWriter delegate) { 
          super(out);
          this.delegate = delegate;
      }

      @Override
      public void println(String msg) {
          // For example, println("done") appends "done\r\n" to the buffer and sends "done" plus
          // the delegate's line separator to the client.
          buffer.append(msg).append("\r\n");
          delegate.println(msg);
      }
  }


}
