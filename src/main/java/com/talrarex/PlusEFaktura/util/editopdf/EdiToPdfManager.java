/*
 * Looks up EdiToPdf rows through Hibernate. Each call opens its own session and closes it in a
 * finally block, so the caller always gets a detached entity.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

public class EdiToPdfManager {

	/**
	 * Returns null when no row has this id, because Session.get does not throw for a missing row.
	 */
	public static EdiToPdf getById(Long id) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			return (EdiToPdf) session.get(EdiToPdf.class, id);
		} finally {
			session.close();
		}
	}

	/** The mapping of the supplier's address, null when it has none. */
	public static EdiToPdf getForSupplier(String email) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			// The email match ignores case. setMaxResults(1) keeps uniqueResult from throwing when
			// several rows share an address; no order is set, so which of them comes back is
			// unspecified.
			return (EdiToPdf) session.createCriteria(EdiToPdf.class).add(Restrictions.eq("supplierEmail", email).ignoreCase())
					.setMaxResults(1).uniqueResult();
		} finally {
			session.close();
		}
	}
}
