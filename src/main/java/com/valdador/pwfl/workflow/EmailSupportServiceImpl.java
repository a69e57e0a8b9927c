/*
 * Supports sending templated HTML emails to users. It checks that a user has a usable address,
 * finds a language-specific template on the classpath, and resolves the user's language setting.
 * It then fills the template and sends it through MailClient. The Locale from getUserLocale fits
 * getEmailTemplate, whose stream sendEmail reads and fills with placeholder values. All SMTP
 * settings are read from system properties again on every send.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.email.MailClient;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class EmailSupportServiceImpl implements EmailSupportService {

	private static String EMAIL_TEMPLATE_EXTENSION = "html";

	@Override
	public boolean hasEmailAddress(User user) {
		// An address made only of whitespace counts as missing: "  " passes the first check but is
		// empty after trim, so the result is false.
		return StringUtils.isNotEmpty(user.getEmail()) && StringUtils.isNotEmpty(user.getEmail().trim());
	}

	@Override
	public InputStream getEmailTemplate(String resourceName, Locale locale) {
		String lang = locale.getLanguage();
		// Resource names without a leading slash resolve relative to this class's package; for
		// resourceName welcome and a Polish locale the first lookup is welcome_pl.html.
		Optional<InputStream> localizedTemplate = getResource(resourceName + "_" + lang + "." + EMAIL_TEMPLATE_EXTENSION);

		if (localizedTemplate.isPresent()) {
			return localizedTemplate.get();
		}
		// Falls back to the name without a language suffix, e.g. welcome.html; if that is also
		// absent, Optional.get throws NoSuchElementException.
		return getResource(resourceName + "." + EMAIL_TEMPLATE_EXTENSION).get();
	}

	private Optional<InputStream> getResource(String path) {
		return Optional.ofNullable(getClass().getResourceAsStream(path));
	}

	@Override
	public Locale getUserLocale(User user) {
		UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
		String lang = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
		// A null or empty language setting defaults to English, so a Locale is always returned.
		return new Locale(StringUtils.defaultIfEmpty(lang, "en"));
	}

	@Override
	@SneakyThrows
	public void sendEmail(String emailAddress, String subject, InputStream emailTemplateStream, Map<String, String> params) {
		// Without a charset argument, IOUtils reads the template with the platform default
		// charset.
		String content = IOUtils.toString(emailTemplateStream);
		// Each key is treated as a regular expression and every match is replaced, in the map's
		// iteration order, so keys containing characters such as $ or . act as patterns.
		for (Map.Entry<String, String> param : params.entrySet()) {
			// values are inserted literally, not as regex replacement patterns
			content = content.replaceAll(param.getKey(), Matcher.quoteReplacement(param.getValue()));
		}
		
		String mailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
		String smtpMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
		// Numeric and boolean settings are turned into strings for MailClient, e.g. port 587
		// becomes "587" and a true flag becomes "true".
		String smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
		String smtpUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
		String user = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
		String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
		String confEmail = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
		String smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH).toString();
		String useSSL = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL).toString();
		String useStartTls = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS).toString();
		
		MailClient mailClient = new MailClient(user, smtpUser, password, mailServer, smtpMailServer, smtpPort, smtpAuth, false,
				confEmail, useSSL, useStartTls);
		// Only one send attempt is made; @SneakyThrows lets checked exceptions from reading or
		// sending propagate without being declared.
		mailClient.setTryCount(1);
		mailClient.sendMessage(emailAddress, subject, content, true);
	}
}
