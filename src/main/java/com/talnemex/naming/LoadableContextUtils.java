/*
 * Helpers for reading XML configuration through the DOM and for building naming errors: the find
 * methods select element children of one parent, and the attribute getters resolve a value from
 * the element, then an optional defaults map, then a fallback.
 */
package com.talnemex.naming;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadableContextUtils {
	
	/**
	 * Only direct children that are elements are kept, in document order; text nodes, comment
	 * nodes and deeper descendants are skipped.
	 */
	static List findAllElements(Element parent) {
		NodeList nodeList = parent.getChildNodes();
		List list = new ArrayList(nodeList.getLength());
		for ( int i = 0; i < nodeList.getLength(); i++ ) {
			Node node = nodeList.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE )
				list.add(node);
		}
		return list;
	}
	
	/**
	 * The tag name must equal getNodeName exactly, prefix and case included.
	 */
	static List findElements(Element parent, String tagName) {
		NodeList nodeList = parent.getChildNodes();
		List list = new ArrayList(nodeList.getLength());
		for ( int i = 0; i < nodeList.getLength(); i++ ) {
			Node node = nodeList.item(i);
			if ( node.getNodeType() == Node.ELEMENT_NODE
			&& node.getNodeName().equals(tagName) )
				list.add(node);
		}
		return list;
	}
	
	/**
	 * Null tagNames keeps every element child whatever exclude says. Otherwise, for children a, b,
	 * c and tagNames {"b"}, exclude gives a and c while include gives b; an empty array keeps all
	 * when excluding and none when including.
	 */
	static List findElements(Element parent, String[] tagNames, boolean exclude) {
		NodeList nodeList = parent.getChildNodes();
		List list = new ArrayList(nodeList.getLength());
		for ( int i = 0; i < nodeList.getLength(); i++ ) {
			Node node = nodeList.item(i);
			String name = node.getNodeName();
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				if ( tagNames == null ) {
					list.add(node);
					continue;
				}
				if ( exclude ) {
					for ( int j = 0; j < tagNames.length; j++ ) {
						if ( name.equals(tagNames[j]) ) {
							// Null marks a match so the check below skips this node.
							name = null;
							break;
						}
					}
					if ( name != null )
						list.add(node);
				} else {
					for ( int j = 0; j < tagNames.length; j++ ) {
						if ( name.equals(tagNames[j]) ) {
							list.add(node);
							// The break stops a name listed twice in the array from adding the
							// node twice.
							break;
						}
					}
				}
			}
		}
		return list;
	}
	
	static String getAttribute(Element element, String name) {
		return getAttribute(element, name, null, null);
	}
	
	static String getAttribute(Element element, String name, String def) {
		return getAttribute(element, name, null, def);
	}
	
	/**
	 * An attribute present with an empty value returns the empty string rather than falling back,
	 * because the node is tested, not its text.
	 */
	static String getAttribute(Element element, String name, Map defaults, String def) {
		Attr attr = element.getAttributeNode(name);
		if ( attr != null )
			return attr.getValue();
		if ( defaults != null && defaults.containsKey(name) )
			return (String)defaults.get(name);
		return def;
	}
	
	static boolean getBooleanAttribute(Element element, String name) {
		return getBooleanAttribute(element, name, null, false);
	}
	
	static boolean getBooleanAttribute(Element element, String name, boolean def) {
		return getBooleanAttribute(element, name, null, def);
	}
	
	/**
	 * Only the exact text "true" gives true, so "TRUE" gives false, and a present attribute with
	 * any other value gives false, not def; a defaults entry holding Boolean.TRUE also gives
	 * false, since only a String equals "true".
	 */
	static boolean getBooleanAttribute(Element element, String name, Map defaults, boolean def) {
		Attr attr = element.getAttributeNode(name);
		if ( attr != null )
			return "true".equals(attr.getValue());
		if ( defaults != null && defaults.containsKey(name) )
			return "true".equals(defaults.get(name));
		return def;
	}
	
	static boolean hasAttribute(Element element, String name) {
		return element.getAttributeNode(name) != null;
	}
	
	/**
	 * Returns the setter of the first descriptor with that name, or null when none matches or the
	 * property is read-only.
	 */
	static Method getBeanPropertyWriteMethod(PropertyDescriptor[] descriptors, String name) {
		for ( int i = 0; i < descriptors.length; i++ )
			if ( descriptors[i].getName().equals(name) )
				return descriptors[i].getWriteMethod();
		return null;
	}
	
	/**
	 * Built without a message; the cause is attached only as the root cause.
	 */
	static NamingException newNamingException(Throwable cause) {
		NamingException e = new NamingException();
		e.setRootCause(cause);
		return e;
	}
	
	static NamingException newNamingException(String msg) {
		return new NamingException(msg);
	}
	
	static NamingException newNamingException(String msg, Throwable cause) {
		NamingException e = new NamingException(msg);
		e.setRootCause(cause);
		return e;
	}

}
