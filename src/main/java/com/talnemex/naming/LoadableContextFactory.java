package com.talnemex.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LoadableContextFactory implements InitialContextFactory {

  /**
   * Classpath resource loaded when the environment names no provider url.
   */
  public static final String DEFAULT_LOCATION = "initial-context.xml";

  public LoadableContextFactory() {
  }

  public Context getInitialContext(Hashtable environment) throws NamingException {
    // The caller's table is copied, so the default location is not written into it.
    Hashtable env = environment != null ? (Hashtable) environment.clone() : new Hashtable();
    if (env.get(Context.PROVIDER_URL) == null) {
      env.put(Context.PROVIDER_URL, DEFAULT_LOCATION);
    }
    return new LoadableContext(env);
  }
}
