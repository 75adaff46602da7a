/*
 * Holds one process-wide naming context and forwards every Context operation to it. getInstance
 * builds the instance on first call, and its constructor runs init(), which takes the provider URL
 * and factory class name from java:comp/env entries, then from system properties, then falls back
 * to a default factory before creating the wrapped context. The typed get methods look a name up
 * and unbox it, returning a default when the name is not bound, and the set methods box a value
 * and rebind it. main prints the whole tree of bindings.
 */
package com.talnemex.system;

import com.talnemex.naming.LoadableContextFactory;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import org.apache.log4j.Logger;

public class SystemContext implements Context {
	
	static Logger logger = Logger.getLogger(SystemContext.class.getName());

	/**
	 * Set only after the constructor's init succeeds; if init throws, it stays null and the next
	 * getInstance call tries again.
	 */
	private static SystemContext instance = null;
	
	/**
	 * Assigned by init; every Context method below delegates to it, and calling init again
	 * replaces it for all later calls.
	 */
	private Context context;
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized SystemContext getInstance() {
		if ( instance == null )
			instance = new SystemContext();
		return instance;
	}
	
	/**
	 * True once getInstance has returned successfully; it never creates the instance itself.
	 */
	public static synchronized boolean isInitialized() {
		return instance != null;
	}
	
	/**
	 * A NamingException from init is rethrown as the unchecked SystemRuntimeException so
	 * getInstance needs no throws clause.
	 */
	protected SystemContext() {
		try {
			init();
		} catch (NamingException e) {
			throw new SystemRuntimeException(e);
		}
	}
	
	/**
	 * Each failing source is ignored so the next one is tried: with no JNDI environment and the
	 * property com.talnemex.system.context.url set, the URL comes from that property and the
	 * factory falls through to the default class name.
	 */
	protected void init() throws NamingException {
		// get lookup system properties
		InitialContext initCtx = null;
		String url = null;
		String factory = null;
		try {
			initCtx = new InitialContext();
		} catch (Exception e) {
			// swallow
		}
		
		// initCtx stays null when no initial context can be made, and both environment lookups are
		// then skipped.
		if (initCtx != null) {
			try {
				url = (String)initCtx.lookup("java:comp/env/system/context/url");
			} catch(NameNotFoundException ex) {
				// swallow
			} catch (Exception e) {
				// swallow
			}
			try {
				factory = (String)initCtx.lookup("java:comp/env/system/context/factory");
			} catch(NameNotFoundException ex) {
				// swallow
			} catch (Exception e) {
				// swallow
			}
			// The temporary context is closed once both values are read; the wrapped context is
			// created separately below.
			try {
				initCtx.close();
			} catch (Exception e) {
				// swallow
			}
		}
		if(url == null) {
			try {
				// getProperty returns null when the property is unset; an exception such as
				// SecurityException is printed and leaves the value null.
				url = java.lang.System.getProperty( "com.talnemex.system.context.url" );
			} catch(Exception ex) {
				java.lang.System.err.println(ex.getMessage());
			}
		}
		if(factory == null) {
			try {
				factory = java.lang.System.getProperty( "com.talnemex.system.context.factory" );
			} catch(Exception ex) {
				java.lang.System.err.println(ex.getMessage());
			}
		}
		// From here on factory is non-null, so this path always reaches the NamingManager branch
		// of init(url, factory), never the direct LoadableContextFactory branch.
		if(factory == null) {
			factory = "com.talnemex.naming.LoadableContextFactory";
		}
		// initialize context
		init(url, factory);
	}
	
	public void init(String url) throws NamingException {
		init(url, null);
	}
	
