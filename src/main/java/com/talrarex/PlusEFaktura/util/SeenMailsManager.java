/*
 * Looks up, loads, saves and deletes read-message rows, opening a Hibernate session and closing it
 * within each call. Lookups return a row id or the whole table as a set, and saves go through the
 * shared HibernateUtil. Both delete methods use one helper, which runs a bulk HQL statement in its
 * own transaction.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import com.talrarex.database.hibernate.HibernateUtil;

/** The read messages of the mailboxes (table pm_plusefaktura_seenmails). */
public class SeenMailsManager {

	/**
	 * Binds each value to the positional parameter of the same index, commits and returns the
	 * number of rows touched. On a runtime failure it rolls back and rethrows, and it closes the
	 * session in every case.
	 */
	private static int execute(String hql, String... values) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		Transaction tx = session.beginTransaction();
		try {
			org.hibernate.Query query = session.createQuery(hql);
			for (int i = 0; i < values.length; i++) {
				query.setString(i, values[i]);
			}
			int count = query.executeUpdate();
			tx.commit();
			return count;
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	/** The id of the row of this mailbox and message UID, -1 when it was not read. */
	public static int wasRead(String email, String uid) {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			// setMaxResults(1) stops uniqueResult from failing when the same mailbox and UID were
			// stored more than once.
			Long id = (Long) session.createQuery("select id from SeenMails where email = ? and messageUid = ?")
					.setString(0, email).setString(1, uid).setMaxResults(1).uniqueResult();
			return id == null ? -1 : id.intValue();
		} finally {
			session.close();
		}
	}

	public static void save(SeenMails seenMails) {
		HibernateUtil.save(seenMails);
	}

	public static void delete(String uid) {
		// The mailbox is not part of the condition, so this removes the rows with that UID in
		// every mailbox.
		execute("delete from SeenMails where messageUid = ?", uid);
	}

	@SuppressWarnings("unchecked")
	public static Set<SeenMails> getReadMessages() {
		Session session = PlusEFakturaHibernateUtil.getSessionFactory().openSession();
		try {
			// Rows with the same mailbox and UID collapse into one entry of the set.
			return new HashSet<SeenMails>((List<SeenMails>) session.createCriteria(SeenMails.class).list());
		} finally {
			session.close();
		}
	}

	public static void deleteAll(String email) {
		// Surrounding whitespace of the address is trimmed before matching, and a null address
		// throws a NullPointerException here.
		execute("delete from SeenMails where email = ?", email.trim());
	}
}
