package com.valdador.pwfl.database;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Gives the application's DataSource (DBUtils) to a JNDI lookup: the web container binds PlusWorkflowResource
 * (WEB-INF/jetty-env.xml) to a reference to this factory, so the settings are read at the first lookup.
 */
public class DataSourceObjectFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        return DBUtils.getDataSource();
    }
}
