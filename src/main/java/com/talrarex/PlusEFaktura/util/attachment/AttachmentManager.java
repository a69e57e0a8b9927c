/*
 * Loads a supplier's attachment rules in a session that is opened and closed within the call,
 * matching the supplier address regardless of case.
 */
package com.talrarex.PlusEFaktura.util.attachment;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

public class AttachmentManager {

	@SuppressWarnings("unchecked")
	public static List<Attachment> getAllForSupplier(String supplierEmail) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			// An address with no rules gives an empty list.
			return session.createCriteria(Attachment.class).add(Restrictions.eq("supplierEmail", supplierEmail).ignoreCase()).list();
		} finally {
			session.close();
		}
	}
}
