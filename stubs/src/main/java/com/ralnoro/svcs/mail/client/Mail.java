// Stand-in for the platform's mail service client: one message to send.
package com.ralnoro.svcs.mail.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Mail {

    private MailAddress fromAddress;
    private MailAddress[] toAddresses = new MailAddress[0];
    private MailAddress[] ccAddresses = new MailAddress[0];
    private String replyTo;
    private String subject;
    private String textMessage;
    private String htmlMessage;
    private final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();

    public MailAddress getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(MailAddress fromAddress) {
        this.fromAddress = fromAddress;
    }

    public MailAddress[] getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(MailAddress[] toAddresses) {
        this.toAddresses = toAddresses;
    }

    public MailAddress[] getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(MailAddress[] ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    /** Sets the subject with line breaks removed, since a subject is one header line. */
    public void setSubjectSanitize(String subject) {
        this.subject = subject == null ? null : subject.replaceAll("[\\r\\n]+", " ");
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public void addAttachment(String name, byte[] content) {
        attachments.put(name, content);
    }

    public Map<String, byte[]> getAttachments() {
        return attachments;
    }
}
