/*
 * Saves through the shared HibernateUtil, not the module's PlusEFakturaHibernateUtil.
 */
package com.talrarex.PlusEFaktura.util.report;

import com.talrarex.database.hibernate.HibernateUtil;

public class ReportManager {

	public static void save(Report report) {
		HibernateUtil.save(report);
	}
}
