/*
 * Ties a stream over a JDBC result set to the DBEntityResultSet it came from, so destroying the
 * stream also closes that entity result set.
 */
package com.tibco.pof.entitystore.db;

import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.runtime.pool.jdbc.JdbcConnection;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class extends DBEntityInputStream to provide an inputstream for 
 * query methods that return a single EntityInputStream.
 */
public class DBSingleResultSetEntityInputStream extends DBEntityInputStream implements EntityInputStream {

	/**
	 * May be null; it is set to null once closed, so a repeated destroy does not close it again.
	 */
	private DBEntityResultSet entityResultSet = null;

	public DBSingleResultSetEntityInputStream(
			JdbcConnection connection,
	        DBEntityResultSet rs, 
			ResultSet dbRSet, 
			DBEntityStore store,
			EntityDomain domain) throws SQLException, IOException {

		super(connection, dbRSet, store, domain);
		this.entityResultSet = rs;
	}

	/**
	 * Same as the other constructor, but passes the immutability flag on to the superclass.
	 */
	public DBSingleResultSetEntityInputStream(
			JdbcConnection connection,
	        DBEntityResultSet rs, 
			ResultSet dbRSet, 
			boolean isImmutable,
			DBEntityStore store,
			EntityDomain domain) throws IOException, SQLException {

		super(connection, dbRSet, isImmutable, store,  domain);
		this.entityResultSet = rs;
	}

	@Override
	public void destroy() {
		// The superclass is destroyed first, and the entity result set is closed only after that.
		super.destroy();

		// close associated result set, if any
		if (this.entityResultSet != null) {
			this.entityResultSet.close();
			this.entityResultSet = null;
		}
	}
}
