package com.tibco.pof.entity;

import java.io.IOException;

/** 
 * Listner implemented by the user for migrating data into/out of Persistable Object Framework.
 */
public interface EntityImportExportListener {

	/**
	 * Called during import
	 */
	public void onImport(EntityImporter importer) throws ClassNotFoundException;

	/**
	 * Called during export
	 */
	public void onExport(EntityExporter exporter) throws IOException;
}
