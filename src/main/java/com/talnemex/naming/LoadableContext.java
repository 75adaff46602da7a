/*
 * Builds an in-memory JNDI naming tree from XML files and serves the standard Context operations
 * over it. A comma-separated list of locations, given directly or as the PROVIDER_URL environment
 * property, is resolved to URLs and parsed with a DOM parser. For each root element, the
 * attributes of its "default" children are gathered first, then its include, entry and context
 * children are walked in document order: include parses another file into the current context,
 * entry stores a LoadableContextEntry, and context creates or reuses a nested LoadableContext that
 * is parsed recursively. Name-based operations walk that tree one component at a time through
 * resolveContext, and every write passes checkWritable against the read-only flags taken from the
 * XML.
 */
package com.talnemex.naming;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each instance is one node of the naming tree, and its subcontexts are further instances stored
 * in its bindings map.
 */
public class LoadableContext extends LoadableContextUtils implements Context {

  static Logger logger = Logger.getLogger(LoadableContext.class.getName());

  /**
   * Holds a clone of the environment given to the constructor, or a table built by
   * addToEnvironment; it stays null when neither happened.
   */
  private Hashtable environment;
  /**
   * Keys are single name components with no '/', and values are either a nested LoadableContext or
   * a LoadableContextEntry. Any other value makes lookup and listing throw.
   */
  private Map bindings;
  /**
   * Set by parseContext from the element's "read-only" attribute each time this context is parsed,
   * so the element parsed last wins. Only checkWritable reads it, so XML loading itself ignores
   * it.
   */
  private boolean readOnly;
  /**
   * Created on first load and handed to every context made by createContext or copyContext, so the
   * whole tree shares one factory.
   */
  private DocumentBuilderFactory documentBuilderFactory;

  /**
   * Treats strings as CompositeName, so "jdbc/ds" yields the components "jdbc" and "ds"; all
   * instances share this one parser.
   */
  private static final NameParser nameParser = new NameParser() {
    public Name parse(String str) throws NamingException {
      return new CompositeName(str);
    }
  };

  public LoadableContext() {
    bindings = new HashMap(100);
    documentBuilderFactory = null;
  }

  public LoadableContext(String locations) throws NamingException {
    this();
    loadLocations(locations);
  }

  /**
   * Without a PROVIDER_URL property, loadLocations receives null and the context stays empty.
   */
  public LoadableContext(Hashtable environment) throws NamingException {
    //load initial context
    this();
    if (environment != null) {
      this.environment = (Hashtable) environment.clone();
      String locations = (String) environment.get(Context.PROVIDER_URL);
      loadLocations(locations);
    }
  }

  /**
   * Example: " a.xml, b.xml" gives the tokens " a.xml" and " b.xml", which are cut to "a.xml" and
   * "b.xml" and loaded in that order. The later file's duplicates are then settled by the
   * "duplicate" rules in loadEntry and loadContext.
   */
  private void loadLocations(String locations) throws NamingException {
    if (locations != null) {
      logger.debug(" locations : " + locations);
      StringTokenizer st = new StringTokenizer(locations, ",");
      while (st.hasMoreTokens()) {
        String location = st.nextToken();
        logger.debug(" location : " + location);
        while (location.startsWith(" ")) {
          location = location.substring(1);
        }
        location = location.trim();
        load(location);
      }
    }
  }

  public void load(String location) throws NamingException {
    if (location == null) {
      return;
    }
    // With no base system id, a string that is not a URL becomes a class-path resource, so
    // "conf/jndi.xml" and "/conf/jndi.xml" both resolve through getResource("conf/jndi.xml").
    String resolvedLocation = resolveLocation(location, null);
    logger.debug("resolvedLocation : " + resolvedLocation);

    InputSource source = new InputSource(resolvedLocation);
    load(source);
  }

  public void load(InputSource source) throws NamingException {
    // The factory is built only on the first load; if the parser rejects either feature, that
    // failure is swallowed.
    if (documentBuilderFactory == null) {
      documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // external entities are not resolved in context files
      try {
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
        // a parser without these features keeps its defaults
      }
    }

    try {
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(source);
      // The source goes along so that include locations can be resolved relative to this
      // document's system id.
      loadElement(document.getDocumentElement(), source);
    } catch (IOException e) {
      throw newNamingException(e);
    } catch (SAXException e) {
      throw newNamingException(e);
    } catch (ParserConfigurationException e) {
      throw newNamingException(e);
    }
  }

