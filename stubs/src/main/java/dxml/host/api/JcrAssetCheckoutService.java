// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.checkout.AssetCheckoutService;

/** Check-out state of an asset is the cq:drivelock property (the user id) on its jcr:content. */
public class JcrAssetCheckoutService implements AssetCheckoutService {

    private static final Logger LOG = LoggerFactory.getLogger(JcrAssetCheckoutService.class);

    /** True when the asset is not checked out, or checked out by this session's user (or admin). */
    @Override
    public boolean canCheckIn(Asset asset) {
        try {
            Node content = content(asset);
            if (content == null || !content.hasProperty("cq:drivelock")) {
                return true;
            }
            String user = content.getSession().getUserID();
            return "admin".equals(user) || content.getProperty("cq:drivelock").getString().equals(user);
        } catch (RepositoryException e) {
            return false;
        }
    }

    /** Removes cq:drivelock and saves. */
    @Override
    public void checkIn(Asset asset) {
        try {
            Node content = content(asset);
            if (content != null && content.hasProperty("cq:drivelock")) {
                content.getProperty("cq:drivelock").remove();
                content.getSession().save();
            }
        } catch (RepositoryException e) {
            LOG.warn("Could not check in asset", e);
        }
    }

    private static Node content(Asset asset) throws RepositoryException {
        Node node = ((JcrAsset) asset).getNode();
        return node.hasNode("jcr:content") ? node.getNode("jcr:content") : null;
    }
}
