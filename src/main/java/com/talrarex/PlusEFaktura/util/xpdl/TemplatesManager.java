/*
 * Static helpers that read and write invoice template rows (the Templates entity) through
 * Hibernate. Every method except verifyTemplatesWithPriority follows the same sequence: get a
 * session from PlusEFakturaHibernateUtil, begin a transaction, run one save/update/delete or
 * Criteria query, commit, then call closeSession in finally and close the session if it is still
 * open. Only the three write methods roll back on a HibernateException. The lookups match the
 * sender email ignoring case and, when a recipient is given, also accept rows whose recipient is
 * empty or null. A non-null fileId separates rows that have a template file from rows that still
 * need one. The class holds no state of its own, so calls share nothing but the database and the
 * helper's session handling.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NullPrecedence;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/** 
 * obsluga szablonow faktur 
 */
public class TemplatesManager {

	/** 
 * metoda zapisuje szablon do bazy danych 
 */	
	public static void save(Templates templates) throws HibernateException, Exception
	{
		// Both start as null so the catch and finally blocks can tell how far the try block got
		// before it failed.
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			// A null or closed session is reported by throwing inside the try. It therefore passes
			// through the catch with tx still null, so there is no rollback, and finally still
			// calls closeSession.
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				
				dbSession.save(templates);
				
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			try {
				// Rollback happens only if beginTransaction succeeded; tx can only be non-null
				// once dbSession is non-null.
				if (tx != null && dbSession.isOpen()) {
					tx.rollback();					
				}
				// The original exception is rethrown. If rollback itself throws a
				// HibernateException, that one reaches the caller instead.
				throw e;
			} catch (HibernateException ee) {
				throw ee;	//w razie wyjatku najwazniejsze aby przerzucic go dalej
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// The helper's closeSession runs first. The direct close afterwards acts only if
				// this session reports itself still open. An exception thrown here replaces any
				// exception already leaving the try block.
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}
	}
	