  /**
   * Works in two passes. It first collects the attributes of every "default" child into a map,
   * then parseContext walks the same children with that map. The map is new for each loaded
   * document, so an included file does not see the defaults of the file that includes it.
   */
  private void loadElement(Element element, InputSource source) throws NamingException {
    Map defaults = new HashMap(10);

    NodeList nl = element.getChildNodes();
    for (int j = 0; j < nl.getLength(); j++) {
      Node node = nl.item(j);
      String tag = node.getNodeName();
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      logger.debug("loadInitialContext() node.name() : " + node.getNodeName());
      logger.debug("loadInitialContext() node.getNodeValue() : " + node.getNodeValue());
      if ("default".equals(tag)) { //default
        loadDefaults((Element) node, element, source, defaults);
      }
    }

    parseContext(element, source, defaults, this);
  }

  /**
   * Each attribute is stored under its own name, so a later default element with the same
   * attribute name overwrites the earlier value.
   */
  private void loadDefaults(Element element, Element initContextElem, InputSource source, Map defaults) throws NamingException {
    NamedNodeMap nodeList = element.getAttributes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      logger.debug("defaults key=" + node.getNodeName() + " value=" + node.getNodeValue());
      defaults.put(node.getNodeName(), node.getNodeValue());
    }
  }

  /**
   * Runs on the context that receives the children; initCtx is the context whose loadElement
   * started this document and is handed unchanged to every entry. Tags other than the four below,
   * including "default", are skipped here.
   */
  private void parseContext(Element element, InputSource source, Map defaults, Context initCtx) throws NamingException {
    readOnly = getBooleanAttribute(element, "read-only", defaults, false);

    NodeList nl = element.getChildNodes();
    for (int j = 0; j < nl.getLength(); j++) {
      Node node = nl.item(j);
      String tag = node.getNodeName();
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      // loadInclude runs on this context, so an include nested inside a context element fills that
      // subcontext rather than the root.
      if ("include".equals(tag)) {
        loadInclude((Element) node, element, source, defaults);
      } else if ("entry".equals(tag)) {
        loadEntry((Element) node, element, source, defaults, initCtx);
      } else if ("context".equals(tag)) {
        loadContext((Element) node, element, source, defaults, initCtx);
      } else if ("link".equals(tag)) {
        loadLink((Element) node, element, source, defaults, initCtx);
      }
    }
  }

  /**
   * Any NamingException raised while resolving or loading the include is printed to standard
   * output and parsing continues. That covers a missing file and also duplicate-name errors from
   * the included file's own entries; bindings made before the failure stay in place.
   * ConfigurationException messages are printed without the exception's explanation.
   */
  private void loadInclude(Element element, Element initContextElem, InputSource source, Map defaults) throws NamingException {
    String path = getAttribute(element, "location");
    try {
      path = resolveLocation(path, source.getSystemId());
      load(path);
    } catch (NamingException e) {
      String message = "Warning: System context not found for include=" + path;
      if (!(e instanceof ConfigurationException)) {
        message += " with exception " + e.getExplanation();
      }
      System.out.println(message);
    }
  }

  /**
   * Duplicate handling: "error" throws, "discard" keeps the existing binding, "merge" (the
   * fallback) lets an entry replace an entry but not a context, and any other value replaces.
   * Example: an existing entry "ds" plus a new entry "ds" under merge gives the new entry; an
   * existing context "ds" throws.
   */
  private void loadEntry(Element element, Element initContextElem, InputSource source, Map defaults, Context initCtx)
          throws NamingException {
    String name = getAttribute(element, "name");
    logger.debug("loadEntry() name :  " + name);

    // Names must be a single component, since the bindings map is keyed by components and
    // resolveContext splits on '/'.
    if (!isValidName(name)) {
      throw newNamingException("Invalid entry name: \"" + name + "\"");
    }

    String duplicate = getAttribute(element, "duplicate", defaults, "merge");

    // Check for duplicates
    Object binding = bindings.get(name);
    if (binding != null) {
      if ("error".equals(duplicate)) {
        throw newNamingException("Duplicate name defined: " + name);
      } else if ("discard".equals(duplicate)) {
        return;
      } else if ("merge".equals(duplicate)) {
        if (binding instanceof LoadableContext) {
          throw newNamingException(
                  "Replacing a context with an entry using merge option is not allowed; name=" + name);
        }
      } else {
        // replace, ok to continue
      }
    }

    bindings.put(name, new LoadableContextEntry(element, defaults, initCtx));
  }

  /**
   * The same duplicate rules, except that "merge" needs the existing binding to be a context and
   * parses the new children into it, so two files that both declare a context named "jdbc"
   * combine. "discard" skips the whole element, children included.
   */
  private void loadContext(Element element, Element initContextElem, InputSource source, Map defaults, Context initCtx)
          throws NamingException {
    String name = getAttribute(element, "name");

    if (!isValidName(name)) {
      throw newNamingException("Invalid context name: \"" + name + "\"");
    }

    String duplicate = getAttribute(element, "duplicate", defaults, "merge");

    // Check for duplicates
    Object binding = bindings.get(name);
    if (binding != null) {
      if ("error".equals(duplicate)) {
        throw newNamingException("Duplicate name defined: " + name);
      } else if ("discard".equals(duplicate)) {
        return;
      } else if ("merge".equals(duplicate)) {
        if (!(binding instanceof LoadableContext)) {
          throw newNamingException(
                  "Replacing an entry with a context using merge option is not allowed; name=" + name);
        }
      } else {
        // replace, ok to continue
      }
    }


    LoadableContext context;
    // A fresh context is made for "replace", for a new name, or when an entry is being replaced
    // under a value other than error, discard or merge. A fresh context drops whatever the old
    // binding held.
    if ("replace".equals(duplicate)
            || binding == null
            || !(binding instanceof LoadableContext)) {
      context = createContext(environment);
      bindings.put(name, context);
    } else {
      context = (LoadableContext) binding;
    }

    // The nested context sets its own readOnly from this element and gets the same defaults map
    // and initCtx.
    context.parseContext(element, source, defaults, initCtx);
  }

  private void loadLink(Element element, Element initContextElem, InputSource source, Map defaults, Context initCtx)
          throws NamingException {
    // link elements are ignored
  }

  /**
   * Tried in order: an absolute URL string is returned in external form; a relative location with
   * a base id is appended to the base's directory; anything else becomes a class-path resource.
   * Example: systemId "file:/etc/app/jndi.xml" and location "db.xml" give "file:/etc/app/db.xml".
   * Building that URL does not check that the file exists, so a missing file only fails later,
   * during parsing.
   */
  private String resolveLocation(String location, String systemId) throws NamingException {
    try {
      URL url = new URL(location);
      return url.toExternalForm();
    } catch (MalformedURLException e) {
      if (!location.startsWith("/") && systemId != null) {
        // resolve relative to the including document
        try {
          // If systemId holds no '/', lastIndexOf returns -1, the prefix is empty, and the same
          // malformed location fails again with ConfigurationException.
          URL url = new URL(systemId.substring(0, systemId.lastIndexOf('/') + 1) + location);
          return url.toExternalForm();
        } catch (Exception e1) {
          throw new ConfigurationException("Unable to load context from location: " + location);
        }
      }
    }

    // ClassLoader resource names take no leading slash, so "/a/b.xml" is looked up as "a/b.xml".
    while (location.startsWith("/")) {
      location = location.substring(1);
    }

    //use the class loader to resolve the rest as an absolute resource
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    URL url = classLoader.getResource(location);
    if (url != null) {
      return url.toExternalForm();
    }
    throw new ConfigurationException("Unable to load context from location: " + location);
  }

  private static boolean isValidName(String name) {
    return name.indexOf('/') == -1 && name.indexOf(' ') == -1;
  }

  /* ****************************************
   *       JNDI Bean Methods                *
   **************************************** */

  public Object addToEnvironment(String key, Object value) throws NamingException {
    // The table is created on first use; the return value is the previous value for the key, or
    // null.
    if (environment == null) {
      environment = new Hashtable();
    }
    return environment.put(key, value);
  }

  /**
   * Resolves the parent from every component except the last, then binds the last component in it.
   * Example: "jdbc/ds" walks to "jdbc" and binds "ds" there.
   */
  public void bind(Name name, Object value) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);
    String bindingName = name.get(name.size() - 1);
    if (bindingName.equals("")) {
      throw new InvalidNameException(name.toString());
    }

    // This check runs before checkWritable, so an existing name in a read-only context reports
    // NameAlreadyBoundException.
    if (ctx.bindings.containsKey(bindingName)) {
      throw new NameAlreadyBoundException(name.toString());
    }

    // With a null binding, only the parent context's read-only flag is checked.
    checkWritable(name, ctx, null);
    ctx.bindings.put(bindingName, new LoadableContextEntry(value));
  }

  public void bind(String name, Object value) throws NamingException {
    bind(nameParser.parse(name), value);
  }

  /**
   * Drops only this object's references. Contexts returned by lookup that share the same bindings
   * map keep it.
   */
  public void close() throws NamingException {
    environment = null;
    bindings = null;
  }

  public String composeName(String name, String prefix) throws NamingException {
    return composeName(nameParser.parse(name), nameParser.parse(prefix)).toString();
  }

  /**
   * The prefix is cloned so the caller's Name is left unchanged; for example, name "ds" with
   * prefix "jdbc" gives "jdbc/ds".
   */
  public Name composeName(Name name, Name prefix) throws NamingException {
    Name result = (Name) prefix.clone();
    result.addAll(name);
    return result;
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(nameParser.parse(name));
  }

  /**
   * The new subcontext gets a clone of the environment of the object the call was made on, not
   * that of the parent it is placed in.
   */
  public Context createSubcontext(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);
    String bindingName = name.get(name.size() - 1);
    if (bindingName.equals("")) {
      throw new InvalidNameException(name.toString());
    }

    if (ctx.bindings.containsKey(bindingName)) {
      throw new NameAlreadyBoundException("Cannot create subcontext; name already bound: " + name.toString());
    }

    checkWritable(name, ctx, null);
    LoadableContext subctx = createContext(environment);
    ctx.bindings.put(bindingName, subctx);

    return subctx;
  }

  /**
   * An unknown name returns quietly. checkWritable runs before the type test, so a read-only entry
   * raises OperationNotSupportedException rather than NotContextException.
   */
  public void destroySubcontext(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);
    String bindingName = name.get(name.size() - 1);
    Object binding = ctx.bindings.get(bindingName);
    if (binding == null) {
      return;
    }

    checkWritable(name, ctx, binding);
    if (binding instanceof LoadableContext) {
      LoadableContext subctx = (LoadableContext) binding;
      if (subctx.bindings.size() > 0) {
        throw new ContextNotEmptyException(name.toString());
      }
      ctx.bindings.remove(bindingName);
    } else {
      throw new NotContextException(name.toString());
    }
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(nameParser.parse(name));
  }

  /**
   * A copy is returned, so changes to the returned table do not reach this context.
   */
  public Hashtable getEnvironment() throws NamingException {
    return environment == null ? new Hashtable() : (Hashtable) environment.clone();
  }

  public String getNameInNamespace() throws NamingException {
    return "";
  }

  public NameParser getNameParser(String name) throws NamingException {
    return nameParser;
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return nameParser;
  }

  /**
   * Offset 0 means every component must name a context, and an empty name lists this context. The
   * enumeration iterates the live HashMap entry set in no fixed order.
   */
  public NamingEnumeration list(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 0);
    return new Names(ctx.bindings.entrySet().iterator());
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(nameParser.parse(name));
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 0);
    return new Bindings(ctx.bindings.entrySet().iterator());
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(nameParser.parse(name));
  }

  /**
   * An empty name makes resolveContext throw InvalidNameException. For a missing "jdbc/ds", the
   * exception's resolved name is "jdbc" and its remaining name is "ds".
   */
  public Object lookup(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);

    int lastIndex = name.size() - 1;
    Object binding = ctx.bindings.get(name.get(lastIndex));
    if (binding == null) {
      NamingException e = new NameNotFoundException(name + " not found");
      e.setResolvedName(name.getPrefix(lastIndex));
      e.setRemainingName(name.getSuffix(lastIndex));
      throw e;
    } else if (binding instanceof LoadableContext) {
      // a new context object sharing the bindings of the stored one
      return copyContext((LoadableContext) binding);
    } else if (binding instanceof LoadableContextEntry) {
      return ((LoadableContextEntry) binding).getObject();
    } else {
      throw newNamingException("Unknown bindings in context: " + binding);
    }
  }

  public Object lookup(String name) throws NamingException {
    return lookup(nameParser.parse(name));
  }

  /**
   * Returns the same result as lookup.
   */
  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException {
    return  lookup(name);
  }

  /**
   * Overwrites an existing entry or an empty context with a new entry, while a context that still
   * has bindings is refused. checkWritable covers both the parent and the existing binding.
   */
  public void rebind(Name name, Object obj) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);
    int lastIndex = name.size() - 1;
    String bindingName = name.get(lastIndex);
    if (bindingName.equals("")) {
      throw new InvalidNameException(name.toString());
    }

    Object binding = ctx.bindings.get(bindingName);
    if (binding instanceof LoadableContext) {
      if (((LoadableContext) binding).bindings.size() > 0) {
        throw new ContextNotEmptyException(name + " not empty; cannot rebind it");
      }
    }

    checkWritable(name, ctx, binding);
    ctx.bindings.put(bindingName, new LoadableContextEntry(obj));
  }

  public void rebind(String name, Object value) throws NamingException {
    rebind(nameParser.parse(name), value);
  }

  public Object removeFromEnvironment(String key) throws NamingException {
    return environment != null ? environment.remove(key) : null;
  }

  /**
   * The old binding must exist, and both names pass checkWritable before anything moves. The
   * binding object itself is moved, so renaming a context carries its whole subtree, and an
   * existing entry or empty context at the new name is overwritten.
   */
  public void rename(Name oldName, Name newName) throws NamingException {
    if (oldName.equals(newName)) {
      return;
    }

    LoadableContext oldCtx = resolveContext(oldName, 1);
    String oldBindingName = oldName.get(oldName.size() - 1);
    Object oldBinding = oldCtx.bindings.get(oldBindingName);
    if (oldBinding == null) {
      throw new NameNotFoundException(oldName + " not found; cannot be renamed");
    }
    checkWritable(oldName, oldCtx, oldBinding);

    LoadableContext newCtx = resolveContext(newName, 1);
    String newBindingName = newName.get(newName.size() - 1);
    if (newBindingName.equals("")) {
      throw new InvalidNameException(newName.toString());
    }

    Object newBinding = newCtx.bindings.get(newBindingName);
    if (newBinding instanceof LoadableContext) {
      if (((LoadableContext) newBinding).bindings.size() > 0) {
        throw new ContextNotEmptyException(newName + " not empty; cannot be target of rename");
      }
    }
    checkWritable(newName, newCtx, newBinding);

    oldCtx.bindings.remove(oldBindingName);
    newCtx.bindings.put(newBindingName, oldBinding);
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(nameParser.parse(oldName), nameParser.parse(newName));
  }

  /**
   * An unknown name leaves the binding null, so only the parent's read-only flag is checked and
   * the removal changes nothing. The writability check runs before the emptiness check.
   */
  public void unbind(Name name) throws NamingException {
    LoadableContext ctx = resolveContext(name, 1);
    int lastIndex = name.size() - 1;
    String bindingName = name.get(lastIndex);

    Object binding = ctx.bindings.get(bindingName);

    checkWritable(name, ctx, binding);

    if (binding instanceof LoadableContext) {
      if (((LoadableContext) binding).bindings.size() > 0) {
        throw new ContextNotEmptyException(name + " not empty; cannot unbind it");
      }
    }
    ctx.bindings.remove(bindingName);
  }

  public void unbind(String name) throws NamingException {
    unbind(nameParser.parse(name));
  }


  /* ****************************************
   *       Internal Utility Methods         *
   **************************************** */

  private LoadableContext resolveContext(Name name, int offset) throws NamingException {
    // Walks the first size-minus-offset components, and each one must map to a LoadableContext.
    // Example: "a/b/c" with offset 1 walks "a" then "b" and returns "b". If "b" is missing, the
    // exception carries resolved name "a" and remaining name "b/c". An empty name with offset 0
    // returns this context.
    int last = name.size() - offset;
    if (last < 0) {
      throw new InvalidNameException("Empty name");
    }

    Object ctx = this;
    int position = 0;
    while (position < last) {
      Object binding = ((LoadableContext) ctx).bindings.get(name.get(position));
      if (binding instanceof LoadableContext) {
        ctx = binding;
        position++;
      } else if (binding == null) {
        NamingException e = new NameNotFoundException();
        e.setResolvedName(name.getPrefix(position));
        e.setRemainingName(name.getSuffix(position));
        throw e;
      } else {
        NamingException e = new NotContextException();
        e.setResolvedName(name.getPrefix(position));
        e.setRemainingName(name.getSuffix(position));
        throw e;
      }
    }

    return (LoadableContext) ctx;
  }

  /**
   * Starts with an empty bindings map and readOnly false, shares the factory, and clones the given
   * environment.
   */
  private LoadableContext createContext(Hashtable environment) {
    LoadableContext context = new LoadableContext();
    context.documentBuilderFactory = this.documentBuilderFactory;
    context.environment = environment != null ? (Hashtable) environment.clone() : null;

    return context;
  }

  private LoadableContext copyContext(LoadableContext other) {
    LoadableContext context = new LoadableContext();
    context.documentBuilderFactory = this.documentBuilderFactory;
    context.environment = other.environment != null ? (Hashtable) other.environment.clone() : null;
    // The copy shares the stored context's bindings map, so binds and unbinds made through the
    // returned object change the stored context too; it keeps the stored context's read-only flag.
    context.bindings = other.bindings;
    context.readOnly = other.readOnly;

    return context;
  }

  /**
   * The parent's flag is checked first. Then the binding's own flag is checked: readOnly for a
   * context, or isReadOnly() for an entry.
   */
  private void checkWritable(Name name, LoadableContext ctx, Object binding) throws NamingException {
    if (ctx.readOnly) {
      throw new OperationNotSupportedException("Context of " + name + " is read only.");
    }

    if (binding == null) {
      return;
    }

    if ((binding instanceof LoadableContext && ((LoadableContext) binding).readOnly)
            || (binding instanceof LoadableContextEntry && ((LoadableContextEntry) binding).isReadOnly())) {
      throw new OperationNotSupportedException("Context entry " + name + " is read only.");
    }
  }

  /* ****************************************
   *       Internal Utility Classes         *
   **************************************** */

  private static class Names implements NamingEnumeration {
    /**
     * Turns each map entry into a NameClassPair. A context reports LoadableContext's class name,
     * and an entry reports the class of its getObject() value, or null when that value is null.
     * getObject is called for each entry as the enumeration reaches it.
     */
    private Iterator entries;

    public Names(Iterator entries) {
      this.entries = entries;
    }

    public boolean hasMoreElements() {
      return entries.hasNext();
    }

    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    /**
     * A NamingException is rethrown as a RuntimeException that carries only its toString text.
     */
    public Object nextElement() {
      try {
        return next();
      } catch (NamingException e) {
        throw new RuntimeException(e.toString());
      }
    }

    public Object next() throws NamingException {
      Map.Entry entry = (Map.Entry) entries.next();
      String name = (String) entry.getKey();
      Object binding = entry.getValue();
      if (binding instanceof LoadableContext) {
        return new NameClassPair(name, binding.getClass().getName());
      } else if (binding instanceof LoadableContextEntry) {
        Object obj = ((LoadableContextEntry) binding).getObject();
        return new NameClassPair(name, obj == null ? null : obj.getClass().getName());
      } else {
        throw newNamingException("Unknown bindings in context: " + binding);
      }
    }

    public void close() {
    }
  }

  private static class Bindings implements NamingEnumeration {
    /**
     * Unlike lookup, a context is returned as the stored instance itself rather than as a copy,
     * and an entry is returned as its getObject() value.
     */
    private Iterator entries;

    public Bindings(Iterator entries) {
      this.entries = entries;
    }

    public boolean hasMoreElements() {
      return entries.hasNext();
    }

    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    public Object nextElement() {
      try {
        return next();
      } catch (NamingException e) {
        throw new RuntimeException(e.toString());
      }
    }

    public Object next() throws NamingException {
      Map.Entry entry = (Map.Entry) entries.next();
      String name = (String) entry.getKey();
      Object binding = entry.getValue();
      if (binding instanceof LoadableContext) {
        return new Binding(name, binding);
      } else if (binding instanceof LoadableContextEntry) {
        Object obj = ((LoadableContextEntry) binding).getObject();
        return new Binding(name, obj);
      } else {
        throw newNamingException("Unknown binding in context: " + binding);
      }
    }

    public void close() {
    }
  }
}
