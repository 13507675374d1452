/*
 * Supplies DatabaseDefinition as the database object manager that the inherited DataProvider
 * receives from onProviderStart.
 */
package com.draterio.notifyme.storage;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.apputils.providers.dataprovider.DataProvider;

public final class Database extends DataProvider {
	@Override
	public IDbObjectManager onProviderStart() {
		return new DatabaseDefinition();
	}
}
