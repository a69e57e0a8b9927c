/*
 * Reads and writes the licence row through Hibernate, each call in its own short session.
 * getLicense returns the first row found, without ordering, so the module works with one licence
 * row.
 */
package com.talrarex.PlusEFaktura.util.license;

import org.hibernate.Session;
import org.hibernate.Transaction;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

/** The licence row of the module. */
public class LicenseManager {

	/**
	 * Commits on success; on a RuntimeException it rolls back and rethrows; the session is closed
	 * in every case.
	 */
	private static void write(Object entity, boolean delete) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		Transaction tx = session.beginTransaction();
		try {
			if (delete) {
				session.delete(entity);
			} else {
				// saveOrUpdate inserts when id is null and updates otherwise, which is why save
				// and update share this path.
				session.saveOrUpdate(entity);
			}
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	public static boolean doesLicenseExist() {
		return getLicense() != null;
	}

	/** The licence row, or null when none is loaded. */
	public static License getLicense() {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			return (License) session.createCriteria(License.class).setMaxResults(1).uniqueResult();
		} finally {
			session.close();
		}
	}

	public static void save(License license) {
		write(license, false);
	}

	public static void update(License license) {
		write(license, false);
	}

	public static void delete(License license) {
		write(license, true);
	}
}
