// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.commons.mail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * A mail template stored in the repository (an nt:file, or a node with a jcr:data property): header
 * lines ("Subject: ...", "From: ...", "To: ...", "CC: ...", "BCC: ...") then an empty line and the body,
 * with ${name} placeholders.
 */
public class MailTemplate {

    private final String text;

    private MailTemplate(String text) {
        this.text = text;
    }

    /** The template at path, or null when there is none. */
    public static MailTemplate create(String path, Session session) {
        try {
            if (path == null || !session.nodeExists(path)) {
                return null;
            }
            Node node = session.getNode(path);
            if (node.hasNode("jcr:content")) {
                node = node.getNode("jcr:content");
            }
            if (!node.hasProperty("jcr:data")) {
                return null;
            }
            try (InputStream in = node.getProperty("jcr:data").getBinary().getStream()) {
                return new MailTemplate(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } catch (RepositoryException | IOException e) {
            return null;
        }
    }

    /** An email of the given type with the placeholders filled from lookup. */
    public <T extends Email> T getEmail(StrLookup lookup, Class<T> type) throws IOException, MessagingException, EmailException {
        T email;
        try {
            email = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new EmailException(e);
        }
        String filled = new StrSubstitutor(lookup).replace(text).replace("\r\n", "\n");
        int split = filled.indexOf("\n\n");
        String head = split < 0 ? "" : filled.substring(0, split);
        String body = split < 0 ? filled : filled.substring(split + 2);
        boolean headers = !head.isEmpty();
        for (String line : head.split("\n")) {
            if (!line.matches("[A-Za-z-]+:.*")) {
                headers = false;
            }
        }
        if (!headers) {
            body = filled;
            head = "";
        }
        for (String line : head.split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (value.isEmpty()) {
                continue;
            }
            switch (name) {
                case "subject": email.setSubject(value); break;
                case "from": email.setFrom(value); break;
                case "to": for (String a : value.split(",")) { email.addTo(a.trim()); } break;
                case "cc": for (String a : value.split(",")) { email.addCc(a.trim()); } break;
                case "bcc": for (String a : value.split(",")) { email.addBcc(a.trim()); } break;
                default: email.addHeader(line.substring(0, colon).trim(), value); break;
            }
        }
        if (email instanceof HtmlEmail) {
            ((HtmlEmail) email).setHtmlMsg(body);
        } else {
            email.setMsg(body);
        }
        return email;
    }
}