	/**
	 * A null url leaves PROVIDER_URL out of the environment. A null factory builds the context
	 * directly with LoadableContextFactory; otherwise NamingManager instantiates the class named
	 * under INITIAL_CONTEXT_FACTORY.
	 */
	public void init(String url, String factory) throws NamingException {
		logger.info("init() url :  " + url + " factory : " + factory);
		Hashtable env = new Hashtable(10);
		if(url != null) env.put( Context.PROVIDER_URL, url );
		if(factory == null) {
			context = new LoadableContextFactory().getInitialContext( env );
		} else {
			env.put( Context.INITIAL_CONTEXT_FACTORY, factory );
			context = NamingManager.getInitialContext( env );
		}
	}
	
	/**
	 * Each wrapper-typed getter below casts the looked-up object, so a value bound as another type
	 * raises ClassCastException and a null binding raises NullPointerException on unboxing.
	 * NameNotFoundException, caught first, yields the default; any other NamingException becomes
	 * SystemRuntimeException.
	 */
	public int getInt(String name) {return getInt(name, 0);}
	public int getInt(String name, int def) {
		try {return ((Integer)lookup(name)).intValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public long getLong(String name) {return getLong(name, 0);}
	public long getLong(String name, long def) {
		try {return ((Long)lookup(name)).longValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public short getShort(String name) {return getShort(name, (short)0);}
	public short getShort(String name, short def) {
		try {return ((Short)lookup(name)).shortValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public byte getByte(String name) {return getByte(name, (byte)0);}
	public byte getByte(String name, byte def) {
		try {return ((Byte)lookup(name)).byteValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public char getChar(String name) {return getChar(name, '\0');}
	public char getChar(String name, char def) {
		try {return ((Character)lookup(name)).charValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public float getFloat(String name) {return getFloat(name, (float)0.0);}
	public float getFloat(String name, float def) {
		try {return ((Float)lookup(name)).floatValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public double getDouble(String name) {return getDouble(name, 0.0d);}
	public double getDouble(String name, double def) {
		try {return ((Double)lookup(name)).doubleValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public boolean getBoolean(String name) {return getBoolean(name, false);}
	public boolean getBoolean(String name, boolean def) {
		try {return ((Boolean)lookup(name)).booleanValue();}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	/**
	 * No unboxing here, so a null binding comes back as null, the same as a missing name when def
	 * is null.
	 */
	public String getString(String name) {return getString(name, null);}
	public String getString(String name, String def) {
		try {return (String)lookup(name);}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}

	public Object getObject(String name) {return getObject(name, null);}
	public Object getObject(String name, Object def) {
		try {return lookup(name);}
		catch(NameNotFoundException ex) {return def;}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	/**
	 * Each setter boxes the value and rebinds it, replacing any existing binding under that name;
	 * failures surface as SystemRuntimeException.
	 */
	public void setInt(String name, int value) {
		try {rebind(name, new Integer(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setLong(String name, long value) {
		try {rebind(name, new Long(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setShort(String name, short value) {
		try {rebind(name, new Short(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setByte(String name, byte value) {
		try {rebind(name, new Byte(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setChar(String name, char value) {
		try {rebind(name, new Character(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setFloat(String name, float value) {
		try {rebind(name, new Float(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setDouble(String name, double value) {
		try {rebind(name, new Double(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setBoolean(String name, boolean value) {
		try {rebind(name, new Boolean(value));}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setString(String name, String value) {
		try {rebind(name, value);}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	public void setObject(String name, Object value) {
		try {rebind(name, value);}
		catch(NamingException ex) {throw new SystemRuntimeException(ex);}
	}
	
	/**
	 * From here on the Context methods forward unchanged to the wrapped context, exceptions
	 * included.
	 */
	public Object lookup(Name name) throws NamingException {
		return context.lookup(name);
	}
	
	public Object lookup(String name) throws NamingException {
		return context.lookup(name);
	}
	
	public void bind(Name name, Object obj) throws NamingException {
		context.bind(name, obj);
	}
	
	public void bind(String name, Object obj) throws NamingException {
		context.bind(name, obj);
	}
	
	public void rebind(Name name, Object obj) throws NamingException {
		context.rebind(name, obj);
	}
	
	public void rebind(String name, Object obj) throws NamingException {
		context.rebind(name, obj);
	}
	
	public void unbind(Name name) throws NamingException {
		context.unbind(name);
	}
	
	public void unbind(String name) throws NamingException {
		context.unbind(name);
	}
	
	public void rename(Name oldName, Name newName) throws NamingException {
		context.rename(oldName, newName);
	}
	
	public void rename(String oldName, String newName) throws NamingException {
		context.rename(oldName, newName);
	}
	
	public NamingEnumeration list(Name name) throws NamingException {
		return context.list(name);
	}
	
	public NamingEnumeration list(String name) throws NamingException {
		return context.list(name);
	}
	
	public NamingEnumeration listBindings(Name name) throws NamingException {
		return context.listBindings(name);
	}
	
	public NamingEnumeration listBindings(String name) throws NamingException {
		return context.listBindings(name);
	}
	
	public void destroySubcontext(Name name) throws NamingException {
		context.destroySubcontext(name);
	}
	
	public void destroySubcontext(String name) throws NamingException {
		context.destroySubcontext(name);
	}
	
	public Context createSubcontext(Name name) throws NamingException {
		return context.createSubcontext(name);
	}
	
	public Context createSubcontext(String name) throws NamingException {
		return context.createSubcontext(name);
	}
	
	public Object lookupLink(Name name) throws NamingException {
		return context.lookupLink(name);
	}
	
	public Object lookupLink(String name) throws NamingException {
		return context.lookupLink(name);
	}
	
	public NameParser getNameParser(Name name) throws NamingException {
		return context.getNameParser(name);
	}
	
	public NameParser getNameParser(String name) throws NamingException {
		return context.getNameParser(name);
	}
	
	public Name composeName(Name name, Name prefix) throws NamingException {
		return context.composeName(name, prefix);
	}
	
	public String composeName(String name, String prefix) throws NamingException {
		return context.composeName(name, prefix);
	}
	
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return context.addToEnvironment(propName, propVal);
	}
	
	public Object removeFromEnvironment(String propName) throws NamingException {
		return context.removeFromEnvironment(propName);
	}
	
	public Hashtable getEnvironment() throws NamingException {
		return context.getEnvironment();
	}
	
	/**
	 * Closes the wrapped context but leaves the singleton in place, so later calls still reach the
	 * closed context.
	 */
	public void close() throws NamingException {
		context.close();
	}
	
	public String getNameInNamespace() throws NamingException {
		return context.getNameInNamespace();
	}
	
	/**
	 * Creates the singleton, running the full init lookup, and prints its bindings as XML-like
	 * text to standard output.
	 */
	public static void main(String[] args) throws Exception {
		java.lang.System.out.println("<initial-context>");
		printBindings(getInstance(), "    ");
		java.lang.System.out.println("</initial-context>");
	}
	
	/**
	 * Recurses into each bound Context with four more spaces of indent: for a context db holding
	 * url, the output is the db context line, the url entry line one level deeper, then the
	 * closing line. Other values print through their toString.
	 */
	private static void printBindings(Context ctx, String indent) throws NamingException {
		for(NamingEnumeration en = ctx.listBindings(""); en.hasMore();) {
			Binding binding = (Binding)en.next();
			String name = binding.getName();
			Object value = binding.getObject();
			if(value instanceof Context) {
				java.lang.System.out.println(indent + "<context name=" + name + ">");
				printBindings((Context)value, indent + "    ");
				java.lang.System.out.println(indent + "</context>");
			} else {
				java.lang.System.out.println(indent + "<entry name=" + name + " value=" + value + " />");
			}
		}
	}
	
	/**
	 * Wraps a Hashtable and renders it through the table's toString, so printBindings shows its
	 * contents when one is bound.
	 */
	public static class TestClass {
		private Hashtable table;
		public TestClass(Hashtable table) {this.table = table;}
		public String toString() {return table.toString();}
	}
	
}
