/*
 * Checks the factory from both sides: through the standard InitialContext lookup and by direct
 * calls. It covers several provider locations merged into one tree, the fallback to the default
 * location when none is given, and the two ways a missing location is reported.
 */
package com.talnemex.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadableContextFactoryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void initialContextLoadsTheProviderUrlLocations() throws Exception {
    String first = ContextFiles.write(folder, "a.xml", "<context name=\"app\"><entry name=\"name\" value=\"demo\"/></context>");
    String second = ContextFiles.write(folder, "b.xml", "<entry name=\"port\" type=\"int\" value=\"80\"/>");
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.talnemex.naming.LoadableContextFactory");
    // The provider url holds two locations separated by a comma and a space; both are loaded into
    // one context, so names from each resolve.
    env.put(Context.PROVIDER_URL, first + ", " + second);

    InitialContext ctx = new InitialContext(env);

    assertEquals("demo", ctx.lookup("app/name"));
    assertEquals(new Integer(80), ctx.lookup("port"));
  }

  @Test
  public void withoutUrlTheDefaultResourceIsLoadedAndTheTableIsLeftAlone() throws Exception {
    Hashtable env = new Hashtable();

    Context ctx = new LoadableContextFactory().getInitialContext(env);

    assertTrue(ctx instanceof LoadableContext);
    assertFalse(ctx.list("").hasMore());
    // The default location shows up in the context's own environment, while the caller's table
    // stays empty because the factory works on a copy.
    assertEquals("initial-context.xml", ctx.getEnvironment().get(Context.PROVIDER_URL));
    assertTrue(env.isEmpty());
  }

  @Test
  public void aMissingLocationIsANamingException() throws Exception {
    Hashtable env = new Hashtable();
    // A location without a URL scheme is looked up as a classpath resource, and its absence is
    // reported as a ConfigurationException.
    env.put(Context.PROVIDER_URL, "no-such-context.xml");
    try {
      new LoadableContextFactory().getInitialContext(env);
      fail();
    } catch (ConfigurationException e) {
      // a classpath resource that is not there
    }
    env.put(Context.PROVIDER_URL, folder.getRoot().toURI() + "missing.xml");
    try {
      new LoadableContextFactory().getInitialContext(env);
      fail();
    } catch (NamingException e) {
      // A file URL that does not exist surfaces as a NamingException whose root cause is the
      // FileNotFoundException from opening it.
      assertTrue(e.getRootCause() instanceof java.io.FileNotFoundException);
    }
  }
}
