package com.jalvelio.service.email;

import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Makes the mail objects of a notification: settings, session, message parts and the SMTP
 * transport.
 */
public class EmailNotificationFactory {

    /**
     * A copy of the JVM's system properties, so mail settings given to the JVM apply, to which the
     * sender adds its own.
     */
    public Properties getSystemProperties() {
        Properties properties = new Properties();
        properties.putAll(System.getProperties());
        return properties;
    }

    public Session getSession(Properties properties) {
        return Session.getInstance(properties);
    }

    public MimeMessage getMimeMessage(Session session) {
        return new MimeMessage(session);
    }

    public Multipart getMultiPart() {
        return new MimeMultipart();
    }

    public BodyPart getMimeBodyPart() {
        return new MimeBodyPart();
    }

    public Transport getTransport(Session session) throws NoSuchProviderException {
        return session.getTransport("smtp");
    }
}
