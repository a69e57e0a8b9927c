/*
 * Builds the Hibernate SessionFactory for the Plus E-faktura module and hands out one Session per
 * thread. rebuildSessionFactory finds the module's cfg XML inside its jar or its class folder,
 * parses it into a DOM and sets the dialect property to the dialect that HibernateUtil reports. If
 * it cannot find or parse the file, it configures from the same name as a resource instead. It
 * then adds the shared DataSource and builds the factory. getSessionFactory and getSession build
 * it lazily while it is null. Every failure is logged rather than thrown, so callers can get null
 * back.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DataSourceFactory;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlusEFakturaHibernateUtil {

	public static Logger log=Logger.getLogger(PlusEFakturaHibernateUtil.class);
	
	private static String PLUS_EFaktura_HIBERNATE = "PlusEFakturaHibernate.cfg.xml";
	/**
	 * The Configuration of the last build; rebuildSessionFactory() starts each build from a new
	 * one, so a rebuild does not add the mappings a second time.
	 */
	private static Configuration configuration = new Configuration();
    /**
     * Null until a build succeeds, and again after initSessionFactory; a failed build leaves
     * whatever value it had before.
     */
    private static SessionFactory sessionFactory;

    /**
     * Holds the session of the current thread, which getSession reuses while it is open and
     * closeSession clears.
     */
    private static final ThreadLocal<Session> threadLocal = new ThreadLocal<Session>(); 

    private PlusEFakturaHibernateUtil() {}

    /**
     * Builds nothing itself: it only drops the factory, so the next getSessionFactory or
     * getSession call rebuilds it.
     */
    public static void initSessionFactory() {
    	log.trace("************* initSessionFactory() **************");
        try {
            sessionFactory = null;
        } 
        catch (Exception e) {
    		log.error(e.getMessage(), e);
        }
    }

    public static void rebuildSessionFactory() {
    	log.trace("************* rebuildSessionFactory() **************");
    	InputStream is = null;
    	JarFile jarFile = null;
    	String xmlContent = "";
    	Document xmlFile = null;
        try {
        	configuration = new Configuration();
        	String dialectProperty = "";
            // With no dialect from the shared HibernateUtil, the cfg file is loaded unchanged by
            // resource name.
            Dialect dialect = HibernateUtil.getDialect();
            
            if( dialect != null){
            	dialectProperty = dialect.toString();
                            	
            	// The code source path can contain percent escapes, such as %20 for a space, which
            	// must be decoded before it is used as a file path.
            	String sJarFilePath = URLDecoder.decode(PlusEFakturaHibernateUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
            	if( sJarFilePath != null ){
            		
            		// The check is case-sensitive for these two spellings; any other path is
            		// treated as an exploded class folder.
            		if( sJarFilePath.endsWith(".jar") || sJarFilePath.endsWith(".JAR")){
                		// jesli modul jest wdrozony w postaci pliku .jar
                		
                		log.info("Poczatkowa sciezka do pliku hibernate modulu Plus E-faktura: " + sJarFilePath);
	                	
	                	// The JarFile and its entry stream are closed in the finally block.
	                	jarFile = new JarFile(sJarFilePath);
	                	// pobranie wpisu pliku PlusEFakturaHibernate.cfg.xml z archiwum
	            		JarEntry jarEntry =  jarFile.getJarEntry(PLUS_EFaktura_HIBERNATE); 

	            		
	            		is = jarFile.getInputStream(jarEntry); 
	            		
	            		// The entry is turned into text and then a DOM, so the dialect can be
	            		// edited before Hibernate reads the configuration.
	            		xmlContent = XMLAnalyzer.convertXMLFileToStringFromInputStream(is);
	            		xmlFile = XMLAnalyzer.convertStringToXMLFile(xmlContent);
	            		// A null document means parsing failed, so the resource is configured by
	            		// name without the dialect replacement.
	            		if ( xmlFile != null ){
	            			xmlFile = setDialectInHibernate(xmlFile, dialectProperty);
	            			configuration.configure(xmlFile);
	            			log.info("Ustawiono dialekt na " + dialectProperty);
	            		} else {
	            			configuration.configure(PLUS_EFaktura_HIBERNATE);
	            			log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
	            		}
                	} else {
                		// jesli modul jest wdrozony w postaci folderu

                		String filePath = "";
                		
                		// In an exploded folder deployment the path ends in this class's package
                		// directory, so cutting at the last "com/talrarex" leaves the classes root.
                		// For example, "/app/classes/com/talrarex/PlusEFaktura/util/" becomes
                		// "/app/classes/".
                		int pos = sJarFilePath.lastIndexOf("com/talrarex");
                		// If the path does not contain the package directory, the classes root
                		// cannot be derived, so the code falls back to the resource name.
                		if( pos != -1 ){
                			sJarFilePath = sJarFilePath.substring(0, pos);
                			
                			log.info("Poczatkowa sciezka do pliku hibernate modulu Plus E-faktura: " + sJarFilePath);
                			
                			// Adds a separator only when one is missing, so "/app/classes/" and
                			// "/app/classes" both give
                			// "/app/classes/PlusEFakturaHibernate.cfg.xml".
                			if(sJarFilePath.endsWith("/"))
                				filePath = sJarFilePath + PLUS_EFaktura_HIBERNATE;
                			else
                				filePath = sJarFilePath + "/" + PLUS_EFaktura_HIBERNATE;
                			
                			xmlContent = XMLAnalyzer.convertXMLFileToStringFromFilePath(filePath);
	            			xmlFile = XMLAnalyzer.convertStringToXMLFile(xmlContent);
	            			
		            		if ( xmlFile != null ){
		            			xmlFile = setDialectInHibernate(xmlFile, dialectProperty);
		            			configuration.configure(xmlFile);
		            			log.info("Ustawiono dialekt na " + dialectProperty);
		            		} else {
		            			configuration.configure(PLUS_EFaktura_HIBERNATE);
		            			log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
		            		}
                		} else {
                			configuration.configure(PLUS_EFaktura_HIBERNATE);
                			log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
                		}
                	}
            		
            	} else {
            		configuration.configure(PLUS_EFaktura_HIBERNATE);
        			log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
            	}            	
            } else {
        		configuration.configure(PLUS_EFaktura_HIBERNATE);
    			log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie modulu Plus E-faktura");
        	}
            	
        	// This is put after configure on every branch, so it replaces any value the cfg file
        	// gave for this key.
        	configuration.getProperties().put("hibernate.connection.datasource", DataSourceFactory.getDataSource());
        	
            // If this throws, the catch only logs, and sessionFactory keeps its previous value:
            // null on a first build, the old factory on a rebuild.
            sessionFactory = configuration.buildSessionFactory();

            log.info("Stworzono konfiguracje Hibernate dla modulu Plus E-faktura z pliku " + PLUS_EFaktura_HIBERNATE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally{
            // The stream is closed before the jar it came from; both are null on the folder and
            // fallback branches.
            try{
            	if( is != null )
            		is.close();
            	if( jarFile != null )
            		jarFile.close();
            } catch(Exception ioe){
            	log.error(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Synchronized, so concurrent first callers do not each start a build through this method; it
     * returns null when the build failed.
     */
    public static synchronized SessionFactory getSessionFactory() {
    	log.trace("************* getSessionFactory() **************");
    	try{
	        if (sessionFactory == null)
	            rebuildSessionFactory();
        } catch ( Exception e ){
            log.error(e.getMessage(), e);
        }
        return sessionFactory;
    }

    /**
     * Shares the class lock with getSessionFactory. It opens a new session only when this thread
     * has none or its session is closed.
     */
    public static synchronized Session getSession() throws HibernateException {
    	
    	log.trace("************* getSession() **************");
    	
    	Session session = null;
    	try{
	        session = threadLocal.get();
	
	        if (session == null || !session.isOpen()) {
	            if (sessionFactory == null) 
	                rebuildSessionFactory();
	            if (sessionFactory != null)
	            	session = sessionFactory.openSession();
	            else
	            	session = null;
	            
	            // Stores the new session for later calls on this thread; if no factory could be
	            // built, null is stored and returned.
	            threadLocal.set(session);
	        } 
        }
        catch ( Exception e ){
            log.error(e.getMessage(), e);
        }
        return session;
    }

    /**
     * The thread slot is cleared before close, so even if close throws, the next getSession opens
     * a fresh session.
     */
    public static void closeSession() throws HibernateException {
    	
    	log.trace("************* closeSession() **************");
    	try{
	        Session session = threadLocal.get();
	        threadLocal.set(null);
	
	        if (session != null) 
	            session.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
	/**
	 * Edits the document in place: it takes the first session-factory element and the first
	 * property whose name attribute equals "dialect" ignoring case, then replaces that property's
	 * first child's value. For example, the text of <property name="dialect">X</property> becomes
	 * dialectProperty. Any exception, such as a missing session-factory element, is logged and the
	 * document is returned as it was.
	 */
	private static Document setDialectInHibernate(Document hibernateFile, String dialectProperty){
    	
    	String dialectPropertyName = "dialect";
    	try{
    		NodeList sessionFactoryList = hibernateFile.getElementsByTagName("session-factory");
    		Node oneSessionFactory = sessionFactoryList.item(0);
    		Element sessionFactoryElem = (Element)oneSessionFactory;
    		NodeList propetryList = sessionFactoryElem.getElementsByTagName("property");
    		for( int i = 0; i < propetryList.getLength(); i ++ ){
    			Element propertyElem = (Element)propetryList.item(i);
    			String propertyName = propertyElem.getAttribute("name");
    			if( propertyName.equalsIgnoreCase(dialectPropertyName)){
    				NodeList propertyValue = propertyElem.getChildNodes();
    				Node dialectNode = propertyValue.item(0);
    				// A property element with no child makes item(0) null, so this throws and the
    				// catch leaves the document unchanged.
    				dialectNode.setNodeValue(dialectProperty);
    				return hibernateFile;
    			}
    		}
    	} catch( Exception e){
    		log.error(e.getMessage(), e);
    	}
    	
    	return hibernateFile;
    }
}
