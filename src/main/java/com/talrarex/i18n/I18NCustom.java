/*
 * Looks up localized texts in a resource bundle named customMessages, loaded through
 * CustomControlI18N from a path stored by the static initialize. The path and the initialized flag
 * are static and shared by every instance. After initialize, populateBundle loads the inherited
 * bundle field for the instance's locale. Each lookup first turns runs of spaces and tabs in the
 * key into underscores. Until initialize gets a non-null path, lookups return null or the key
 * itself.
 */
package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class I18NCustom extends AbstractI18N
{
	public static final Logger log = Logger.getLogger(I18NCustom.class);
	
	private static String PATH_TO_CUSTOM_BUNDLE;
	
	final public static String S_BUNDLE_BASE_NAME ="customMessages";
	
	/** 
	 * Zmienna przechowująca informacje o tym czy zasób z wersjami
	 * językowymi został na pewno zainicjalizowany 
	 * */
	private static boolean initilized = false;
		
	public I18NCustom(){}
	
	
	
	
	
	/**
	 * A null path leaves the flag as it was but still replaces the stored path.
	 */
	public static void initialize(String pathToCustomBundle)
	{
		if(pathToCustomBundle != null)
		{
			initilized = true;
		}
		PATH_TO_CUSTOM_BUNDLE = pathToCustomBundle;
	}
		
	
	
	public I18NCustom (Locale locale)
	{
		super(locale);
	}

	
	public I18NCustom(HttpServletRequest httpServletRequest)
	{
		super(httpServletRequest);
	}

	public String getString (String sKey)
	{

		String sRet = getStringOrNull(sKey);

		// A missing text falls back to the key, so an unknown "Save file" shows as "Save file".
		return sRet == null ? sKey : sRet;

	}
	
	public String getStringOrNull(String sKey)
	{		
		if(!initilized)
		{
			return null;
		}
		
		String sRet = null;
		String correctlyTransformedKey = null;
		try
		 {

			// A null key fails here with NullPointerException, which is caught below and yields
			// null.
			correctlyTransformedKey = getAsProperty(sKey);
			sRet = bundle.getString(correctlyTransformedKey);

		}
		catch ( MissingResourceException mre )
		{
			// nie ma tekstu dla klucza, zwracamy null
			log.debug("Brak tekstu dla klucza: ["+correctlyTransformedKey+"]. Wersja j\u0119zykowa: " + getLang() );
			sRet = null;
		}
		catch (java.lang.ClassCastException cce)
		{
			// tekst nie jest typu String
			log.error("Warto\u015b\u0107 dla klucza: [" + correctlyTransformedKey+ "] nie jest typu java.lang.String. Wersja j\u0119zykowa: " + getLang(), cce);
			sRet = null;
		}
        catch (NullPointerException npe)
        {
    		log.debug("Warto\u015b\u0107 klucza jest nullem");
    		sRet = null;
        }
		catch ( Exception e )
		{
			log.error(e.getMessage(), e);
			sRet = null;
		}

		return sRet;

	}
	
	public String getStringSilent(String key)
	{
		if(!initilized)
		{
			return key;
		}
		
		String sRet = null;

		String correctlyTransformedKey = null;
		try
		{
			correctlyTransformedKey = getAsProperty(key);
			sRet = bundle.getString(correctlyTransformedKey);
		}
		catch ( Exception e )
		{
			// Any failure, including a null key or a missing entry, returns the key unchanged and
			// logs nothing.
			sRet = key;
		}

		return sRet;
	}
	
	
	/** Looks the key up as getString does, with its spaces and tabs as underscores. */
	@Override
	public String getStringOrDefault(String key, String defaultValue)
	{
		return super.getStringOrDefault(getAsProperty(key), defaultValue);
	}

	private String getAsProperty(String sKey)
	{
		// Example: "Save  file\tnow" becomes "Save_file_now".
		sKey = sKey.replaceAll("[ \t]+","_");
		return sKey;
	}
		
	/** Metoda wstawiająca w pole 'bundle' wersję językową */
	public void populateBundle()
	{
		if(!initilized)
		{
			return;
		}
		else
		{
			// The bundle is built with the inherited locale field.
			bundle = ResourceBundle.getBundle(
				S_BUNDLE_BASE_NAME, locale,new CustomControlI18N(PATH_TO_CUSTOM_BUNDLE));
		}
	}
}
