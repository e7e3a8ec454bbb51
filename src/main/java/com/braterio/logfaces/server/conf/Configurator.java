package com.braterio.logfaces.server.conf;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The server configuration, read once from conf/lfs.xml.
 */
public class Configurator {

	private static Logger log = LogManager.getLogger(Configurator.class);

	private static Configurator instance;

	private Document document;

	/**
	 * Reads lfs.xml on the first call. A file that can't be read is logged and leaves no document.
	 */
	public static synchronized Configurator getInstance() {
		if (instance == null) {
			instance = new Configurator();
		}
		return instance;
	}

	private Configurator() {
		try {
			document = new SAXReader().read(new File(Environment.getConfigFileName()));
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
		}
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * The child of the root element with this name, or null.
	 */
	public Element getElement(String name) {
		return document.getRootElement().element(name);
	}

	/**
	 * True when the system property com.braterio.logfaces.config.ro is "true"; configuration
	 * files are then left as they are.
	 */
	public static boolean isImmutable() {
		return Boolean.getBoolean(Constants.PROP_RO);
	}

}
