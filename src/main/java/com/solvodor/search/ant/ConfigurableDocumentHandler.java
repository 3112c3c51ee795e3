package com.solvodor.search.ant;

import java.util.Properties;

/**
 * Lucene document handler interface extension that allows configuration of
 * handlers.
 */

public interface ConfigurableDocumentHandler extends DocumentHandler {

	/**
	 * Passes handler-specific settings as key/value properties.
	 */
	void configure(Properties props);
}
