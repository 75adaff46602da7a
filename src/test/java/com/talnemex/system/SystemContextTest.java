/*
 * Tests SystemContext, a process-wide singleton over a loaded naming context. main prints the
 * loaded tree as indented XML-like text. The tests also cover where the context location and
 * factory are read from, failure reporting through SystemRuntimeException, and the typed getters
 * and setters with their forwarding to naming operations. Each test starts and ends with the
 * original system properties and a cleared singleton, so no state crosses between tests.
 */
package com.talnemex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NotContextException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnemex.naming.ContextFiles;

public class SystemContextTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Properties saved = (Properties) System.getProperties().clone();

  /**
   * Running before and after keeps both the first test and later test classes free of a leftover
   * singleton.
   */
  @Before
  @After
  public void reset() throws Exception {
    System.setProperties((Properties) saved.clone());
    // The private static instance field is cleared through reflection so the next getInstance or
    // main call loads afresh from the current properties.
    Field instance = SystemContext.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private String runMain() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      SystemContext.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    // Platform line separators are changed to "\n" so the expected text can be written once.
    return out.toString().replace(System.getProperty("line.separator"), "\n");
  }

  @Test
  public void mainPrintsTheTreeFromTheUrlProperty() throws Exception {
    System.setProperty("com.talnemex.system.context.url", ContextFiles.write(folder, "a.xml",
        "<context name=\"db\"><context name=\"pool\"><entry name=\"size\" type=\"int\" value=\"4\"/></context></context>"
        + "<entry name=\"nothing\"><null/></entry>"));
    String out = runMain();
    assertTrue(out, out.startsWith("<initial-context>\n"));
    assertTrue(out, out.endsWith("</initial-context>\n"));
    // Each nesting level adds four spaces, attribute values print without quotes, and leaf entries
    // close with " />".
    assertTrue(out, out.contains("    <context name=db>\n        <context name=pool>\n"
        + "            <entry name=size value=4 />\n        </context>\n    </context>\n"));
    // A null binding is printed with the text null as its value.
    assertTrue(out, out.contains("    <entry name=nothing value=null />\n"));
  }

  @Test
  public void mainReadsItsSettingsFromTheContainerEnvironmentFirst() throws Exception {
    String data = ContextFiles.write(folder, "data.xml", "<entry name=\"from\" value=\"container\"/>");
    // Settings bound under java:comp/env/system/context in the container context must win over the
    // url and factory system properties. That is why the factory property may name a class that
    // does not exist, and why only "container" appears in the output.
    String env = ContextFiles.write(folder, "env.xml", "<context name=\"java:comp\"><context name=\"env\">"
        + "<context name=\"system\"><context name=\"context\"><entry name=\"url\" value=\"" + data + "\"/>"
        + "<entry name=\"factory\" value=\"com.talnemex.naming.LoadableContextFactory\"/>"
        + "</context></context></context></context>");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.talnemex.naming.LoadableContextFactory");
    System.setProperty(Context.PROVIDER_URL, env);
    System.setProperty("com.talnemex.system.context.url", ContextFiles.write(folder, "p.xml", "<entry name=\"from\" value=\"property\"/>"));
    System.setProperty("com.talnemex.system.context.factory", "no.such.Factory");
    assertEquals("<initial-context>\n    <entry name=from value=container />\n</initial-context>\n", runMain());
  }

  @Test
  public void mainWithoutUrlPrintsTheDefaultLocation() throws Exception {
    // With no url set, the default location is used, and here it prints an empty tree.
    assertEquals("<initial-context>\n</initial-context>\n", runMain());
  }

  @Test
  public void aLocationThatCannotBeLoadedEndsWithTheChainedNamingException() throws Exception {
    System.setProperty("com.talnemex.system.context.url", folder.getRoot().toURI() + "missing.xml");
    try {
      runMain();
      fail();
    } catch (SystemRuntimeException e) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      // The printed trace must include a "Chained Exception:" section holding the NamingException
      // from the failed load.
      assertTrue(trace.toString(), trace.toString().contains("Chained Exception:\njavax.naming.NamingException".replace("\n", System.getProperty("line.separator"))));
    }
    // A failed load must not leave a usable instance behind.
    assertFalse(SystemContext.isInitialized());
  }

  @Test
  public void settingsStoreGettersSettersAndForwarding() throws Exception {
    System.setProperty("com.talnemex.system.context.url", ContextFiles.write(folder, "s.xml",
        "<entry name=\"port\" type=\"int\" value=\"80\"/><entry name=\"text\" value=\"t\"/>"));
    SystemContext sc = SystemContext.getInstance();
    assertSame(sc, SystemContext.getInstance());
    assertEquals(80, sc.getInt("port"));
    // A getter given a default returns it for a missing name, while getInt("port") further down
    // returns 0 once port is gone and no default is given.
    assertEquals(7, sc.getInt("missing", 7));
    assertEquals("def", sc.getString("missing", "def"));
    try {
      sc.getInt("port/x");
      fail();
    } catch (SystemRuntimeException e) {
      // Naming failures are wrapped, and the original exception stays reachable through
      // getChainedException.
      assertTrue(e.getChainedException() instanceof NotContextException);
    }

    sc.setInt("i", 1);
    sc.setLong("l", 2L);
    sc.setShort("s", (short) 3);
    sc.setByte("b", (byte) 4);
    sc.setChar("c", 'c');
    sc.setFloat("f", 1.5f);
    sc.setDouble("d", 2.5);
    sc.setBoolean("z", true);
    sc.setString("str", "v");
    sc.setObject("o", folder);
    // Setting an existing name again overwrites it rather than failing as a duplicate.
    sc.setInt("i", 10);
    assertEquals(10, sc.getInt("i"));
    assertEquals(2L, sc.getLong("l"));
    assertEquals(3, sc.getShort("s"));
    assertEquals(4, sc.getByte("b"));
    assertEquals('c', sc.getChar("c"));
    assertEquals(1.5f, sc.getFloat("f"), 0f);
    assertEquals(2.5, sc.getDouble("d"), 0d);
    assertTrue(sc.getBoolean("z"));
    assertEquals("v", sc.getString("str"));
    assertSame(folder, sc.getObject("o"));
    sc.setString("n", null);
    // A name bound to null counts as present, so the default is not used and null comes back.
    assertNull(sc.getString("n", "def"));
    assertNull(sc.getObject("n", "def"));

    // These calls forward to the underlying naming context, so bind, rename, list and destroy act
    // on the same tree the getters read.
    sc.createSubcontext("sub");
    sc.bind("sub/a", "1");
    sc.rename("sub/a", "sub/b");
    assertEquals("1", sc.lookup("sub/b"));
    assertEquals("b", ((NameClassPair) sc.list("sub").next()).getName());
    sc.unbind("sub/b");
    sc.destroySubcontext("sub");
    assertTrue(sc.getEnvironment().get(Context.PROVIDER_URL).toString().endsWith("s.xml"));

    // init loads a new location, replacing the whole tree: text takes the new value and port no
    // longer exists.
    sc.init(ContextFiles.write(folder, "other.xml", "<entry name=\"text\" value=\"other\"/>"));
    assertEquals("other", sc.getString("text"));
    assertEquals(0, sc.getInt("port"));
  }
}
