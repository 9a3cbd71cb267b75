/*
 * Registers "deployment" as a root name it reads. When the reader reaches that root, it passes the
 * current path and properties to the configuration utilities to load components. It returns no
 * object for any root, so callers see only the side effects of loadComponents.
 */
package com.tibco.sdk.serializer.config;

import com.tibco.sdk.MConfigurationUtilities;
import com.tibco.sdk.MException;
import com.tibco.sdk.serializer.PropertyReader;

/** MDeploymentDeserializer is used to read the AE configuration file deployment entry.
    Every element below it that carries an objectType (sessions, publishers, subscribers,
    RPC clients and servers) becomes a component; sessions that an endpoint refers to
    are created with it.
*/
public class MDeploymentDeserializer extends PropertyReader
{
    /**
     * Cipher suites (standard TLS codes) offered for JMS SSL when strong ciphers are asked for.
     */
    public static final int[] STRONG_CIPHER_SUITES = {
        0xC030, 0xC02F, 0xC02C, 0xC02B, 0x009F, 0x009E, 0x009D, 0x009C
    };

    /**
     * The strong suites followed by older CBC suites.
     */
    public static final int[] WEAK_CIPHER_SUITES = {
        0xC030, 0xC02F, 0xC02C, 0xC02B, 0x009F, 0x009E, 0x009D, 0x009C,
        0xC014, 0xC013, 0x0035, 0x002F, 0x000A
    };

    protected MConfigurationUtilities utilities;

    public MDeploymentDeserializer(MConfigurationUtilities utilities)
    {
	this.utilities = utilities;
	knownNames.addElement("deployment");
    }

    @Override
    protected Object readAnySupportedType(String rootName) throws MException
    {
	// rootName must not be null. Any other root is ignored and also yields null.
	if (rootName.equals("deployment"))
	    utilities.loadComponents(getCurrentPath(), getCurrentProperties());
	return null;
    }

    @Override
    public String toString()
    {
        return "MDeploymentDeserializer: " + super.toString();
    }
}
