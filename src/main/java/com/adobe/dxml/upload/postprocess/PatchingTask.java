/*
 * Runs in the background for the paths a PatchReference request lists and rewrites each existing
 * DITA file through its JcrResource. Each path is handled on its own, with its own service-user
 * resolver. Any exception is logged and the loop moves on to the next path, so one bad file does
 * not stop the rest.
 */
package com.adobe.dxml.upload.postprocess;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.io.InputStream;

import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchingTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PatchingTask.class);

    String[] files;
    ResourceResolverFactory resolverFactory;

    public PatchingTask(String[] files, ResourceResolverFactory resolverFactory) {
        // Keeps the caller's array itself, not a copy, so later changes to that array are seen
        // when run executes.
        this.files = files;
        this.resolverFactory = resolverFactory;
    }

    @Override
    public void run() {

        for (String file : files) {
            // Try-with-resources closes this resolver after each path, including when the
            // missing-node check below continues early.
            try (ClosableResolver cResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");) {

                ResourceResolver resolver = cResolver.getResolver();
                Session session = resolver.adaptTo(Session.class);
                ResourceFactory factory = ResourceFactory.getInstance(session);

                if (!session.nodeExists(file)) {
                    log.debug("{} not preset, skipping patching", file);
                    continue;
                }

                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(file))) {
                    log.debug("Starting to patch {}", file);

                    // Builds a reference for the path and resolves it through the session-bound
                    // ResourceFactory. When that yields null, the file is left untouched but is
                    // still logged as finished.
                    JcrResource resource = ReferenceFactory.getInstance().getReference(null, file).accept(factory);

                    if (resource != null) {
                        InputStream is = new JcrInputStreamReader(session.getNode(file)).read();
                        resource.writeStreamToResource(is);
                    }

                    log.debug("Patching finished for {}", file);
                }

            } catch (Exception e) {
                log.warn("Patching failed for {}, references can break", file, e);
            }
        }
    }
}
