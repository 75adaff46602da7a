/*
 * Loads small context documents through ContextFiles and checks how each entry element becomes a
 * bound object. The tests cover typed value conversion, references, constructors, bean properties,
 * arrays, static and instance calls, init steps, token expansion and lazy entries. The last test
 * checks that malformed definitions make loading fail with a NamingException. System properties
 * are snapshotted per test instance and restored afterwards, because the token test sets global
 * naming properties.
 */
package com.talnemex.naming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadableContextEntryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit builds a new instance for each test, so this copy holds the properties as they were just
   * before that test ran.
   */
  private final Properties saved = (Properties) System.getProperties().clone();

  @After
  public void restoreSystemProperties() {
    // A clone is installed so that a later change to the live properties cannot alter the saved
    // copy.
    System.setProperties((Properties) saved.clone());
  }

  private Context load(String body) throws Exception {
    return ContextFiles.load(folder, body);
  }

  @Test
  public void valuesAreConvertedByType() throws Exception {
    // Short names such as Integer and Date are accepted alongside fully qualified ones, and the
    // Date entry is parsed with its format attribute.
    Context ctx = load("<entry name=\"s\" value=\"text\"/>"
        + "<entry name=\"i\" type=\"int\" value=\"1\"/><entry name=\"I\" type=\"Integer\" value=\"2\"/>"
        + "<entry name=\"l\" type=\"long\" value=\"3\"/><entry name=\"sh\" type=\"short\" value=\"4\"/>"
        + "<entry name=\"b\" type=\"byte\" value=\"5\"/><entry name=\"c\" type=\"char\" value=\"xy\"/>"
        + "<entry name=\"f\" type=\"float\" value=\"1.5\"/><entry name=\"d\" type=\"java.lang.Double\" value=\"2.5\"/>"
        + "<entry name=\"z\" type=\"boolean\" value=\"TRUE\"/>"
        + "<entry name=\"date\" type=\"Date\" format=\"yyyy-MM-dd\" value=\"2024-01-05\"/>"
        + "<entry name=\"dec\" type=\"java.math.BigDecimal\" value=\"1.25\"/>");
    assertEquals("text", ctx.lookup("s"));
    assertEquals(new Integer(1), ctx.lookup("i"));
    assertEquals(new Integer(2), ctx.lookup("I"));
    assertEquals(new Long(3), ctx.lookup("l"));
    assertEquals(new Short((short) 4), ctx.lookup("sh"));
    assertEquals(new Byte((byte) 5), ctx.lookup("b"));
    // Only the first character of a char value is kept, so "xy" yields 'x'.
    assertEquals(new Character('x'), ctx.lookup("c"));
    assertEquals(new Float(1.5f), ctx.lookup("f"));
    assertEquals(new Double(2.5), ctx.lookup("d"));
    // The upper-case "TRUE" is expected to convert to true.
    assertEquals(Boolean.TRUE, ctx.lookup("z"));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-05"), ctx.lookup("date"));
    assertEquals(new BigDecimal("1.25"), ctx.lookup("dec"));
  }

  @Test
  public void objectsAreBuiltByRefConstructorBeanArrayCallAndInit() throws Exception {
    Context ctx = load("<entry name=\"s\" value=\"abc\"/>"
        + "<entry name=\"ref\" ref=\"s\"/>"
        + "<entry name=\"list\" type=\"java.util.ArrayList\"/>"
        + "<entry name=\"epoch\" type=\"Date\"><new><parameter type=\"long\" value=\"1000\"/></new></entry>"
        + "<entry name=\"bean\" type=\"Date\"><bean><property name=\"time\" type=\"long\" value=\"2000\"/></bean></entry>"
        + "<entry name=\"ints\" type=\"int[]\"><array size=\"3\"><element index=\"2\" value=\"7\"/>"
        + "<element index=\"0\" value=\"5\"/></array></entry>"
        + "<entry name=\"strings\" type=\"String[]\"><array><element index=\"1\" value=\"b\"/><element value=\"c\"/></array></entry>"
        + "<entry name=\"static\" type=\"Integer\"><call class=\"Integer\" method=\"valueOf\"><parameter value=\"42\"/></call></entry>"
        + "<entry name=\"onRef\" type=\"int\"><call ref=\"s\" method=\"length\"/></entry>"
        + "<entry name=\"onTarget\"><call method=\"toUpperCase\"><target type=\"String\" value=\"xyz\"/></call></entry>"
        + "<entry name=\"onTypelessTarget\"><call method=\"toString\"><target><new class=\"java.lang.StringBuilder\"><parameter value=\"ab\"/></new></target></call></entry>"
        + "<entry name=\"onNew\" type=\"boolean\"><call class=\"java.util.ArrayList\" method=\"isEmpty\"/></entry>"
        + "<entry name=\"nothing\"><null/></entry>"
        + "<entry name=\"map\" type=\"java.util.HashMap\"><init><put key=\"k\" value=\"v\"/></init></entry>"
        + "<entry name=\"added\" type=\"java.util.ArrayList\"><init><add value=\"a\"/><add type=\"int\" value=\"1\"/></init></entry>"
        + "<entry name=\"buffer\" type=\"java.lang.StringBuffer\"><init><call method=\"append\"><parameter value=\"x\"/></call></init></entry>");
    // A ref entry must yield the very instance bound under the referenced name, not an equal copy.
    assertSame(ctx.lookup("s"), ctx.lookup("ref"));
    assertEquals(new ArrayList(), ctx.lookup("list"));
    assertEquals(new Date(1000), ctx.lookup("epoch"));
    assertEquals(new Date(2000), ctx.lookup("bean"));
    // The array has an explicit size of 3; elements land at their given index in any order, and
    // the unset slot keeps the int default 0, giving {5, 0, 7}.
    assertArrayEquals(new int[] {5, 0, 7}, (int[]) ctx.lookup("ints"));
    // With no size, an element without an index goes after the previous one: index 1 holds "b",
    // the next element fills index 2 with "c", and index 0 stays null.
    assertArrayEquals(new String[] {null, "b", "c"}, (String[]) ctx.lookup("strings"));
    assertEquals(new Integer(42), ctx.lookup("static"));
    // The call runs on the object bound as s, so "abc".length() gives 3.
    assertEquals(new Integer(3), ctx.lookup("onRef"));
    assertEquals("XYZ", ctx.lookup("onTarget"));
    // The target has no type, so its value comes from the nested new element, a StringBuilder
    // built from "ab".
    assertEquals("ab", ctx.lookup("onTypelessTarget"));
    // isEmpty is an instance method, so the expected true means the call ran on a freshly made,
    // empty list.
    assertEquals(Boolean.TRUE, ctx.lookup("onNew"));
    assertNull(ctx.lookup("nothing"));
    // Init steps act on the object the entry builds: put fills the map, add appends to the list
    // with its own type, and call invokes a method on it.
    assertEquals(Collections.singletonMap("k", "v"), ctx.lookup("map"));
    assertEquals(java.util.Arrays.asList(new Object[] {"a", new Integer(1)}), ctx.lookup("added"));
    assertEquals("x", ctx.lookup("buffer").toString());
  }

  @Test
  public void tokensExpandAndLazyEntriesResolveOnFirstLookup() throws Exception {
    // These settings go into global system properties and are undone by restoreSystemProperties.
    System.setProperty("entry.test.property", "prop");
    // The #{...} token reads from the default initial context, which these two properties point at
    // a separate file binding global.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LoadableContextFactory.class.getName());
    System.setProperty(Context.PROVIDER_URL, ContextFiles.write(folder, "initial.xml", "<entry name=\"global\" value=\"g\"/>"));
    Hashtable env = new Hashtable();
    env.put("extra.key", "extra");
    // Token forms exercised: ${} reads a system property, %{} an entry loaded earlier in the same
    // context, #{} the default initial context, and @{} this context's environment, including the
    // provider url itself.
    env.put(Context.PROVIDER_URL, ContextFiles.write(folder, "tokens.xml", "<entry name=\"app\" value=\"a\"/>"
        + "<entry name=\"sys\" value=\"[${entry.test.property}]\"/>"
        + "<entry name=\"ctx\" value=\"%{app}-x\"/>"
        + "<entry name=\"init\" value=\"#{global}\"/>"
        + "<entry name=\"env\" value=\"@{extra.key}/@{java.naming.provider.url}\"/>"
        + "<entry name=\"unknown\" value=\"@{no.such.key}${no.such.property}\"/>"
        + "<entry name=\"early\" value=\"%{late}\"/><entry name=\"lazy\" lazy=\"true\" value=\"%{late}\"/>"
        + "<entry name=\"late\" value=\"L\"/>"));
    Context ctx = new LoadableContextFactory().getInitialContext(env);
    assertEquals("[prop]", ctx.lookup("sys"));
    assertEquals("a-x", ctx.lookup("ctx"));
    assertEquals("g", ctx.lookup("init"));
    assertEquals("extra/" + env.get(Context.PROVIDER_URL), ctx.lookup("env"));
    // Tokens whose key resolves to nothing are left in the value verbatim.
    assertEquals("@{no.such.key}${no.such.property}", ctx.lookup("unknown"));
    // early is expanded at load time before late is bound, so its token stays literal; the lazy
    // entry is expanded on first lookup, when late already holds "L".
    assertEquals("%{late}", ctx.lookup("early"));
    assertEquals("L", ctx.lookup("lazy"));
  }

  @Test
  public void nullBindingsLookUpAsNull() throws Exception {
    Context ctx = load("<entry name=\"n\"><null/></entry><entry name=\"lazy\" lazy=\"true\"><null/></entry>");
    // bind and rebind both accept null, and a null binding must look up as null rather than as a
    // missing name.
    ctx.bind("bound", null);
    ctx.rebind("rebound", null);
    assertNull(ctx.lookup("n"));
    assertNull(ctx.lookup("lazy"));
    assertNull(ctx.lookup("bound"));
    assertNull(ctx.lookup("rebound"));
  }

  @Test
  public void badDefinitionsAreRefused() throws Exception {
    // Each body must be refused: an unparsable date, a value for a type with no conversion, an
    // unknown class, a ref whose object does not match the declared type, value and ref together,
    // value beside a null child, an array on a non-array type, an index past the size, a size of
    // zero, a call result of the wrong type, an unknown method, a call with no class, ref or
    // target, and put on a list.
    String[] bodies = {
      "<entry name=\"d\" type=\"Date\" format=\"yyyy-MM-dd\" value=\"not a date\"/>",
      "<entry name=\"o\" type=\"java.lang.Object\" value=\"x\"/>",
      "<entry name=\"c\" type=\"no.such.Type\" value=\"x\"/>",
      "<entry name=\"s\" value=\"a\"/><entry name=\"r\" type=\"Integer\" ref=\"s\"/>",
      "<entry name=\"v\" value=\"a\" ref=\"b\"/>",
      "<entry name=\"v\" value=\"a\"><null/></entry>",
      "<entry name=\"a\" type=\"String\"><array/></entry>",
      "<entry name=\"a\" type=\"int[]\"><array size=\"1\"><element index=\"1\" value=\"1\"/></array></entry>",
      "<entry name=\"a\" type=\"int[]\"><array size=\"0\"/></entry>",
      "<entry name=\"m\" type=\"String\"><call class=\"Integer\" method=\"valueOf\"><parameter value=\"1\"/></call></entry>",
      "<entry name=\"m\"><call class=\"String\" method=\"noSuchMethod\"/></entry>",
      "<entry name=\"m\"><call method=\"toString\"/></entry>",
      "<entry name=\"p\" type=\"java.util.ArrayList\"><init><put key=\"k\" value=\"v\"/></init></entry>",
    };
    for (int i = 0; i < bodies.length; i++) {
      try {
        load(bodies[i]);
        // fail throws an AssertionError, which the NamingException catch below does not swallow,
        // so a body that loads ends the test.
        fail(bodies[i]);
      } catch (NamingException e) {
        // refused
      }
    }
  }
}
