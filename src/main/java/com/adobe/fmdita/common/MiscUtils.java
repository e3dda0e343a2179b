package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.NodeJsExtractException;
import com.adobe.fmdita.service.Job;
import com.day.cq.i18n.I18n;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class MiscUtils.
 */
public class MiscUtils
{

	/** The log. */
	protected static Logger log = LoggerFactory.getLogger(MiscUtils.class);

	/**
	 * Session save.
	 *
	 * @param session
	 *            the session
	 * @param wait
	 *            the wait
	 * @param retry
	 *            the retry
	 * @throws Exception
	 *             the exception
	 */
	public static void sessionSave(Session session, int wait, int retry) throws Exception
	{
		boolean isSessSaved = false;
		// At most six saves are tried in all, with retry counts 0 to 5, before giving up.
		if (retry > 5)
		{
			throw new Exception("Unable to save session after max retries ");
		}
		try
		{
			session.save();
			isSessSaved = true;
		}
		catch (Exception ex)
		{
			log.info("Session save failed due to " + ex.getMessage() + " Retrying..");
		}

		if (!isSessSaved)
		{
			Thread.sleep(wait);
			// Refresh keeps pending changes while pulling in others' saves, so the retry can
			// succeed after a conflicting save.
			session.refresh(true);
			sessionSave(session, wait, retry + 1);
		}
	}

	/**
	 * Split.
	 *
	 * @param input
	 *            the input
	 * @param splitChars
	 *            the split chars
	 * @return the string[]
	 */
	public static String[] split(String input, String splitChars)
	{
		// The separator is matched as a whole string, not as a set of characters, and empty pieces
		// are kept, for example "a,,b" on "," gives three items.
		Iterable<String> split = Splitter.on(splitChars).split(input);
		return Iterables.toArray(split, String.class);
	}

