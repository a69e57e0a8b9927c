/*
 * Sends mail over SMTP in two forms. sendMail forwards a received message's content to a given
 * address with a "Fwd: " subject, and SendLicenseNotification sends a plain-text notice. Both
 * build the same session properties (SSL socket factory on the outgoing port, optional
 * authentication) and create a MimeMessage from the configured sender to a single TO recipient.
 * Both wrap the body in a one-part multipart and send it through Transport.send. Neither method
 * throws: any failure is logged and reported as a false return.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

public class ForwardEmailAction {
	
	public static Logger log = Logger.getLogger(ForwardEmailAction.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Returns true only after Transport.send completes. forwardConfig supplies the host, port,
	 * credentials and auth flag, while supplierEmail is used only in the log. sTitlePostfix is
	 * appended directly after the decoded original subject.
	 */
	public static boolean sendMail(String supplierEmail, String sEmail, Message message, ForwardConfig forwardConfig, String sTitlePostfix, AdditionalOptions additionalOptions){
		
		log.trace("*************** sendMail(supplierEmail=" + supplierEmail + ", sEmail=" + sEmail + ", Message, ForwardConfig, sTitlePostfix=" + sTitlePostfix + ", additionalOptions) ***************");
		
		boolean bSent = false;
		Session session = null;

		try
		{
		    final String sUsername = forwardConfig.getUsername();
			final String sPassword = forwardConfig.getPassword();
			final String sHost = forwardConfig.getHost();
			final String sOutgoingPort = forwardConfig.getOutgoingPort();
			final String sAuth = forwardConfig.getAuth();
			
			log.info("---> Parametry konfiguracyjne forward'u");
			log.info("Adres dostawcy: " + supplierEmail);
			log.info("Adres odbiorcy: " + sEmail);
			log.info("Adres nadawcy: " + sUsername);
			log.info("Adres serwera pocztowego: " + sHost);
			log.info("Port poczty wychodzacej: " + sOutgoingPort);
			log.info("Autentykacja: " + sAuth);
			
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.host", sHost);
			props.put("mail.smtp.port", sOutgoingPort);
			props.put("mail.smtp.socketFactory.port", sOutgoingPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.debug", "true");

			// Only the text FALSE, compared case-insensitively, disables authentication. Any other
			// value, including blank, turns on SMTP auth and STARTTLS with the configured
			// credentials. A null auth value throws here, and the method returns false.
			if (sAuth.equalsIgnoreCase("FALSE")) {
				session = Session.getInstance(props, null);
			} else {
				props.put("mail.user", sUsername);
				props.put("mail.password", sPassword);
				props.put("mail.starttls.enable", "true");
				props.put("mail.smtp.auth", "true");
				// The anonymous Authenticator can capture only final or effectively final locals,
				// which is why the credentials were read into final variables above.
				session = Session.getInstance(props, new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						
						return new PasswordAuthentication(sUsername, sPassword);
					}
				});
			}

			session.setDebug(false);				
		   				
			Message forward = new MimeMessage(session);
		   				
			forward.setSubject("Fwd: " + PlusEFakturaTools.decodeText(message.getSubject(), false) + sTitlePostfix);
		    forward.setFrom(new InternetAddress(sUsername));
		    forward.addRecipient(Message.RecipientType.TO, new InternetAddress(sEmail));
		    // Formatting to whole seconds and parsing back drops the milliseconds: for example,
		    // 12:00:05.789 becomes 12:00:05.000. Both steps use the default time zone, so the
		    // instant is otherwise unchanged.
		    long time = new Date().getTime();
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		    String sDate = sdf.format(new Date(time));
		    Date sentDate = sdf.parse(sDate); 
			forward.setSentDate(sentDate);
			
			// The original content is read fully into a ByteArrayDataSource, so the forward
			// carries its own copy of the bytes together with the original content type.
			DataHandler dataHandler = message.getDataHandler();
			DataSource dataSource = null;
			try (InputStream content = dataHandler.getInputStream()) {
				dataSource = new ByteArrayDataSource(content, dataHandler.getContentType());
			} catch (ArrayIndexOutOfBoundsException exception) {
				Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
				try (InputStream content = dataHandler.getInputStream()) {
					dataSource = new ByteArrayDataSource(content, dataHandler.getContentType());
				}
			}
			DataHandler newDataHandler = new DataHandler(dataSource);
						
			// The whole original content becomes one body part under its original content type, so
			// a multipart original ends up nested inside the new multipart.
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setDataHandler(newDataHandler);
						
	   		Multipart multipart = new MimeMultipart();
	   		multipart.addBodyPart(messageBodyPart);
	    		
	    	forward.setContent(multipart);

		    Transport.send(forward);
		    
		    log.info("Wiadomosc odeslana na adres " + sEmail);
		    clientLog.info("Wiadomosc odeslana na adres " + sEmail);
		    bSent = true;    
		}
		catch(Exception e)
		{
		    log.error(e.getMessage(), e);	    
		}	
		
		return bSent;
	}
	
	/**
	 * Uses the same transport setup as sendMail, but takes each setting as a parameter, and
	 * sUsername serves as both the sender address and the login. Returns true only when sending
	 * succeeds, and a null sAuth makes it return false.
	 */
	public static boolean SendLicenseNotification(String sEmail, String sUsername, final String sPassword, String sOutgoingPort, String sHost, String sSubject, String sMessageContent, String sAuth){
		log.trace("************ SendLicenseNotification(" + "sEmail=" + sEmail + ", sUsername=" + sUsername + ", sPassword, sOutgoingPort=" + sOutgoingPort + ", sHost=" + sHost + ", sSubject, sMessageContent, sAuth=" + sAuth + ") ************");
		boolean bSent = false;
		
		Session session = null;

		try
		{
			// Final copy of sUsername so that the anonymous Authenticator below can capture it.
			final String sAdbUsername = sUsername;
			
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.host", sHost);
			props.put("mail.smtp.port", sOutgoingPort);
			props.put("mail.smtp.socketFactory.port", sOutgoingPort);
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.debug", "true");

			if (sAuth.equalsIgnoreCase("FALSE")) {
				session = Session.getInstance(props, null);
			} else {
				props.put("mail.user", sUsername);
				props.put("mail.password", sPassword);
				props.put("mail.starttls.enable", "true");
				props.put("mail.smtp.auth", "true");
				session = Session.getInstance(props, new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						
						return new PasswordAuthentication(sAdbUsername, sPassword);
					}
				});
			}
			
			session.setDebug(false);
			
			Message forward = new MimeMessage(session);
		    		 
			forward.setSubject(sSubject);
		    forward.setFrom(new InternetAddress(sUsername));
		    forward.addRecipient(Message.RecipientType.TO, new InternetAddress(sEmail));
		    long time = new Date().getTime();
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		    String sDate = sdf.format(new Date(time));
		    Date sentDate = sdf.parse(sDate); 
			forward.setSentDate(sentDate);
			
			BodyPart messageBodyPart = new MimeBodyPart();
			// The notification body is sent as plain text through setText.
			messageBodyPart.setText(sMessageContent);
						
	   		Multipart multipart = new MimeMultipart();
	   		multipart.addBodyPart(messageBodyPart);
	    		
	    	forward.setContent(multipart);

		    Transport.send(forward);
		    
		    log.info("Informacja o wygasaniu licencji odeslana na adres " + sEmail);
		    clientLog.info("Informacja o wygasaniu licencji odeslana na adres " + sEmail);
		    bSent = true;    
		}
		catch(Exception e)
		{
		    log.error(e.getMessage(), e);	    
		}	
		
		return bSent;
	}
	
}
