/*
 * Creates one history node per output generation run, filed under the source's JCR identifier
 * rather than its path. The source first gets mix:referenceable, saved on its own. The per-source
 * folder is made on demand, and the run node gets a random name. Repository failures are rethrown
 * unchecked, with the source path in the message.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.State;

import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;

/**
 * Output history nodes live at /var/dxml/metadata/outputHistory/&lt;source identifier&gt;/&lt;run id&gt;;
 * the source is made referenceable so its identifier stays stable.
 */
@Component
@Service(OutputHistory.class)
public class OutputHistoryImpl implements OutputHistory {

	static final String OUTPUT_HISTORY_ROOT = "/var/dxml/metadata/outputHistory";

	@Override
	public NodeHolder generateOutputHistoryNode(String sourcePath, State state) {
		try {
			Session session = state.getSession();
			Node sourceNode = session.getNode(sourcePath);
			if (!sourceNode.isNodeType("mix:referenceable")) {
				sourceNode.addMixin("mix:referenceable");
				session.save();
			}
			// getOrCreateByPath creates any missing folders as nt:unstructured, so a source's
			// first run sets up its folder.
			Node sourceHistory = JcrUtils.getOrCreateByPath(OUTPUT_HISTORY_ROOT + "/" + sourceNode.getIdentifier(),
					"nt:unstructured", session);
			// A random UUID name keeps the runs of one source apart.
			Node historyNode = sourceHistory.addNode(UUID.randomUUID().toString(), "nt:unstructured");
			session.save();
			return new NodeHolder(historyNode);
		} catch (RepositoryException e) {
			throw new IllegalStateException("Unable to create output history node for " + sourcePath, e);
		}
	}
}
