/*
 * Builds a Hibernate SQL query from an SQLBuilder and runs it in a read-only transaction,
 * returning each row as a map.
 */
package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Native SQL through the Hibernate session of the application's one session factory. */
@Component
public class SQLFinderImpl implements SQLFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> find(SQLBuilder builder) {
		// A current session is available because the read-only transaction is open around this
		// method.
		SQLQuery query = sessionFactory.getCurrentSession().createSQLQuery(builder.getQuery());
		// Declares each returned column with its type, in the builder's order.
		for (Map.Entry<String, Type> scalar : builder.getScalars().entrySet()) {
			query.addScalar(scalar.getKey(), scalar.getValue());
		}
		// Binds each value to the named placeholder of the same name in the query.
		for (Map.Entry<String, Object> parameter : builder.getParameters().entrySet()) {
			query.setParameter(parameter.getKey(), parameter.getValue());
		}
		// Turns each row into a map from column alias to value, the shape that SQLFinder promises.
		query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		return query.list();
	}
}
