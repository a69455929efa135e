/*
 * Holds one message's fields as plain getters and setters with no checks or defaults. Every field
 * is null until set, and the setters keep the Date objects passed in rather than copies.
 */
package com.evdenor.manager.messagecenter;

import java.util.Date;

/**
 * One message of a message center.
 */
public class PIOMCMessage {

    private String id;
    private String subject;
    private String message;
    private String iconUrl;
    /**
     * The rich content can be held as a url to load or as html to show; the class keeps both and
     * does not require that only one be set.
     */
    private String richMessageUrl;
    private String richMessageHtml;
    /**
     * A link carried by the message, held as a string and not parsed here.
     */
    private String deeplinkUrl;
    /**
     * Sent and expiry times; the class never compares them or checks whether the message has
     * expired.
     */
    private Date sentTimestamp;
    private Date expiryTimestamp;
    private String messageCenterName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public String getRichMessageUrl() { return richMessageUrl; }
    public void setRichMessageUrl(String richMessageUrl) { this.richMessageUrl = richMessageUrl; }

    public String getRichMessageHtml() { return richMessageHtml; }
    public void setRichMessageHtml(String richMessageHtml) { this.richMessageHtml = richMessageHtml; }

    public String getDeeplinkUrl() { return deeplinkUrl; }
    public void setDeeplinkUrl(String deeplinkUrl) { this.deeplinkUrl = deeplinkUrl; }

    public Date getSentTimestamp() { return sentTimestamp; }
    public void setSentTimestamp(Date sentTimestamp) { this.sentTimestamp = sentTimestamp; }

    public Date getExpiryTimestamp() { return expiryTimestamp; }
    public void setExpiryTimestamp(Date expiryTimestamp) { this.expiryTimestamp = expiryTimestamp; }

    public String getMessageCenterName() { return messageCenterName; }
    public void setMessageCenterName(String messageCenterName) { this.messageCenterName = messageCenterName; }
}
