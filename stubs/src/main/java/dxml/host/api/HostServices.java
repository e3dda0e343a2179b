// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import java.io.StringReader;
import java.util.function.Function;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.UserManager;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.dam.api.checkout.AssetCheckoutService;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;
import com.day.cq.dam.usage.api.AssetUsageTracker;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.replication.Replicator;
import com.day.cq.search.QueryBuilder;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;

/**
 * Entry point of the host API stand-ins: registers the host's node types (dam:Asset, cq:Page, cq:Tag,
 * ... where missing), the DAM root, the administrators group, the host services, and the adapters (resource to
 * Asset/Page/Tag, resolver to AssetManager/TagManager/PageManager/UserManager) in a Sling mock context.
 */
public final class HostServices {

    private static final Logger LOG = LoggerFactory.getLogger(HostServices.class);

    /** The host's node types that the stand-ins and the bundle use; types already registered are kept. */
    static final String NODE_TYPES = String.join("\n",
            "<cq = 'http://www.day.com/jcr/cq/1.0'>",
            "<dam = 'http://www.day.com/dam/1.0'>",
            "<sling = 'http://sling.apache.org/jcr/sling/1.0'>",
            "<dc = 'http://purl.org/dc/elements/1.1/'>",
            "[sling:Folder] > nt:folder",
            "  - * (undefined) multiple",
            "  - * (undefined)",
            "  + * (nt:base) = sling:Folder version",
            "[sling:OrderedFolder] > sling:Folder",
            "  orderable",
            "  + * (nt:base) = sling:OrderedFolder version",
            "[cq:Taggable] mixin",
            "  - cq:tags (string) multiple",
            "[cq:ReplicationStatus] mixin",
            "  - cq:lastReplicated (date)",
            "  - cq:lastReplicatedBy (string)",
            "  - cq:lastReplicationAction (string)",
            "[dam:AssetContent] > nt:unstructured",
            "[dam:Asset] > nt:hierarchyNode",
            "  primaryitem jcr:content",
            "  - * (undefined) multiple",
            "  - * (undefined)",
            "  + jcr:content (nt:base) = dam:AssetContent version",
            "  + * (nt:base) version",
            "[cq:PageContent] > nt:unstructured, mix:title",
            "[cq:Page] > nt:hierarchyNode",
            "  orderable",
            "  primaryitem jcr:content",
            "  - * (undefined) multiple",
            "  - * (undefined)",
            "  + jcr:content (nt:base) = cq:PageContent version",
            "  + * (nt:base) version",
            "[cq:Tag] > mix:title, nt:hierarchyNode",
            "  orderable",
            "  - * (undefined) multiple",
            "  - * (undefined)",
            "  + * (nt:base) = cq:Tag version",
            "");

    private HostServices() {
    }

    public static void register(SlingContextImpl ctx) {
        registerNodeTypes(ctx.resourceResolver().adaptTo(Session.class));
        registerAdministrators(ctx.resourceResolver().adaptTo(Session.class));

        adapter(ctx, Resource.class, com.day.cq.dam.api.Asset.class, JcrAsset::of);
        adapter(ctx, Resource.class, com.adobe.granite.asset.api.Asset.class, JcrAsset::of);
        adapter(ctx, Resource.class, Page.class, JcrPage::of);
        adapter(ctx, Resource.class, Tag.class, JcrTag::of);
        adapter(ctx, ResourceResolver.class, com.day.cq.dam.api.AssetManager.class, JcrAssetManager::new);
        adapter(ctx, ResourceResolver.class, com.adobe.granite.asset.api.AssetManager.class, JcrAssetManager::new);
        adapter(ctx, ResourceResolver.class, TagManager.class, JcrTagManager::new);
        adapter(ctx, ResourceResolver.class, PageManager.class, JcrPageManager::new);
        adapter(ctx, ResourceResolver.class, UserManager.class, HostServices::userManager);

        ctx.registerService(QueryBuilder.class, new JcrQueryBuilder());
        ctx.registerService(AssetCheckoutService.class, new JcrAssetCheckoutService());
        ctx.registerService(Replicator.class, new RecordingReplicator());
        ctx.registerService(MessageGatewayService.class, new LoggingMessageGatewayService());
        ctx.registerService(AssetUsageTracker.class, new PlainAssetUsageTracker());
        ctx.registerService(AssetPerformanceTracker.class, new PlainAssetPerformanceTracker());
        ctx.registerService(ProductInfoProvider.class, new SettingProductInfoProvider());
    }

    /** The host's "administrators" group, with the admin user (the host's own login) as member. */
    private static void registerAdministrators(Session session) {
        try {
            UserManager users = ((JackrabbitSession) session).getUserManager();
            if (users.getAuthorizable("administrators") == null) {
                users.createGroup("administrators").addMember(users.getAuthorizable(session.getUserID()));
                session.save();
            }
        } catch (RepositoryException e) {
            LOG.warn("Host administrators group not created", e);
        }
    }

    /** The user manager of the resolver's session, as the host's user-manager adapter gives it. */
    private static UserManager userManager(ResourceResolver resolver) {
        try {
            return ((JackrabbitSession) resolver.adaptTo(Session.class)).getUserManager();
        } catch (RepositoryException e) {
            return null;
        }
    }

    private static <A, T> void adapter(SlingContextImpl ctx, Class<A> adaptable, Class<T> type, Function<A, T> adapter) {
        ctx.registerAdapter(adaptable, type, adapter);
    }

    private static void registerNodeTypes(Session session) {
        if (session == null) {
            LOG.warn("No JCR session in the context: host node types not registered");
            return;
        }
        try {
            CndImporter.registerNodeTypes(new StringReader(NODE_TYPES), session, false);
            // the DAM root of the host's repository
            org.apache.jackrabbit.commons.JcrUtils.getOrCreateByPath("/content/dam", "sling:OrderedFolder", session);
            // FileVault's own node types (vlt:Package, ...), as the host installs them with its package manager.
            java.io.InputStream vault = HostServices.class.getClassLoader()
                    .getResourceAsStream("org/apache/jackrabbit/vault/packaging/impl/nodetypes.cnd");
            if (vault != null) {
                CndImporter.registerNodeTypes(new java.io.InputStreamReader(vault, "UTF-8"), session, false);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not register the host node types", e);
        }
    }
}
