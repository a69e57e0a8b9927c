/*
 * Builds a JavaMail Session from the Shark engine's DefaultMailMessageHandler properties and keeps
 * it in a static field, so later getSession calls reuse it. A session is created and cached only
 * when an SMTP user is configured. Otherwise callers get null, and each call reads the properties
 * again.
 */
package com.valdador.pwfl.util;

import java.util.Properties;

import javax.mail.Session;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

@Component
public class MailSessionFactory {
  
  private static Session session;
  
  public static Session getSession() {
    if (session != null)
      return session;
    else
      return createNewSession();
  }
  
  private static Session createNewSession() {
    // WYKRYWANIE SERWERÓW ORAZ UŻYTKOWNIKÓW
    Properties sharkProperties = Shark.getInstance().getProperties();
    String smtpMailServer = sharkProperties.getProperty("DefaultMailMessageHandler.SMTPMailServer");
    String smtpPortNo = sharkProperties.getProperty("DefaultMailMessageHandler.SMTPPortNo");
    String smtpUser = sharkProperties.getProperty("DefaultMailMessageHandler.SMTPUser");
    String user = sharkProperties.getProperty("DefaultMailMessageHandler.User");
    String userPassword = sharkProperties.getProperty("DefaultMailMessageHandler.UserPassword");
    String smtpAuth = sharkProperties.getProperty("DefaultMailMessageHandler.SMTPAuth");
    String email = sharkProperties.getProperty("DefaultMailMessageHandler.Email");
    String useSsl = sharkProperties.getProperty("DefaultMailMessageHandler.UseSSL", "false");
    String startTls = sharkProperties.getProperty("DefaultMailMessageHandler.UseSTARTTLS", "false");
    Properties props = new Properties();
    // When SMTPUser is present, User, UserPassword, SMTPMailServer, Email, SMTPPortNo and SMTPAuth
    // must also be set, since Properties rejects null values and SMTPAuth is dereferenced below.
    if (smtpUser != null) {
      props.put("mail.user", user);
      props.put("mail.password", userPassword);
      props.put("mail.host", smtpMailServer);
      props.put("mail.smtp.submitter", email);
      props.put("mail.store.protocol", "pop3");
      props.put("mail.transport.protocol", "smtp");
      props.put("mail.smtp.port", smtpPortNo);
      props.put("mail.pop.port", "110");
      if (0 == smtpAuth.compareToIgnoreCase("true")) {
        props.put("mail.smtp.auth", "true");
        // SSL and STARTTLS are applied only when SMTPAuth is true; for example, UseSSL=true with
        // SMTPAuth=false leaves a plain connection.
        if (0 == useSsl.compareToIgnoreCase("true")) {
          props.put("mail.smtp.socketFactory.port", smtpPortNo);
          props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
          props.put("mail.smtp.socketFactory.fallback", "false");
        } 
        if (0 == startTls.compareToIgnoreCase("true"))
          props.put("mail.smtp.starttls.enable", "true"); 
      } 
      // No Authenticator is passed, so the credentials reach the session only through the
      // properties above.
      session = Session.getInstance(props);
    } 
    return session;
  }
}
