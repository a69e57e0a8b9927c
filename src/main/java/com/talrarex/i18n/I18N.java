package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/** The platform's own messages: the bundle "messages" on the class path. A key without a text gives the key. */
public class I18N extends AbstractI18N
{
	public static final Logger log = Logger.getLogger(I18N.class);

	final public static String S_BUNDLE_BASE_NAME = "messages";

	public I18N()
	{
		super();
	}

	public I18N(Locale locale)
	{
		super(locale);
	}

	public String getString(String sKey)
	{
		try
		{
			return bundle.getString(sKey);
		}
		catch (MissingResourceException mre)
		{
			log.error("Brak tekstu dla klucza: [" + sKey + "]. Wersja j\u0119zykowa: " + getLang());
			return sKey;
		}
	}

	public String getStringSilent(String sKey)
	{
		try
		{
			return bundle.getString(sKey);
		}
		catch (MissingResourceException mre)
		{
			return sKey;
		}
	}

	public void populateBundle()
	{
		bundle = ResourceBundle.getBundle(S_BUNDLE_BASE_NAME, locale);
	}
}
