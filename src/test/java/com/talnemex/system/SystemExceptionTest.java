/*
 * Checks that SystemException and SystemRuntimeException print a chained exception's trace after
 * their own, through each of the three printStackTrace overloads. It also checks that chaining is
 * held apart from the standard cause, and that the no-argument constructor gives an empty message.
 */
package com.talnemex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class SystemExceptionTest {

  /**
   * Every overload must show the chained section and the inner exception's trace exactly when one
   * is chained, and show neither otherwise.
   */
  private static void assertChainedOnEveryOverload(Exception e, boolean chained) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    e.printStackTrace(new PrintStream(stream, true));
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer, true));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // The no-argument printStackTrace writes to System.err, so it is redirected to a buffer and
    // restored in finally.
    System.setErr(new PrintStream(err, true));
    try {
      e.printStackTrace();
    } finally {
      System.setErr(stderr);
    }
    String[] traces = {stream.toString(), writer.toString(), err.toString()};
    for (int i = 0; i < traces.length; i++) {
      assertEquals(traces[i], chained, traces[i].contains("Chained Exception:"));
      assertEquals(traces[i], chained, traces[i].contains("IllegalStateException: inner"));
    }
  }

  @Test
  public void chainedExceptionsPrintTheChainedTrace() {
    Exception inner = new IllegalStateException("inner");
    // SystemException is instantiated through an anonymous subclass.
    SystemException checked = new SystemException("outer", inner) {};
    assertChainedOnEveryOverload(checked, true);
    assertChainedOnEveryOverload(new SystemRuntimeException(inner), true);
    assertChainedOnEveryOverload(new SystemException("alone") {}, false);
    assertChainedOnEveryOverload(new SystemRuntimeException("alone"), false);
    assertEquals("", new SystemException() {}.getMessage());
    assertFalse(checked.getChainedException() == null);
    // The inner exception is kept only as the chained exception; getCause stays null.
    assertTrue(checked.getCause() == null);
  }
}
