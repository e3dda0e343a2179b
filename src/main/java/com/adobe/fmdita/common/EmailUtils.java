package com.adobe.fmdita.common;

import com.day.cq.commons.mail.MailTemplate;
import com.day.cq.mailer.MessageGateway;
import com.day.cq.mailer.MessageGatewayService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.HtmlEmail;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

/**
 * Static helpers for fetching mail templates and sending notification mail through the AEM message
 * gateway.
 */
public class EmailUtils {
	public static final String MESSAGE = "msg";
	public static final String SUBJECT = "subject";
	public static final String SENDER = "sender";
	public static final String RECIPIENT = "recipient";
   
	public static final String HTML_EMAIL_TEMPLATE = 
		"<!DOCTYPE HTML>"+
		"<html><head>  " +
		"<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
		"  <title>AEM DITA CCMS</title>" +
		"  <style type='text/css'>" +
		"  </style>" +
		"</head>" +
		"<body>" +
		"</body>" +
		"</html>";
   
	/**
	 * Gets the email template resource string.
	 *
	 * @param url the url of the mail template
	 * @return the email template resource string
	 * @throws Exception the exception
	 */
	public static String getEmailTemplateResource(String url) throws Exception {
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		// optional default is GET
		con.setRequestMethod("GET");

		int responseCode = con.getResponseCode();
		System.out.println("Response Code : " + responseCode);
		// getContentEncoding reports Content-Encoding, not the charset, and falls back to UTF-8
		// when the header is absent.
		String encoding = con.getContentEncoding();
		if(encoding == null) {
			encoding = "UTF-8";
		}
		try(BufferedReader in = new BufferedReader(
				new InputStreamReader(con.getInputStream(), encoding))) {

			String inputLine;
			StringBuilder response = new StringBuilder();

			// readLine strips line terminators, so the template comes back as a single line with
			// its line breaks removed.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			return response.toString();
		}
	}

	/**
	 * Fetches the user's email from the user's profile
	 *
	 * @param resolver the resolver
	 * @param userId the user id
	 * @return the user email
	 */
	public static String getUserEmail(ResourceResolver resolver, String userId) {
		try {
			// Only RepositoryException is caught; a missing user or profile resource yields an
			// empty string.
			UserManager userManager = resolver.adaptTo(UserManager.class);
			Authorizable user = userManager.getAuthorizable(userId);
			if (user == null) {
				return "";
			}
			Resource profileResource = resolver.getResource(user.getPath() + "/profile");
			ValueMap profile = profileResource == null ? null : profileResource.adaptTo(ValueMap.class);
			if (profile == null) {
				return "";
			}
			return profile.get("email", "");
		} catch (RepositoryException ex) {
		}
		// An empty string means no email was found or a repository error occurred.
		return "";
	}
   
	/**
	 * Send the notification mail
	 *
	 * @param templatePath the template path
	 * @param resolver the resolver
	 * @param tags the tag items
	 * @param recipientEmail the recipient email
	 * @param senderEmail the sender email
	 * @param messageGatewayService the message gateway service
	 * @return the email
	 * @throws Exception the exception
	 */
	@SuppressWarnings("unchecked")
	public static Email send(String templatePath, ResourceResolver resolver, Map<String, String> tags, String recipientEmail, String senderEmail,
			MessageGatewayService messageGatewayService) throws Exception {
		MailTemplate mailTemplate = MailTemplate.create(templatePath, resolver.adaptTo(Session.class));
		if (mailTemplate == null)
		{
			throw new Exception("Template missing - " + templatePath);
		}
		// Placeholders in the template are filled from the tags map.
		Email email = mailTemplate.getEmail(StrLookup.mapLookup(tags), HtmlEmail.class);
		email.setTo(Collections.singleton(new InternetAddress(recipientEmail)));
		email.setFrom(senderEmail);
		// The gateway is looked up by the runtime class of the email produced by the template.
		MessageGateway<Email> messageGateway = messageGatewayService.getGateway((Class<Email>) email.getClass());
		messageGateway.send(email);
		return email;
	}
    
	/**
	 * Send HTML email via gateway
	 *
	 * @param tags the tag items
	 * @param messageGatewayService the message gateway service
	 * @throws Exception the exception
	 */
	public static HtmlEmail sendHTMLEmail(Map<String, String> tags, MessageGatewayService messageGatewayService) throws Exception {
		HtmlEmail htmlemail = null;
		try {
			String recipientEmail = tags.get(RECIPIENT);
			// A blank recipient returns null without sending anything.
			if(StringUtils.isBlank(recipientEmail)) {
				return htmlemail;
			}
			htmlemail = new HtmlEmail();
			htmlemail.setCharset(StandardCharsets.UTF_8.name());
			htmlemail.setTo(Collections.singleton(new InternetAddress(recipientEmail)));
			String senderEmail = tags.get(SENDER);
			if(senderEmail != null && !senderEmail.isEmpty()) {
				htmlemail.setFrom(senderEmail);
			}
			String subject = tags.get(SUBJECT);
			if(subject != null && !subject.isEmpty()) {
				htmlemail.setSubject(subject);
			}
			String msg = tags.get(MESSAGE);
     	
			if(msg != null && !msg.isEmpty()) {
				htmlemail.setHtmlMsg(msg);
			}
			MessageGateway<HtmlEmail> messageGateway = messageGatewayService.getGateway(HtmlEmail.class);
			messageGateway.send(htmlemail);
		}catch(Exception e) {
			throw e;
		}
   	 
		return htmlemail;
	}
    
}
