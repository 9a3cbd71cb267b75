package com.tibco.external.authplugin;

import java.util.List;

/**
 * The context of a request handed to an authentication plug-in.
 */
public interface RequestCtx
{
    /**
     * @return the locales of the request, preferred first; may be <code>null</code>
     */
    public List getLocales();
}
