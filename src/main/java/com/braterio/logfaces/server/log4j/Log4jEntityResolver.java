package com.braterio.logfaces.server.log4j;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves log4j.dtd from the classpath. Any other entity gets null, which leaves resolution to the
 * parser's default.
 */
public class Log4jEntityResolver implements EntityResolver {
    /**
     * Bytes are loaded once and shared by every instance; each parse reads its own stream on them.
     */
    static byte[] dtd = null;

    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
        if (!systemId.endsWith("log4j.dtd")) {
            return null;

        } else {
            if (dtd != null) {
                return new InputSource(new ByteArrayInputStream(dtd));
            }

            final InputStream is = getClass().getResourceAsStream("/org/apache/log4j/xml/log4j.dtd");
            if (is != null) {
                try (is) {
                    // The whole resource is copied into memory so later parses need not reopen it.
                    dtd = IOUtils.toByteArray(is);
                    return new InputSource(new ByteArrayInputStream(dtd));
                } catch (Exception e) {
                    /* NOP. fall through to return failure message */
                }
            }

            final Logger logger = LogManager.getLogger(Log4jEntityResolver.class);
            logger.error("Could not find [log4j.dtd]. Used [{}] class loader in the search.", getClass().getClassLoader());
            return null;
        }

    }
}