	/**
	 * Silent close input stream.
	 *
	 * @param is
	 *            the is
	 */
	public static final void silentCloseInputStream(InputStream is)
	{
		try
		{
			if (is != null)
			{
				is.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Str coalesce.
	 *
	 * @param args
	 *            the args
	 * @return the string
	 */
	public static String strCoalesce(String... args)
	{
		if (args == null)
		{
			return null;
		}

		for (String arg : args)
		{
			// Both null and empty strings are skipped; a blank string such as " " is returned.
			if (!StringUtils.isEmpty(arg))
			{
				return arg;
			}
		}

		return null;
	}

	/**
	 * Zip files.
	 *
	 * @param fileList
	 *            the file list
	 * @param outputStream
	 *            the output stream
	 * @param streamProvider
	 *            the stream provider
	 * @param job
	 *            the job
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void zipFiles(ArrayList<String> fileList, OutputStream outputStream,
			Function<String, InputStream> streamProvider, Job job) throws IOException
	{
		ZipOutputStream zipStream;
		zipStream = new ZipOutputStream(outputStream);

		fileList.forEach(f ->
		{
			// The job is checked before each file, so a cancel stops between entries and no entry
			// is left half written.
			Job.cancelIfRequired(job);
			InputStream fileStream = streamProvider.apply(f);
			// A file whose stream cannot be opened is left out of the archive without failing the
			// whole zip.
			if (fileStream != null)
			{
				try
				{
					zipStream.putNextEntry(new ZipEntry(f));
					IOUtils.copy(fileStream, zipStream);
					fileStream.close();
					zipStream.closeEntry();
				}
				catch (IOException ex)
				{
					log.error("Unable to add {} to ZIP.", f, ex);
				}
			}
		});
		// Finish completes the archive but leaves the caller's output stream open for the caller
		// to close.
		zipStream.finish();
		zipStream.flush();
	}

	/**
	 * Gets the title.
	 *
	 * @param path
	 *            the path
	 * @param session
	 *            the session
	 * @return the title
	 * @throws Exception
	 *             the exception
	 */
	public static String getTitle(String path, Session session) throws Exception
	{
		String title = StringUtils.EMPTY;
		Node node = session.getNode(path).getNode("jcr:content");
		if (node.hasProperty("fmditaTitle"))
		{
			title = node.getProperty("fmditaTitle").getString();
		}
		// Falls back to the last path segment when the stored title is missing or blank.
		if (StringUtils.isBlank(title))
		{
			title = FilenameUtils.getName(path);
		}
		return title;
	}

	/**
	 * Zip files.
	 *
	 * @param rootFolder
	 *            the root folder
	 * @param outputStream
	 *            the output stream
	 * @param job
	 *            the job
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void zipFiles(Path rootFolder, OutputStream outputStream, Job job) throws IOException
	{
		ArrayList<String> fileList = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(rootFolder))
		{
			paths.forEachOrdered(p ->
			{
				Job.cancelIfRequired(job);
				if (p.toFile().isFile())
				{
					// Entry names are relative to the root and use forward slashes whatever the
					// platform separator is.
					String strPath = FilenameUtils.separatorsToUnix(rootFolder.relativize(p).toString());
					fileList.add(strPath);
				}
			});
		}
		zipFiles(fileList, outputStream, f ->
		{
			InputStream folderStream = null;
			try
			{
				folderStream = new FileInputStream(rootFolder.resolve(f).toFile());
			}
			catch (FileNotFoundException e)
			{
				log.error("MiscUtils.zipFile: Unable to read file {}", f, e);
			}
			return folderStream;
		}, job);
	}

	/**
	 * Gets the output attributes map.
	 *
	 * @param properties
	 *            the properties
	 * @param slingRequest
	 *            the sling request
	 * @return the output attributes map
	 */
	public static Map<String, String> GetOutputAttributesMap(ValueMap properties,
			SlingHttpServletRequest slingRequest)
	{
		String label = properties.get("label", "");
		if (label != null && !label.isEmpty())
		{
			I18n i18n = new I18n(slingRequest);
			label = i18n.get(label);
		}
		String id = properties.get("id", "");
		String containerID = (String) slingRequest.getAttribute("containerID");
		if (!StringUtils.isBlank(id) && !StringUtils.isBlank(containerID))
		{
			// The container ID prefix keeps element IDs unique when the same component appears in
			// more than one container.
			id = containerID + "_" + id;
		}
		Map<String, String> attrMap = new HashMap<>();
		String[] attrNames = new String[]
		{ "class", "data-label", "data-outputclass", "id", "data-audience", "data-product", "data-platform",
				"data-rev", "data-props", "lang", "dir" };
		String[] attrValues = new String[]
		{ NodeUtils.getOutputClass(properties), label, properties.get("outputclass", ""), id,
				properties.get("audience", ""), properties.get("product", ""), properties.get("platform", ""),
				properties.get("rev", ""), properties.get("props", ""), properties.get("xml:lang",	""),
								properties.get("dir", "") };
		for (int i = 0; i < attrNames.length; i++)
		{
			// Attributes with an empty value are left out of the map entirely.
			if (!attrNames[i].isEmpty() && !attrValues[i].isEmpty())
			{
				attrMap.put(attrNames[i], attrValues[i]);
			}
		}
		return attrMap;
	}

	/**
	 * Gets the output attributes.
	 *
	 * @param properties
	 *            the properties
	 * @param slingRequest
	 *            the sling request
	 * @return the output attributes
	 */
	public static String GetOutputAttributes(ValueMap properties, SlingHttpServletRequest slingRequest)
	{
		return OutputAttributes(GetOutputAttributesMap(properties, slingRequest));
	}

	/**
	 * Gets the wrapped element.
	 *
	 * @param properties
	 *            the properties
	 * @param slingRequest
	 *            the sling request
	 * @return the wrapped element
	 */
	public static String[] GetWrappedElement(ValueMap properties, SlingHttpServletRequest slingRequest)
	{
		String wrapElement = properties.get("wrapelement", "");
		String attrs = GetOutputAttributes(properties, slingRequest);
		String[] elements = { "", "" };
		if (wrapElement != null && !wrapElement.isEmpty())
		{
			elements[0] = "<" + wrapElement + attrs + ">";
			elements[1] = "</" + wrapElement + ">";
		}
		return elements;
	}

	/**
	 * Output attributes.
	 *
	 * @param attrMap
	 *            the attr map
	 * @return the string
	 */
	public static String OutputAttributes(Map<String, String> attrMap)
	{
		String attrs = "";
		for (Map.Entry<String, String> entry : attrMap.entrySet())
		{
			if (!entry.getKey().isEmpty())
			{
				// Values are HTML-escaped so quotes and markup stay inside the attribute.
				attrs += " " + entry.getKey() + "=\"" + StringEscapeUtils.escapeHtml(entry.getValue()) + "\"";
			}
		}
		return attrs;
	}

	/**
	 * Gets the root element.
	 *
	 * @param properties
	 *            the properties
	 * @return the root element
	 * @throws Exception
	 *             the exception
	 */
	public static Element getRootElement(ValueMap properties) throws Exception
	{
		String xmlData = properties.get("data", "");
		if (xmlData != null && !xmlData.isEmpty())
		{
			Document document = DomUtils.loadXML(xmlData);
			return document.getDocumentElement();
		}
		return null;
	}

	/**
	 * Un zip.
	 *
	 * @param zipFileInputStream
	 *            the zip file input stream
	 * @param outputFolder
	 *            the output folder
	 * @throws Exception
	 *             the exception
	 */
	public static void unZip(InputStream zipFileInputStream, String outputFolder) throws Exception
	{
		// Unzip the file to dir supplied
		byte[] buffer = new byte[1024];

		// create output directory is not exists
		File folder = new File(outputFolder);
		if (!folder.exists())
		{
			folder.mkdirs();
		}

		// get the zip file content
		ZipInputStream zis = new ZipInputStream(zipFileInputStream);
		// get the zipped file list entry
		ZipEntry ze = zis.getNextEntry();

		while (ze != null)
		{

			String fileName = ze.getName();
			File newFile = new File(outputFolder + File.separator + fileName);

			// skip entries that would be written outside the output folder
			if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
			{
				log.warn("Skipping zip entry outside output folder: {}", fileName);
				ze = zis.getNextEntry();
				continue;
			}

			if (ze.isDirectory())
			{
				newFile.mkdirs();
			}
			else
			{
				new File(newFile.getParent()).mkdirs();
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0)
				{
					fos.write(buffer, 0, len);
				}

				fos.close();
			}
			ze = zis.getNextEntry();

		}

		zis.closeEntry();
		zis.close();
	}

	/**
	 * Gets the all nodes.
	 *
	 * @param pathsUnderNode
	 *            the paths under node
	 * @param node
	 *            the node
	 * @param session
	 *            the session
	 * @param primaryType
	 *            the primary type
	 */
	public static void getAllNodes(List<String> pathsUnderNode, Node node, Session session, String primaryType)
	{
		NodeIterator iter;
		try
		{
			iter = node.getNodes();

			while (iter.hasNext())
			{
				Node child = iter.nextNode();
				String prop = (child.getProperty("jcr:primaryType")).getValue().toString();

				// Recursion only follows children of the requested type, so a matching node under
				// a non-matching one is never reached.
				if (prop.equals(primaryType))
				{
					pathsUnderNode.add(child.getPath());
					getAllNodes(pathsUnderNode, child, session, primaryType);
				}
			}
		}
		catch (RepositoryException e)
		{
			log.error("Failed to getNodes under");
		}
	}

	/**
	 * Gets the tags.
	 *
	 * @param topicPaths
	 *            the topic paths
	 * @param resolver
	 *            the resolver
	 * @return the tags
	 */
	public static JSONObject getTags(String[] topicPaths, ResourceResolver resolver)
	{
		TagManager tagManager = resolver.adaptTo(TagManager.class);
		JSONObject tagsMap = new JSONObject();
		for (String topicPath : topicPaths)
		{
			try
			{
				String metdataNodePath = FilenameUtils
						.separatorsToUnix(FilenameUtils.concat(topicPath, "jcr:content/metadata"));
				Tag[] tags = tagManager.getTags(resolver.getResource(metdataNodePath));
				JSONArray tagsArray = new JSONArray();
				for (Tag tag : tags)
				{
					try
					{
						JSONObject tagsInfo = new JSONObject();
						tagsInfo.put("titlePath", tag.getTitlePath());
						tagsInfo.put("tagID", tag.getTagID());
						tagsArray.put(tagsInfo);
					}
					catch (JSONException e)
					{
						log.error("Error in tags fetching", e);
					}
				}
				tagsMap.put(topicPath, tagsArray);
			}
			catch (JSONException e)
			{
				log.error("Error in tags fetching", e);
			}
		}
		return tagsMap;
	}

	/**
	 * Gets the parsed time.
	 *
	 * @param time
	 *            the time
	 * @return the parsed time
	 */
	public static Calendar getParsedTime(String time)
	{
		Calendar calendar = Calendar.getInstance();
		try
		{
			Date date = new SimpleDateFormat("HH:mm").parse(time);
			Calendar dateCalendar = Calendar.getInstance();
			dateCalendar.setTime(date);
			calendar.set(Calendar.HOUR_OF_DAY, dateCalendar.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, dateCalendar.get(Calendar.MINUTE));
			// A time earlier than now is moved to tomorrow, so the result is always the next time
			// that clock time comes round.
			if (calendar.before(Calendar.getInstance()))
			{
				calendar.add(Calendar.DATE, 1);
			}
		}
		catch (Exception e)
		{
			log.error("Failed parsing time: {}", e.getMessage());
			log.debug("Failed parsing time", e);
			// Null signals an unparsable time; callers must check for it.
			calendar = null;
		}
		return calendar;
	}

	/**
	 * Gets the resource resolver.
	 *
	 * @param resourceResolverFactory
	 *            the resource resolver factory
	 * @param session
	 *            the session
	 * @return the resource resolver
	 * @throws LoginException
	 *             the login exception
	 */
	public static ResourceResolver getResourceResolver(ResourceResolverFactory resourceResolverFactory, Session session)
			throws LoginException
	{
		Map<String, Object> authInfo = new HashMap<>();
		authInfo.put("user.jcr.session", session);
		ResourceResolver resourceResolver = resourceResolverFactory.getResourceResolver(authInfo);
		return resourceResolver;
	}

	/**
	 * For each group members.
	 *
	 * @param group
	 *            the group
	 * @param userManager
	 *            the user manager
	 * @param consumer
	 *            the consumer
	 * @throws RepositoryException
	 *             the repository exception
	 */
	public static void forEachGroupMembers(String group, UserManager userManager, Consumer<Authorizable> consumer)
			throws RepositoryException
	{
		Iterator<Authorizable> members = userManager.findAuthorizables(new Query()
		{
			@Override
			public <T> void build(QueryBuilder<T> builder)
			{
				// The false flag limits the search to members of the group, direct or inherited.
				builder.setScope(group, false);
			}
		});
		while (members.hasNext())
		{
			consumer.accept(members.next());
		}
	}

	/**
	 * Append or splice.
	 *
	 * @param input
	 *            the input
	 * @param tail
	 *            the tail
	 * @param maxLength
	 *            the max length
	 * @return the string
	 */
	public static String appendOrSplice(String input, String tail, int maxLength)
	{
		// The result length is at most maxLength minus 1; for example input "abcdef", tail "..",
		// maxLength 6 gives "abc.." with 5 characters.
		int len1 = input.length() - 1;
		int len2 = maxLength - tail.length() - 1;
		// Input that is empty, or a tail too long for maxLength, returns the input unchanged.
		if (len1 < 0 || len2 < 0)
		{
			return input;
		}
		// Even input that already fits is cut by its last character before the tail is added.
		String colonSpliced = input.substring(0, Math.min(len1, len2)) + tail;
		return colonSpliced;
	}

	/**
	 * Sets the exec permission.
	 *
	 * @param binary
	 *            the binary
	 * @throws NodeJsExtractException
	 *             the node js extract exception
	 */
	public static void setExecPermission(String binary) throws NodeJsExtractException
	{
		// set exec permission
		String osName = System.getProperty("os.name");
		// Windows has no chmod and needs no exec bit, so the step is skipped there.
		if (!osName.startsWith("Windows"))
		{
			try
			{
				Process proc = Runtime.getRuntime().exec("chmod a+x " + binary);
				proc.waitFor();
			}
			catch (IOException | InterruptedException e)
			{
				throw new NodeJsExtractException(String.format("Failed to set exec permission %s", e));
			}
		}
	}

}