	/** 
 * metoda usuwa szablon z bazy danych 
 */
	public static void delete(Templates templates) throws HibernateException, Exception
	{
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				// Same session, rollback and cleanup sequence as save; only the session call
				// differs.
				tx = dbSession.beginTransaction();
				
				dbSession.delete(templates);
				
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}		
		} catch (HibernateException e) {
			try {
				if (tx != null && dbSession.isOpen()) {
					tx.rollback();
				}
				throw e;
			} catch (HibernateException ee) {
				throw ee;	//w razie wyjatku najwazniejsze aby przerzucic go dalej
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
	}
	
	/** 
 * metoda aktualizuje szablon w bazie danych 
 */
	public static void update(Templates templates) throws HibernateException, Exception
	{		
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				// Same sequence as save and delete, with update in place of save.
				tx = dbSession.beginTransaction();
				
				dbSession.update(templates);
				
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}		
		} catch (HibernateException e) {
			try {
				if (tx != null && dbSession.isOpen()) {
					tx.rollback();
				}
				throw e;
			} catch (HibernateException ee) {
				throw ee;	//w razie wyjatku najwazniejsze aby przerzucic go dalej
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}
	}
	
	/**
	 * Metoda szuka szablonu spelniajacego kryteria z parametrow metody
	 * @param sEmailFrom
	 * @param sEmailTo
	 * @param sPhrase
	 * @param sPhraseLocation
	 * @return
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static Templates getTemplate(String sEmailFrom, String sEmailTo, String sPhrase, String sPhraseLocation) throws HibernateException, Exception
	{
		// Stays null, and is returned as null, when no row survives the filters.
		Templates templates = null;
		List<Templates> templatesList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				//zawsze wybiera wlasciwy email
				crit.add(Restrictions.eq("email", sEmailFrom).ignoreCase());
				//wybiera wlasciwy email Do oraz rekordy w ktorych receivingEmail jest pusty lub null
				if (StringUtils.isNotBlank(sEmailTo)) {
					crit.add(Restrictions.or(Restrictions.eq("receivingEmail", sEmailTo).ignoreCase(), Restrictions.or( Restrictions.eq("receivingEmail", ""), Restrictions.isNull("receivingEmail"))));
					// the recipient-specific row comes before a sender-wide one
					crit.addOrder(Order.desc("receivingEmail").nulls(NullPrecedence.LAST));
				} else {
					// without a recipient, a sender-wide row comes first
					crit.addOrder(Order.asc("receivingEmail").nulls(NullPrecedence.FIRST));
				}				
				
				// With no phrase given, only rows without a phrase qualify, so a phrase-specific
				// row is never returned for a blank sPhrase. A given phrase must match exactly,
				// ignoring case.
				if ( StringUtils.isNotBlank(sPhrase)) {					
					crit.add(Restrictions.eq("phrase", sPhrase).ignoreCase());
				} else {
					crit.add(Restrictions.or(Restrictions.eq("phrase", ""), Restrictions.isNull("phrase")));					
				}					
				
				//wybiera wlasciwa lokalizacje szukanej frazy
				if ( StringUtils.isNotBlank(sPhraseLocation) ) {
					// Unlike phrase, the location is compared without ignoreCase.
					crit.add(Restrictions.eq("phraseLocation", sPhraseLocation));	
				} else {
					crit.add(Restrictions.or(Restrictions.eq("phraseLocation", ""), Restrictions.isNull("phraseLocation")));
				}				
				
				// Only rows that already point to a file qualify; getTemplateWithoutPath selects
				// the opposite set.
				crit.add(Restrictions.isNotNull("fileId"));
				// then the lowest priority value first, as in getTemplates
				crit.addOrder(Property.forName("priority").asc());
				
				// Rows are sorted by receivingEmail first, so priority only breaks ties between
				// rows with the same recipient value. For example, with a recipient given, a
				// recipient-specific row with priority 5 comes before a sender-wide row with
				// priority 1. Without a recipient, no recipient filter is applied, so
				// recipient-specific rows are still returned but sort after null and empty values.
				templatesList = crit.list();
				// crit.list has already loaded the rows, so committing before picking the first
				// one loses nothing.
				tx.commit();
				
				if (templatesList != null && templatesList.size() > 0) {
					// The first row in that order is returned.
					templates = templatesList.get(0);
				}
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templates;
	}
	
	
	/**
	 * Returns every row for the sender that has a file, ordered only by ascending priority, with
	 * no phrase or location filter. With a blank recipient, rows for all recipients of that sender
	 * are included. May return an empty list.
	 */
	public static List<Templates> getTemplates(String sEmailFrom, String sEmailTo) throws HibernateException, Exception
	{
		List<Templates> templatesList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				//zawsze wybiera wlasciwy email
				crit.add(Restrictions.eq("email", sEmailFrom).ignoreCase());

				//wybiera wlasciwy email Do oraz rekordy w ktorych receivingEmail jest pusty lub null
				if (StringUtils.isNotBlank(sEmailTo)) {
					crit.add(Restrictions.or(Restrictions.eq("receivingEmail", sEmailTo).ignoreCase(), Restrictions.or( Restrictions.eq("receivingEmail", ""), Restrictions.isNull("receivingEmail"))));
				}				
				
				crit.add(Restrictions.isNotNull("fileId"));
				crit.addOrder(Property.forName("priority").asc());
				
				templatesList = crit.list();
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templatesList;
		
	}
	
	/**
	 * Returns true when any row from getTemplates has exactly the given priority. Sender-wide rows
	 * count even when a recipient is given. For example, priorities [1, 3] with iPriority 3 give
	 * true, and with iPriority 2 give false.
	 */
	public static boolean verifyTemplatesWithPriority(String sEmailFrom, String sEmailTo, int iPriority) throws HibernateException, Exception
	{
		boolean bTemplateExists = false;
		int iThisTemplatePriority;
		List<Templates> templateList = null;
		
		try {
			templateList = TemplatesManager.getTemplates(sEmailFrom, sEmailTo);
			
			if ( templateList != null && templateList.size() > 0) {	//znaczy to ze istnieja szablony spelniajace kryteria
				
				for (Templates templates: templateList) {
					// Null entries are skipped rather than dereferenced.
					if ( templates == null ) continue;
					
					iThisTemplatePriority = templates.getPriority();
					
					if ( iThisTemplatePriority == iPriority ) {
						bTemplateExists = true;
						break;
					}
				}
			}
			
		} catch ( HibernateException e ) {
			throw e;
		} catch ( Exception e) {
			throw e;
		}
		
		return bTemplateExists;
	}
	/**
	 * Metoda pobiera wszystkie szablony z bazy danych
	 * @return lista szablonow
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static List<Templates> getAllTemplates() throws HibernateException, Exception
	{
		// No restrictions and no ordering, so every row comes back in whatever order the database
		// returns.
		List<Templates> templatesList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				
				templatesList = crit.list();
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templatesList;
	}
	
	
	/**
	 * Metoda pobiera szablony z bazy danych z filtrowaniem i sortowaniem
	 * @return lista szablonow
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static List<Templates> getAllTemplates(String sEmailFrom, String sEmailTo, String sPhrase, String sPhraseLocation, String sPriority, String sOrderProperty, String sOrderType) throws HibernateException, Exception
	{
		List<Templates> templatesList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				//filtruje po emailu nadawcy
				if ( StringUtils.isNotBlank(sEmailFrom) ) {
					crit.add(Restrictions.ilike("email", "%"+sEmailFrom+"%"));	
				} 
				
				//filtruje po emailu odbiorcy
				if ( StringUtils.isNotBlank(sEmailTo) ) {
					crit.add(Restrictions.ilike("receivingEmail", "%"+sEmailTo+"%"));
				} 
				
				if ( StringUtils.isNotBlank(sPhrase) ) {
					crit.add(Restrictions.ilike("phrase", "%"+sPhrase+"%"));
				}
				
				if ( StringUtils.isNotBlank(sPhraseLocation) ) {
					crit.add(Restrictions.ilike("phraseLocation", "%"+sPhraseLocation+"%"));	
				}
				
				if ( StringUtils.isNotBlank(sPriority) ) {
					// Priority is the only exact filter. A non-numeric value such as "abc" makes
					// parseInt throw NumberFormatException, which reaches the caller through the
					// generic catch after finally has run.
					crit.add(Restrictions.eq("priority", Integer.parseInt(sPriority)));
				}
				
				//sprawdza jak sortowanie
				if ( StringUtils.isBlank(sOrderProperty) ) {
					sOrderProperty = "email";
				} else if ( 	sOrderProperty.equalsIgnoreCase("template_id") ) {
					sOrderProperty = "id";
				} else if ( sOrderProperty.equalsIgnoreCase("email_from") ) {
					sOrderProperty = "email";
				} else if ( sOrderProperty.equalsIgnoreCase("email_to") ) {
					sOrderProperty = "receivingEmail";
				} else if ( sOrderProperty.equalsIgnoreCase("phrase") ) {
					sOrderProperty = "phrase";
				} else if ( sOrderProperty.equalsIgnoreCase("phrase_location") ) {
					sOrderProperty = "phraseLocation";
				} else if ( sOrderProperty.equalsIgnoreCase("priority") ) {
					sOrderProperty = "priority";
				} else {
					sOrderProperty = "email";
				}
				
				// Any value other than asc or desc, ignoring case, becomes asc. For example,
				// "DESC" keeps descending order, while "down" or null gives ascending.
				if ( StringUtils.isBlank(sOrderType) 
						|| (!sOrderType.equalsIgnoreCase("asc") 
								&& !sOrderType.equalsIgnoreCase("desc"))) {
					sOrderType = "asc";
				}
				
				if ( sOrderType.equalsIgnoreCase("asc") ) {
					crit.addOrder(Property.forName(sOrderProperty).asc());
				} else {
					crit.addOrder(Property.forName(sOrderProperty).desc());
				}
				
				templatesList = crit.list();
				tx.commit();
				
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templatesList;
	}
	
	
	/**
	 * Metoda pobiera rekord bez szablonu. Dzieki niej mozemy okreslic, ze dostawca ma szablon, ale go nie ma na dysku i trzeba wygenerowac
	 * @param sEmailFrom
	 * @param sEmailTo
	 * @return
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static Templates getTemplateWithoutPath(String sEmailFrom, String sEmailTo) throws HibernateException, Exception
	{		
		// Returns the first matching row with no file, or null when there is none.
		Templates templates = null;
		List<Templates> templateList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				//zawsze wybiera wlasciwy email
				crit.add(Restrictions.eq("email", sEmailFrom).ignoreCase());
				
				//wybiera wlasciwy email Do oraz rekordy w ktorych receivingEmail jest pusty lub null
				if (StringUtils.isNotBlank(sEmailTo)) {
					// Same recipient filter and recipient-first ordering as getTemplate.
					crit.add(Restrictions.or(Restrictions.eq("receivingEmail", sEmailTo).ignoreCase(), Restrictions.or( Restrictions.eq("receivingEmail", ""), Restrictions.isNull("receivingEmail"))));
					// the recipient-specific row comes before a sender-wide one
					crit.addOrder(Order.desc("receivingEmail").nulls(NullPrecedence.LAST));
				} else {
					// Without a recipient, rows with a null receivingEmail sort first and then
					// empty ones, ahead of recipient-specific rows.
					crit.addOrder(Order.asc("receivingEmail").nulls(NullPrecedence.FIRST));
				}								
				
				// This is the inverse of getTemplate's filter: only rows without a fileId. There
				// is no phrase filter and no priority ordering, so ties keep the database order.
				crit.add(Restrictions.isNull("fileId"));
				
				templateList = crit.list();
				tx.commit();
				
				if (templateList != null && templateList.size() > 0) {
					templates = templateList.get(0);					
				}
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templates;
	}
	
	/**
	 * Metoda sprawdza czy dostawca ma szablon
	 * @param sEmailFrom
	 * @param sEmailTo
	 * @return
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static boolean doesSupplierHaveTemplate(String sEmailFrom, String sEmailTo) throws HibernateException, Exception
	{		
		// Returns true when any row matches the sender and recipient filters, whether or not it
		// has a fileId, so a row awaiting a file also counts.
		boolean bResult = false;
		List<Templates> templateList = null;
		Session dbSession = null;
		Transaction tx = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				//zawsze wybiera wlasciwy email
				crit.add(Restrictions.eq("email", sEmailFrom).ignoreCase());
				//wybiera wlasciwy email Do oraz rekordy w ktorych receivingEmail jest pusty lub null
				if (StringUtils.isNotBlank(sEmailTo)) {
					crit.add(Restrictions.or(Restrictions.eq("receivingEmail", sEmailTo).ignoreCase(), Restrictions.or( Restrictions.eq("receivingEmail", ""), Restrictions.isNull("receivingEmail"))));		
				}
				
				// The whole matching list is loaded only to test whether it is empty.
				templateList = crit.list();
				tx.commit();
				
				if (templateList != null && templateList.size() > 0) {
					bResult = true;
				}
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return bResult;
	}
	
	
	/**
	 * Metoda pobiera szablon o podanym id
	 * @return szablon lub null, gdy nie istnieje
	 * @throws HibernateException
	 * @throws Exception
	 */
	public static Templates getTemplateById(long iTemplateId) throws HibernateException, Exception
	{
		List<Templates> templatesList = null;
		Session dbSession = null;
		Transaction tx = null;
		Templates templates = null;
		try {
			dbSession = PlusEFakturaHibernateUtil.getSession();
			if (dbSession != null && dbSession.isOpen()) {
				
				tx = dbSession.beginTransaction();
				//tworzy kryterium wyszukiwania szablonu
				Criteria crit = dbSession.createCriteria(Templates.class);
				// Looks the row up by its id property through a Criteria query rather than a
				// direct get, and takes the first result.
				crit.add(Restrictions.eq("id", iTemplateId));				
				
				templatesList = crit.list();
				tx.commit();
				
				// An unknown id leaves templates null, which is what the method returns.
				if (templatesList != null && templatesList.size() > 0) {
					templates = templatesList.get(0);
				}
			} else {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
		} catch (HibernateException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				PlusEFakturaHibernateUtil.closeSession();
				if (dbSession != null && dbSession.isOpen()) {
					dbSession.close();
				}
			} catch (HibernateException e) {
				throw e;
			}
		}		
		
		return templates;
	}

}
