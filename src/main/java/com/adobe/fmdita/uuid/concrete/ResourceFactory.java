/*
 * Builds JcrResource objects from path or UUID references by resolving each reference to a JCR
 * node through the factory's session. The constructor creates a set of helpers once, and every
 * visit hands the same instances to the resources it builds: a UUID converter that stores new
 * UUIDs, a lookup-only UUID converter, a path converter, a reference cache, and two DITA document
 * converters. All of these share the per-thread ProfileCache. Files with a DITA extension get both
 * document converters plus a reader and a writer, while other files get only a writer. Any failure
 * is logged and the visit returns null instead of throwing.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.DxmlResourceNotFoundException;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFactory implements ReferenceVisitor<JcrResource> {
    private static final Logger log = LoggerFactory.getLogger(ResourceFactory.class.getName());
     private final DitaDocumentConverter ddc_reader;
     private final DitaDocumentConverter ddc_writer;
     /**
      * Holds one ProfileCache per thread, created lazily by getThreadLocalCache, so every factory
      * built on the same thread shares it; nothing here clears it.
      */
     private static final ThreadLocal<ProfileCache> cacheThreadLocal
             = new ThreadLocal<ProfileCache>();
     Session session;

     /**
      * The first call on a thread creates the cache and registers it, and later calls on that
      * thread return the same instance.
      */
     public static ProfileCache getThreadLocalCache() {
         ProfileCache cache = cacheThreadLocal.get();
         if (cache == null) {
             cache = new ProfileCache();
             cacheThreadLocal.set(cache);
         }
         return cache;
     }

     /**
      * Field initializers run before the constructor body, so this cache is already set when the
      * document converters are built below.
      */
     private final ProfileCache cache = getThreadLocalCache();

     private final UuidConverter uc;
     private final PathConverter pc;
     private final UuidConverter uc_internal;
     private final ReferenceDataStore rds;

     public static ResourceFactory getInstance(Session session) {
         return new ResourceFactory(session);
     }

     /**
      * Creates the converters and document converters once so they are shared by all visits.
      */
     protected ResourceFactory(Session session) {
         // Storing variant: it generates and persists a UUID for a path that has none, and it
         // backs the writer converter.
         uc = UuidConverter.getinstanceAndStore(session);
         // Lookup-only variant: it has no store, so it returns null for a path without a UUID and
         // never creates one as a side effect of a visit.
         uc_internal = UuidConverter.getinstance(session);
         pc = PathConverter.getinstance(session);
         rds = new ReferenceCache(session);
         // The reader converts through the path converter and the writer through the storing UUID
         // converter.
         ddc_reader = DitaDocumentConverterFactory.getInstance(cache, pc, session);
         ddc_writer = DitaDocumentConverterFactory.getInstance(cache, uc, session);

         // Outside UUID mode, both document converters have their converter replaced by a
         // DefaultConverter.
         if (!Environment.isUUID()) {
             ddc_reader.setConverter(new DefaultConverter());
             ddc_writer.setConverter(new DefaultConverter());
         }

         this.session = session;
     }

     /**
      * Convert a path reference to a resource.
      */
     @Override
     public JcrResource visit(PathReference p) {
         try {

             // A null node is rethrown as DxmlResourceNotFoundException so the first catch logs it
             // with its own message; the method then returns null.
             Node node = p.getNode(session);
             if (null == node) {
                 throw new DxmlResourceNotFoundException("Unable to getNode");
             }
             String path = node.getPath();
             // A path with no UUID gives a null ref, so the resource is created with a null second
             // argument.
             Reference ref = p.accept(uc_internal);
             JcrResource res = new JcrResource(path, ref == null ? null : ref.getResourcePath());
             res.setRds(rds);
                 if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
                     // For path references, post-process data is attached only in UUID mode, while
                     // visit(UuidReference) always attaches it to DITA files.
                     if (Environment.isUUID()) {
                         res.setPojo(new CORPostProcessPOJO(1, path, ref, session, null, null));
                     }
                     res.setDdc_reader(ddc_reader);
                     res.setDdc_writer(ddc_writer);
                     res.setReader(new JcrInputStreamReader(node));
                     res.setWriter(new JcrInputStreamWriter(node));
                 } else {
                     res.setDdc_reader(null);
                     res.setDdc_writer(null);
                     res.setReader(null);
                     res.setWriter(new JcrInputStreamWriter(node));
                     res.setChain(null);
                 }
             return res;

         } catch (DxmlResourceNotFoundException e) {
             log.warn("Unable to convert to resource {}",p.toString(), e);
         } catch (Exception e) {
             log.warn("Error: Unable to convert to resource {}",p.toString(), e);
         }
         return null;
     }
     /**
      * Convert a UUID reference to a resource.
      */
     @Override
     public JcrResource visit(UuidReference u) {

         try {

             // UuidReference.getNode returns null when no in-sync node matches; throwing here
             // sends that case to the catch, which logs it and returns null.
             Node node = u.getNode(session);
             if (null == node) {
                 throw new Exception("Unable to getNode");
             }
             String path = node.getPath();
             // The second argument is the UUID base name taken from the reference, without
             // extension or bookmark.
             JcrResource res = new JcrResource(path, u.getResourcePath());
             res.setRds(rds);
             if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {

                 res.setPojo(new CORPostProcessPOJO(1, path, u, session, null, null));
                 res.setDdc_reader(ddc_reader);
                 res.setDdc_writer(ddc_writer);
                 res.setReader(new JcrInputStreamReader(node));
                 res.setWriter(new JcrInputStreamWriter(node));
             } else {
                 res.setDdc_reader(null);
                 res.setDdc_writer(null);
                 res.setReader(null);
                 res.setWriter(new JcrInputStreamWriter(node));
                 res.setChain(null);
             }
             return res;

         } catch (Exception e) {
             log.warn("Error: Unable to convert to resource {}",u.toString(), e);
         }
         return null;
     }
}
