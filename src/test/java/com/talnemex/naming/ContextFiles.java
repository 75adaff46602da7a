package com.talnemex.naming;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.junit.rules.TemporaryFolder;

/**
 * Writes context files for tests into a temporary folder and loads them as the program does.
 */
public class ContextFiles {

  /** Writes body inside an initial-context root tag and returns the file's URL. */
  public static String write(TemporaryFolder folder, String name, String body) throws IOException {
    File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("<initial-context>" + body + "</initial-context>").getBytes("UTF-8"));
    return file.toURI().toString();
  }

  public static Context load(TemporaryFolder folder, String body) throws IOException, NamingException {
    Hashtable env = new Hashtable();
    env.put(Context.PROVIDER_URL, write(folder, "context.xml", body));
    return new LoadableContextFactory().getInitialContext(env);
  }
}
