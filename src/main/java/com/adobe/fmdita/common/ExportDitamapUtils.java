/*
 * Packages a folder on disk as a zip and stores it as a file node in the repository. The zip is
 * built fully in memory, then written under a fixed exports folder that is created on first use,
 * and the session is saved. Both package-private helpers only delegate to library calls.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.Job;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

public class ExportDitamapUtils {
	private static final String MIME_TYPE_ZIP = "application/zip";

	public Node exportMapAsZipNode(Path diskPath, Session session) throws IOException, RepositoryException {
		if (!session.itemExists("/var/dxml/exports")) {
			JcrUtil.createPath("/var/dxml/exports", "sling:OrderedFolder", session);
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		zipFiles(diskPath, baos, null);
		final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		final Node parentNode = session.getNode("/var/dxml/exports");
		// The node name is the folder's last path element plus .zip, so a folder out/guide becomes
		// guide.zip.
		Node node = putFile(parentNode, diskPath.getFileName().toString() + ".zip", MIME_TYPE_ZIP, bais);
		session.save();
		return node;
	}

	Node putFile(Node parent, String name, String mime, InputStream data) throws RepositoryException {
		return JcrUtils.putFile(parent, name, mime, data);
	}

	void zipFiles(Path rootFolder, OutputStream outputStream, Job job) throws IOException {
		MiscUtils.zipFiles(rootFolder, outputStream, job);
	}
}
