// Stand-in for the deployment descriptor library (not the original); see README "Stand-ins".
package com.tibco.dd.authentication;

import java.io.Serializable;

/**
 * How the users of a service sign in: the authentication plug-in class, an optional wrapper class
 * and the idle timeout in milliseconds (0 for none).
 */
public abstract class AuthenticationConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String plugInClassName;
    private final String wrapperClassName;
    private final int idleTimeout;

    protected AuthenticationConfiguration(String plugInClassName, String wrapperClassName, int idleTimeout) {
        this.plugInClassName = plugInClassName;
        this.wrapperClassName = wrapperClassName;
        this.idleTimeout = idleTimeout;
    }

    public String getWrapperAuthenticationPlugInClassName() {
        return wrapperClassName;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    /** A new plug-in of the configured class (from the context class loader), given this configuration. */
    public Object getAuthenticationPlugIn() throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class type = Class.forName(plugInClassName, true, loader != null ? loader : getClass().getClassLoader());
        Object plugIn = type.getDeclaredConstructor().newInstance();
        for (java.lang.reflect.Method init : type.getMethods()) {
            if (init.getName().equals("init") && init.getParameterCount() == 1
                    && init.getParameterTypes()[0].isInstance(this)) {
                init.invoke(plugIn, this);
                return plugIn;
            }
        }
        throw new NoSuchMethodException(plugInClassName + ".init");
    }
}
