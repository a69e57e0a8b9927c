package com.talrarex.PO.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

/**
 * Hibernate sessions on the external database that the PO XML's Location describes (only native SQL
 * runs there, so nothing is mapped). One session factory per location.
 */
public class POHibernateUtil {

	private static final Map<Map<String, String>, SessionFactory> sessionFactories =
			new ConcurrentHashMap<Map<String, String>, SessionFactory>();

	/** A new session (the caller closes it): jdbc:<dbtype>://<url>[:<port>]/<dbName> with the user and password. */
	public static synchronized Session getSession(Map<String, String> location) {
		Map<String, String> key = new HashMap<String, String>(location);
		SessionFactory sessionFactory = sessionFactories.get(key);
		if (sessionFactory == null) {
			String url = "jdbc:" + location.get("dbtype") + "://" + location.get("url")
					+ (StringUtils.isBlank(location.get("port")) ? "" : ":" + location.get("port")) + "/"
					+ location.get("dbName");
			org.hibernate.cfg.Configuration configuration = new org.hibernate.cfg.Configuration();
			configuration.setProperty("hibernate.connection.url", url);
			configuration.setProperty("hibernate.connection.username", location.get("username"));
			configuration.setProperty("hibernate.connection.password", location.get("password"));
			// GetPO binds every value as text, also against number and date columns: the PostgreSQL driver
			// then sends it without a type, and the database converts it as the column needs
			configuration.setProperty("hibernate.connection.stringtype", "unspecified");
			sessionFactory = configuration.buildSessionFactory(
					new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
			sessionFactories.put(key, sessionFactory);
		}
		return sessionFactory.openSession();
	}
}
