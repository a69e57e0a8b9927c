package com.talrarex.PlusEFaktura.util.report;

import org.hibernate.Session;
import org.hibernate.Transaction;

import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;

public class ReportManager {

	public static void save(Report report) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		Transaction tx = session.beginTransaction();
		try {
			session.save(report);
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}
}
