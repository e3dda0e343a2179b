package com.adobe.fmdita.common;

import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class PageUtils {
    private final ResourceResolver resourceResolver;
    private final PageManager pageManager;
    private final SanitizeNodeName sanitizeNodeName;

    public PageUtils(ResourceResolver _resourceResolver) {
        this.resourceResolver = _resourceResolver;
        this.sanitizeNodeName = OSGIServiceUtil.getService(PageUtils.class, SanitizeNodeName.class);
        pageManager = _resourceResolver.adaptTo(PageManager.class);
    }

    public PageUtils(ResourceResolver _resourceResolver, SanitizeNodeName snn) {
        this.resourceResolver = _resourceResolver;
        this.sanitizeNodeName = snn;
        pageManager = _resourceResolver.adaptTo(PageManager.class);
    }

    /**
     * Create a path of pages.
     * 
     * @param absPath
     *                      Node path to create
     * @param autoSave
     *                      Autosave or not
     */
    public boolean createPath(String absPath, String intermediatePageTemplate, String pageTemplate, Boolean autoSave)
            throws WCMException {
        // Empty segments from leading, doubled or trailing slashes are skipped, so "/a//b/"
        // creates only a and b.
        String[] pathParts = MiscUtils.split(absPath, "/");
        String path = "/";
        for (int i = 0; i < pathParts.length; i++) {
            if (!pathParts[i].isEmpty()) {
                // Each segment is sanitized before lookup, so an existing page whose name differs
                // from the sanitized form is not found and a new page is created beside it.
                String thisPart = this.sanitizeNodeName.getValidNodeName(pathParts[i]);
                String presentPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(path, thisPart));
                Resource resource = this.resourceResolver.getResource(presentPath);
                if (resource == null) {
                    String template;
                    // Only the last non-skipped index gets pageTemplate; with a trailing slash the
                    // last part is empty, so every real page gets the intermediate template.
                    if (i < pathParts.length - 1) {
                        template = intermediatePageTemplate;
                    } else {
                        template = pageTemplate;
                    }
                    // The sanitized part is used as both page name and title. Pages made earlier
                    // in the loop stay in place when a later create returns null.
                    Page dummy = pageManager.create(path, thisPart, template, thisPart, autoSave);
                    if (dummy == null) {
                        return false;
                    }
                }
                // Advancing path even when the page already existed lets later segments nest under
                // existing pages.
                ;
                path = presentPath;
            }
            ;
        }
        ;
        return true;
    }

    /**
     * Create a new page.
     * 
     * @param parentPath
     *                         Root path
     * @param pageName
     *                         Name of the page
     * @param templatePath
     *                         Path of the template
     * @param pageTitle
     *                         Title of the page
     * @param overwriteStrategy
     *                         Flag indicating whether to overwrite or not
     * @param autoSave
     *                         Flag indicating whether to autosave or not
     * @param noVersionOnDeletion
     *                         Flag indicating whether to version on deletion or
     *                         not
     */
    public Page createPage(String parentPath, String pageName, String templatePath, String pageTitle,
            PageOverwriteStrategy overwriteStrategy, Boolean autoSave, Boolean noVersionOnDeletion)
            throws WCMException {
        String pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, pageName));
        Resource pageResource = this.resourceResolver.getResource(pagePath);
        Page page;
        // The resource check comes first, so a non-page node at pagePath still takes this branch
        // and getPage may return null.
        if (pageResource != null) {
            page = pageManager.getPage(pagePath);
            // A null noVersionOnDeletion throws on unboxing, but only when the page already
            // exists.
            Boolean shouldArchiveDeletedPages = !noVersionOnDeletion;
            if (null != overwriteStrategy) {
                switch (overwriteStrategy) {
                case ReuseExisting:
                    return page;
                case DeleteExisting:
                    // The deletion must come before create, otherwise create would collide with
                    // the existing name.
                    pageManager.delete(pageResource, false, autoSave, shouldArchiveDeletedPages);
                    return pageManager.create(parentPath, pageName, templatePath, pageTitle, autoSave);
                case CreateRevision:
                    // CreateRevision keeps the existing page and returns it after recording a
                    // revision; a non-page node gets no revision and null is returned. A null
                    // strategy returns the page unchanged.
                    if (page != null) {
                        pageManager.createRevision(page);
                    }
                    break;
                default:
                    break;
                }
            }

        } else {
            page = pageManager.create(parentPath, pageName, templatePath, pageTitle, autoSave);
        }
        return page;
    }

    /**
     * Creates a page under parentPath with a unique name derived from
     * pageNameHint.
     **/
    public Page createPageWithUniqueName(String parentPath, String pageNameHint, String templatePath, String pageTitle,
            Boolean autoSave) throws WCMException, RepositoryException {
        // The parent node must already exist, or getNode throws RepositoryException.
        String uniquePageName = NodeUtils.getUniqueNodeName(resourceResolver.adaptTo(Session.class).getNode(parentPath),
                pageNameHint);
        return pageManager.create(parentPath, uniquePageName, templatePath, pageTitle, autoSave);
    }

    public ResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public void deletePage(String pagePath, Boolean autoSave) throws WCMException {
        Resource pageResource = this.resourceResolver.getResource(pagePath);
        pageManager.delete(pageResource, autoSave);
    }

    public Page getPage(String pagePath) {
        // Returns null both for a missing path and for a resource that is not a page.
        if (this.resourceResolver.getResource(pagePath) != null) {
            return pageManager.getPage(pagePath);
        } else {
            return null;
        }
    }

    public void commit() throws PersistenceException {
        this.resourceResolver.commit();
    }
}
