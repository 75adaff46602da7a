/*
 * Tests LoadableContext as a full naming context. Loading covers entries, nested contexts,
 * includes, defaults and duplicate policies. After loading, bind, rebind, unbind, rename,
 * subcontext creation and destruction, listing, name composition and the environment calls are
 * exercised. Read-only marks and the specific NamingException subclass expected for each bad name
 * or operation are checked as well. Every context comes from a document written by ContextFiles
 * into the test's temporary folder.
 */
package com.talnemex.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadableContextTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Context load(String body) throws Exception {
    return ContextFiles.load(folder, body);
  }

  private void assertRefused(String body) throws Exception {
    try {
      load(body);
      // fail's AssertionError is not a NamingException, so a body that loads escapes the catch and
      // fails the test.
      fail(body);
    } catch (NamingException e) {
      // refused
    }
  }

  @Test
  public void xmlLoadsEntriesNestedContextsIncludesAndDefaults() throws Exception {
    // The include location conf/db.xml matches this file's path under the folder that holds the
    // loaded context.xml.
    ContextFiles.write(folder, "conf/db.xml", "<entry name=\"user\" value=\"sa\"/>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // A missing include does not stop loading; it only prints a warning to standard output, which
    // is captured here and restored in finally.
    System.setOut(new PrintStream(out, true));
    Context ctx;
    try {
      ctx = load("<entry name=\"a\" value=\"1\"/><entry name=\"a\" value=\"2\"/>"
          + "<context name=\"db\"><include location=\"conf/db.xml\"/><include location=\"conf/none.xml\"/>"
          + "<entry name=\"url\" value=\"x\"/></context>"
          + "<link name=\"l\" ref=\"a\"/><default duplicate=\"discard\"/>");
    } finally {
      System.setOut(stdout);
    }
    // The default element comes last yet still governs the repeated a, so the first value "1" is
    // kept and "2" is discarded.
    assertEquals("1", ctx.lookup("a"));
    assertEquals("sa", ctx.lookup("db/user"));
    assertEquals("x", ctx.lookup("db/url"));
    assertTrue(out.toString().contains("Warning: System context not found for include="));
    try {
      // Link elements bind nothing, so the name l is not found.
      ctx.lookup("l");
      fail();
    } catch (NameNotFoundException e) {
      // links are ignored
    }
  }

  @Test
  public void duplicatePolicies() throws Exception {
    // Outcomes by policy: merge on an entry keeps the later value, discard keeps the earlier one,
    // and a repeated context with no policy merges its children. replace on a context drops the
    // old children, and replace also swaps an entry for a context of the same name.
    Context ctx = load("<entry name=\"a\" value=\"1\"/><entry name=\"a\" value=\"2\" duplicate=\"merge\"/>"
        + "<entry name=\"b\" value=\"1\"/><entry name=\"b\" value=\"2\" duplicate=\"discard\"/>"
        + "<context name=\"m\"><entry name=\"x\" value=\"1\"/></context>"
        + "<context name=\"m\"><entry name=\"y\" value=\"2\"/></context>"
        + "<context name=\"r\"><entry name=\"x\" value=\"1\"/></context>"
        + "<context name=\"r\" duplicate=\"replace\"><entry name=\"y\" value=\"2\"/></context>"
        + "<entry name=\"e\" value=\"1\"/><context name=\"e\" duplicate=\"replace\"/>");
    assertEquals("2", ctx.lookup("a"));
    assertEquals("1", ctx.lookup("b"));
    assertEquals("1", ctx.lookup("m/x"));
    assertEquals("2", ctx.lookup("m/y"));
    assertEquals("2", ctx.lookup("r/y"));
    assertTrue(ctx.lookup("e") instanceof Context);
    try {
      ctx.lookup("r/x");
      fail();
    } catch (NameNotFoundException e) {
      // replaced
    }
    // error refuses a duplicate outright, and a context meeting an entry of the same name is
    // refused in either order when no policy is given.
    assertRefused("<entry name=\"a\" value=\"1\"/><entry name=\"a\" value=\"2\" duplicate=\"error\"/>");
    assertRefused("<context name=\"a\"/><context name=\"a\" duplicate=\"error\"/>");
    assertRefused("<context name=\"a\"/><entry name=\"a\" value=\"1\"/>");
    assertRefused("<entry name=\"a\" value=\"1\"/><context name=\"a\"/>");
  }

  @Test
  public void invalidNamesAreRefused() throws Exception {
    // A name with a space and a context name containing a slash are both rejected at load time.
    assertRefused("<entry name=\"a b\" value=\"1\"/>");
    assertRefused("<context name=\"a/b\"/>");
  }

  @Test
  public void readOnlyContextsAndEntriesRefuseChanges() throws Exception {
    Context ctx = load("<context name=\"db\" read-only=\"true\"><entry name=\"url\" value=\"x\"/></context>"
        + "<context name=\"open\"/><entry name=\"fixed\" value=\"1\" read-only=\"true\"/>");
    Context db = (Context) ctx.lookup("db");
    // Each change is tried on the read-only db context both through the root with a "db/" prefix
    // and on the db object itself, so the mark must hold on either path.
    Context[] views = {ctx, db};
    String[] prefixes = {"db/", ""};
    for (int i = 0; i < views.length; i++) {
      Context view = views[i];
      String p = prefixes[i];
      try { view.bind(p + "y", "1"); fail(); } catch (OperationNotSupportedException e) { }
      try { view.rebind(p + "url", "2"); fail(); } catch (OperationNotSupportedException e) { }
      try { view.unbind(p + "url"); fail(); } catch (OperationNotSupportedException e) { }
      try { view.createSubcontext(p + "sub"); fail(); } catch (OperationNotSupportedException e) { }
    }
    // A read-only entry refuses rebind and rename, and the read-only db context cannot be
    // destroyed from its parent; the lookups after these calls show nothing changed.
    try { ctx.rebind("fixed", "2"); fail(); } catch (OperationNotSupportedException e) { }
    try { ctx.rename("fixed", "moved"); fail(); } catch (OperationNotSupportedException e) { }
    try { ctx.destroySubcontext("db"); fail(); } catch (OperationNotSupportedException e) { }
    assertEquals("x", ctx.lookup("db/url"));
    assertEquals("1", ctx.lookup("fixed"));

    // The open context has no read-only mark, so every change refused above succeeds here.
    Context open = (Context) ctx.lookup("open");
    open.bind("y", "1");
    open.createSubcontext("sub");
    assertEquals("1", ctx.lookup("open/y"));
    assertTrue(ctx.lookup("open/sub") instanceof Context);
    open.rebind("y", "2");
    assertEquals("2", ctx.lookup("open/y"));
    open.unbind("y");
    try { ctx.lookup("open/y"); fail(); } catch (NameNotFoundException e) { }
  }

  @Test
  public void contextOperations() throws Exception {
    Context ctx = load("<context name=\"a\"><context name=\"b\"><entry name=\"c\" value=\"v\"/></context></context>"
        + "<entry name=\"nothing\"><null/></entry>");
    assertEquals("v", ctx.lookup("a/b/c"));
    // lookupLink is expected to return the same plain value as lookup.
    assertEquals("v", ctx.lookupLink(new CompositeName("a/b/c")));

    ctx.bind("a/n", new Integer(1));
    ctx.bind("null", null);
    assertNull(ctx.lookup("null"));
    ctx.rebind("a/n", "two");
    assertEquals("two", ctx.lookup("a/n"));
    // rename can move a binding into a deeper subcontext: a/n becomes a/b/m.
    ctx.rename("a/n", "a/b/m");
    assertEquals("two", ctx.lookup("a/b/m"));
    ctx.unbind("a/b/m");
    // Unbinding a name that is already gone is expected to succeed silently.
    ctx.unbind("a/b/m");
    Context sub = ctx.createSubcontext("a/s");
    sub.bind("x", "y");
    assertEquals("y", ctx.lookup("a/s/x"));
    sub.unbind("x");
    // The subcontext is emptied first, since destroying a context that still holds bindings raises
    // ContextNotEmptyException.
    ctx.destroySubcontext("a/s");

    Map names = new HashMap();
    for (NamingEnumeration en = ctx.list(""); en.hasMore();) {
      NameClassPair pair = (NameClassPair) en.next();
      names.put(pair.getName(), pair.getClassName());
    }
    // The root ends with exactly three names: a, nothing, and the null binding made earlier; a/s
    // was destroyed and a/n was moved and removed.
    assertEquals(3, names.size());
    assertEquals(LoadableContext.class.getName(), names.get("a"));
    assertTrue(names.containsKey("nothing"));
    // A null binding is listed with a null class name.
    assertNull(names.get("nothing"));
    Binding binding = (Binding) ctx.listBindings("a/b").next();
    assertEquals("c", binding.getName());
    assertEquals("v", binding.getObject());

    // composeName prefixes the name with the context path: "b/c" under "a" gives "a/b/c".
    assertEquals("a/b/c", ctx.composeName("b/c", "a"));
    assertEquals(new CompositeName("a/b"), ctx.getNameParser("").parse("a/b"));
    // addToEnvironment returns the previous value, null for a new key, and removeFromEnvironment
    // returns the value it removes.
    assertNull(ctx.addToEnvironment("k", "v"));
    assertEquals("v", ctx.getEnvironment().get("k"));
    assertEquals("v", ctx.removeFromEnvironment("k"));
    assertNull(ctx.getEnvironment().get("k"));
    ctx.close();
  }

  @Test
  public void namingErrors() throws Exception {
    Context ctx = load("<context name=\"a\"><entry name=\"c\" value=\"v\"/></context><entry name=\"e\" value=\"1\"/>");
    try { ctx.lookup("a/x"); fail(); } catch (NameNotFoundException e) {
      // Resolution stops after a, so only "x" is left as the remaining name.
      assertEquals("x", e.getRemainingName().toString());
    }
    try { ctx.lookup("x/c"); fail(); } catch (NameNotFoundException e) { }
    // Going through e, which holds a string rather than a context, gives NotContextException
    // instead of NameNotFoundException.
    try { ctx.lookup("e/c"); fail(); } catch (NotContextException e) { }
    try { ctx.destroySubcontext("e"); fail(); } catch (NotContextException e) { }
    // a still holds c, so destroying, unbinding or rebinding it is refused as not empty.
    try { ctx.destroySubcontext("a"); fail(); } catch (ContextNotEmptyException e) { }
    try { ctx.unbind("a"); fail(); } catch (ContextNotEmptyException e) { }
    try { ctx.rebind("a", "1"); fail(); } catch (ContextNotEmptyException e) { }
    try { ctx.bind("e", "2"); fail(); } catch (NameAlreadyBoundException e) { }
    try { ctx.createSubcontext("a"); fail(); } catch (NameAlreadyBoundException e) { }
    try { ctx.rename("x", "y"); fail(); } catch (NameNotFoundException e) { }
    // A trailing slash leaves an empty last component, and lookup on the empty name is likewise
    // invalid.
    try { ctx.bind("a/", "1"); fail(); } catch (InvalidNameException e) { }
    try { ctx.lookup(""); fail(); } catch (InvalidNameException e) { }
    // None of the refused calls may leave a change behind.
    assertEquals("v", ctx.lookup("a/c"));
    assertEquals("1", ctx.lookup("e"));
  }
}
