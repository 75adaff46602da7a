/*
 * Builds the object for one naming-context entry from an XML element, or wraps an object that is
 * already built. When the element is not marked lazy the work happens in the constructor;
 * otherwise it happens on the first getObject call, and the result is cached after that.
 * createObject is the central dispatcher. It picks a type, then builds the value from a "value"
 * attribute, a "ref" lookup, a default constructor, or the first new, bean, call, array or null
 * child, and finally applies an optional init block. The helpers createArray, createNew,
 * createBean and invokeMethod call back into createObject for nested elements, so definitions can
 * nest to any depth. The source element and context are needed only until the object is built, and
 * both are cleared afterwards.
 */
package com.talnemex.naming;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Element;

/**
 * Attribute and element access, boolean parsing and exception creation are done through helpers
 * inherited from LoadableContextUtils.
 */
public class LoadableContextEntry extends LoadableContextUtils {


    /**
     * Holds the built result, or the wrapped object. An XML-defined entry never sets this field
     * before initialize finishes, so it stays null while that entry's own definition is being
     * built.
     */
    private Object resolvedObject;
    /**
     * Non-null means the entry is still unresolved. getObject and initialize use it as the "not
     * yet built" flag.
     */
    private Element sourceElement;
    /**
     * Used for ref lookups, for "%" and "@" expansion, and as the naming context for call targets.
     * It is needed only until the object is built.
     */
    private Context context;
    /**
     * Read once from the "read-only" attribute, falling back to defaultAttributes and then to
     * false.
     */
    private boolean readOnly;


    public LoadableContextEntry(Object objectToWrap) {
        // A wrapped object has no source element. getObject returns it directly, even when it is
        // null.
        this.resolvedObject = objectToWrap;
    }


    /**
     * When the element is not lazy, any definition error is thrown from this constructor. Lazy
     * entries report the same errors from the first getObject call instead.
     */
    public LoadableContextEntry(Element entryTag, Map defaultAttributes, Context context) throws NamingException {
        sourceElement = entryTag;
        this.context = context;
        readOnly = getBooleanAttribute(entryTag, "read-only", defaultAttributes, false);
        // A lazy entry keeps sourceElement and context so that initialize can run later.
        if (getBooleanAttribute(entryTag, "lazy", defaultAttributes, false)) return;

        initialize(entryTag);
    }


    /**
     * The unsynchronized null check avoids taking the lock once the entry is built. initialize
     * repeats the check while holding the lock.
     */
    public Object getObject() throws NamingException {
        if (sourceElement != null) {
            initialize(sourceElement);
        }
        return resolvedObject;
    }


    public boolean isReadOnly() {
        return readOnly;
    }


    /**
     * Synchronized so that only one thread builds the object. A thread that waited on the lock
     * sees sourceElement already cleared and returns at once.
     */
    private synchronized void initialize(Element entryTag)
            throws NamingException {

        // This recheck is what stops a second concurrent caller from building the object again.
        if (sourceElement == null) return;

        // resolve object for the context entry
        resolvedObject = createObject(entryTag, String.class);
        // Clearing happens only after createObject returns, because the build reads the context.
        // On failure both fields stay set, so a later getObject call tries the build again.
        sourceElement = null;
        context = null;
    }


    // --- Methods to create object to set into the target context. --------------
    
    /* create an object from the tag <tag type="type">... */
    private Object createObject(Element tag, Class valueType)
            throws NamingException {

        // The requested type comes from the caller, such as a parameter type or an array component
        // type. A "type" attribute on the tag replaces it without any compatibility check.
        Class tagValueType;

        // if type attribute is specified, use it instead of the requested type
        if (hasAttribute(tag, "type")) {
            tagValueType = resolveClass(getAttribute(tag, "type"));
        } else {
            tagValueType = valueType;
        }


        // determine instantiation tag - new | bean | array | call | null

        List elements = findElements(tag, 
                new String[] {"new", "bean", "array", "call", "null"}, false);
        // Only the first matching child is used. Any further instantiation children are ignored.
        Element instantiationElement = (elements.isEmpty()) ? null : (Element) elements.get(0);

        // --- resolve object for the context entry - new | call | new-bean ---
        Object result = null;
        // The modes are tried in priority order: value, then ref, then the default constructor
        // when no instantiation child exists, then the instantiation child.
        if (hasAttribute(tag, "value")) {

            // the object is converted from the value attribute

            if (hasAttribute(tag, "ref")) throw newNamingException(
                "The ref attribute cannot be specified when value is specified");
            if (instantiationElement != null) throw newNamingException(
                "No instantiation elements allowed when value is specified");

            String value = getAttribute(tag, "value");
            // Variables are expanded before the type conversion. For example, value="${port}" with
            // system property port=8080 and type="int" gives Integer 8080.
            value = expandValue(value, context);

            if (tagValueType.equals(String.class)) {
                // no implicit conversion from the value to String
                result = value;
            } else if (tagValueType.equals(Integer.TYPE) || tagValueType.equals(Integer.class)) {
                // Primitive and wrapper types both produce the boxed value. Non-numeric text
                // throws NumberFormatException here rather than a NamingException.
                result = Integer.valueOf(value);
            } else if (tagValueType.equals(Long.TYPE) || tagValueType.equals(Long.class)) {
                result = Long.valueOf(value);
            } else if (tagValueType.equals(Short.TYPE) || tagValueType.equals(Short.class)) {
                result = Short.valueOf(value);
            } else if (tagValueType.equals(Byte.TYPE) || tagValueType.equals(Byte.class)) {
                result = Byte.valueOf(value);
            } else if (tagValueType.equals(Character.TYPE) || tagValueType.equals(Character.class)) {
                // Only the first character of the expanded value is used.
                result = new Character(value.charAt(0));
            } else if (tagValueType.equals(Float.TYPE) || tagValueType.equals(Float.class)) {
                result = Float.valueOf(value);
            } else if (tagValueType.equals(Double.TYPE) || tagValueType.equals(Double.class)) {
                result = Double.valueOf(value);
            } else if (tagValueType.equals(Boolean.TYPE) || tagValueType.equals(Boolean.class)) {
                // Any text other than "true", ignoring case, gives false without an error.
                result = Boolean.valueOf(value);
            } else if (tagValueType.equals(Date.class)) {
                try {
                    SimpleDateFormat dateFormat;
                    if (hasAttribute(tag, "format")) {
                        dateFormat = new SimpleDateFormat(getAttribute(tag, "format"));
                    } else {
                        // Without a "format" attribute, the parser uses SimpleDateFormat's default
                        // pattern for the default locale.
                        dateFormat = new SimpleDateFormat();
                    }
                    result = dateFormat.parse(value);
                } catch (ParseException e) {
                    throw newNamingException("Failed to parse date '" + value + 
                            "' using format '" + getAttribute(tag, "format") + "'");
				}
            } else {
                // use constructor
                try {
                    // Any other type needs a public single-String constructor, such as
                    // java.math.BigDecimal. Otherwise the failure is wrapped together with the
                    // value.
                    Constructor constructor = tagValueType.getConstructor(new Class[] {String.class});
                    result = constructor.newInstance(new Object[] {value});
				} catch (Exception e) {
                    throw newNamingException("Unable to instantiate " + 
                            tagValueType.getName() + " using value=" + value, e);
								}
            }
        } else if (hasAttribute(tag, "ref")) {

            // the object is resolved by name from naming context

            if (instantiationElement != null) throw newNamingException(
                "No instantiation elements allowed when attribute \"value\" is specified");

            String ref = getAttribute(tag, "ref");
            // The looked-up object must be an instance of the requested type. A primitive type
            // such as int never matches, because Integer.TYPE is not assignable from
            // Integer.class.
            Object refObject = context.lookup(ref);
            if (tagValueType.isAssignableFrom(refObject.getClass())) {
                result = refObject;
            } else {
                throw newNamingException("Object referenced by name: " + ref + " not compatible "+
                    "with " + tagValueType.getName());
            }
        } else if (instantiationElement == null) {

            // call default constructor
            try {
                // A tag with no value, ref or instantiation child uses the public no-arg
                // constructor. With the default String type this yields an empty string.
                result = tagValueType.newInstance();
            } catch (Exception e) {
                throw newNamingException("Failed to instantiate " + 
                        tagValueType.getName() + " using default constructor", e);
            }
        } else {
            String tagName = instantiationElement.getTagName();
            if (tagName.equals("new")) {
                // invoke constructor
                result = createNew(instantiationElement, tagValueType);

            } else if (tagName.equals("bean")) {
                result = createBean(instantiationElement, tagValueType);

            } else if (tagName.equals("call")) {
                result = invokeCall(instantiationElement, tagValueType);

            } else if (tagName.equals("array")) {
                // The declared type must itself be an array type, for example type="int[]", whose
                // component type int is passed to createArray.
                if (! tagValueType.isArray()) throw newNamingException(
                    tagValueType.getName() + " is not an array type");

                result = createArray(instantiationElement, tagValueType.getComponentType());

            } else if (tagName.equals("null")) {
                result = null;
            } else {
                throw newNamingException("Invalid tag " + tagName);
            }
        }

        // apply init - just one (!) init tag is allowed containing action calls

        List initElements = findElements(tag, "init");
        if (initElements.size() > 0) {
            applyInit((Element) initElements.get(0), result);
        }

        return result;
    }


    // --- Methods to create new arrays


    private Object createArray(Element arrayElement, Class arrayComponentType)
            throws NamingException {

        // get type

        if (hasAttribute(arrayElement, "type")) {
            // A "type" attribute on the array element may narrow the component type. For example,
            // a declared Object[] with type="String" produces a String[].
            Class arrayType = resolveClass(getAttribute(arrayElement, "type"));

            if (arrayComponentType.isAssignableFrom(arrayType)) {
                arrayComponentType = arrayType;
            } else {
                throw newNamingException("Class " + arrayType.getName() + " is not compatible with " + 
                        arrayComponentType.getName());
            }
        }

        // get size then each element

        int size = 0;
        // When size is given it fixes the array length and bounds every index. Zero, negative or
        // non-numeric sizes are rejected.
        if (hasAttribute(arrayElement, "size")) {
            try {
                size = Integer.parseInt(getAttribute(arrayElement, "size"));
            } catch (Exception e) {
                throw newNamingException("Invalid array size=" + getAttribute(arrayElement, "size"), e);
            }
            if (size <= 0) throw newNamingException("Invalid array size=" + getAttribute(arrayElement, "size"));
        }

        // The list capacity is only a hint. The list grows as elements are placed.
        ArrayList array = new ArrayList(size > 0 ? size : 20);

        Iterator iterator = findElements(arrayElement, "element").iterator();
        while (iterator.hasNext()) {
            Element elementNode = (Element) iterator.next();

            // get index of the next element

            int index = 0;
            // An element without an index is appended. For example, an element with index="2"
            // followed by one without an index gives the slots null, null, first element, second
            // element.
            if (hasAttribute(elementNode, "index")) {
                try {
                    index =  Integer.parseInt(getAttribute(elementNode, "index"));
                } catch (Exception e) {
                    throw newNamingException("Invalid array index=" + getAttribute(elementNode, "index"), e);
                }
            } else {
                index = array.size();
            }

            // Negative indexes are always rejected. The upper bound applies only when size was
            // given.
            if ((size > 0 && index >= size) || index < 0)
                throw newNamingException("Array index out of bound = " + index);

            // A repeated index replaces the earlier element, so the later element in the document
            // wins.
            if (index < array.size()) {
                // insert at specified position - overwrite if was already set
                array.set(index, createObject(elementNode, arrayComponentType));
            } else {
                while (index > array.size()) array.add(null);
                array.add(createObject(elementNode, arrayComponentType));
            }
        }

        // The length is size when it was given, otherwise the highest filled index plus one. For
        // example, size=5 with two elements leaves three default slots.
        Object result = Array.newInstance(arrayComponentType, (size > 0 ? size : array.size()));
        for (int i=0; i < array.size(); ++i) {
            Object elem = array.get(i);
            // Null placeholders are skipped, because Array.set with null into a primitive array
            // throws, and the slot already holds its default value.
            if (elem != null) Array.set(result, i, elem);
        }
            
        return result;
    }


    // --- Methods to instantiate using constructor


    private Object createNew(Element newElement, Class objectClass)
            throws NamingException {

        // A "class" attribute must be assignable to the requested type. It then becomes the class
        // that is constructed.
        if (hasAttribute(newElement, "class")) {
            Class actualClass = resolveClass(getAttribute(newElement, "class"));
            if (objectClass.isAssignableFrom(actualClass)) {
                objectClass = actualClass;
            } else {
                throw newNamingException("Class " + actualClass.getName() + " is not compatible with " + 
                    objectClass.getName());
            }
        }

        // collect constructor parameters
        List factoryParameters = findElements(newElement, "parameter");

        // prepare type closure
        Class[] parameterTypeClosure = new Class[factoryParameters.size()];
        Object[] parameterObjectList = new Object[factoryParameters.size()];
        for (int p_idx=0; p_idx < factoryParameters.size(); ++p_idx) {
            Element parameterTag = (Element) factoryParameters.get(p_idx);
            // A parameter's type defaults to String. The same type drives both constructor
            // matching and the conversion of the parameter's value.
            Class parameterClass = (hasAttribute(parameterTag, "type")) ?
                    resolveClass(getAttribute(parameterTag, "type")) : String.class;

            parameterTypeClosure[p_idx] = parameterClass;

            parameterObjectList[p_idx] = createObject(parameterTag, parameterClass);
        }

        // invoke constructor
        Object result = null;
        try {
            if (parameterTypeClosure.length == 0) {
                result = objectClass.newInstance();
            } else { 
                // getConstructor needs an exact public match. For example, type="Integer" does not
                // match a constructor taking int, so use type="int" for that.
                Constructor constructor = objectClass.getConstructor(parameterTypeClosure);
                result = constructor.newInstance(parameterObjectList);
            }
        } catch (Exception e) {
            // Any reflection failure, including a missing constructor, becomes this
            // NamingException.
            throw newNamingException("Failed to invoke constructor for class " + objectClass.getName());
        }
            
        return result;
    }


    // --- Methods to create objects using a method call


    private Object invokeCall(Element callElement, Class returnTypeClass) 
            throws NamingException {

        // the following call will invoke the actual method for the "call" element
        return invokeMethod(callElement, resolvedObject, returnTypeClass);
    }


    // --- Methods to instantiate using Java bean

    private Object createBean(Element newElement, Class beanType) 
            throws NamingException {

        Class actualBeanType;

        // The bean class must be assignable to the requested type. Without a "class" attribute,
        // the requested type itself is instantiated.
        if (hasAttribute(newElement, "class")) {
            actualBeanType = resolveClass(getAttribute(newElement, "class"));
            if (! beanType.isAssignableFrom(actualBeanType)) {
                throw newNamingException("Bean class " + actualBeanType.getName() + " not compatible " +
                    "with " + beanType.getName());
            }
        } else {
            actualBeanType = beanType;
        }


        Object obj = null;
        try {
            // Beans need a public no-arg constructor.
            obj = actualBeanType.newInstance();
        } catch (Exception e) {
            throw newNamingException("Unable to instantiate bean " + actualBeanType.getName());
        }
        
        PropertyDescriptor[] properties;
        try {
            properties = Introspector.getBeanInfo(actualBeanType).getPropertyDescriptors();

            // set each <property> through its bean write method
            List propertyElements = findElements(newElement, "property");
            for (int i=0; i < propertyElements.size(); ++i) {
                Element propertyElement = (Element) propertyElements.get(i);
                // Property elements without a name, or whose name has no write method, are skipped
                // silently.
                String propertyName = getAttribute(propertyElement, "name");
                if (propertyName != null) {
                    Method propertyMethod = getBeanPropertyWriteMethod(properties, propertyName);
                    if (propertyMethod != null) {
                        // Property values are built with String as the default type, so a setter
                        // taking another type needs a "type" attribute on the property element,
                        // for example type="int" for setPort(int).
                        Object value = createObject(propertyElement, String.class);
                        try {
                            propertyMethod.invoke(obj, value);
                        } catch (Exception e) {
                            throw newNamingException("Failed to set property " + propertyName +
                                " for bean " + actualBeanType.getName(), e);
                        }
                    }
                }
            }

        } catch (IntrospectionException e) {
            throw newNamingException("Failed to introspect bean " + actualBeanType.getName());
        }

        return obj;
    }
    

    // --- Methods to apply "init" tag

    private Object applyInit(Element initElement, Object contextEntry) throws NamingException {

        // perform following actions - call, add, put
        List initActions = findElements(initElement, 
                new String[] {"call", "put", "add"}, false);
        for (int a_i=0; a_i < initActions.size(); ++a_i) {
            Element actionTag = (Element) initActions.get(a_i);
            String tagName = actionTag.getTagName();

            if (tagName.equals("call")) {
                // A null expected type disables the return-type check, and the method's return
                // value is discarded.
                invokeAction(actionTag, contextEntry, null);
            } else if (tagName.equals("put")) {
                putAction(actionTag, contextEntry);
            } else if (tagName.equals("add")) {
                addAction(actionTag, contextEntry);
            }
        }
        return contextEntry;
    }


    /**
     * invoke method with entry as target - return value if returnTypeClass is specified
     * and corresponds to method output type
     */
    private Object invokeAction(Element methodActionTag, Object entry, Class returnTypeClass) 
            throws NamingException {
        return invokeMethod(methodActionTag, entry, returnTypeClass);
    }


    /**
     * put value to Map entry for named key 
     * @param putActionTag XML element representing the put action
     * @param entry instance of Map
     */
    private Object putAction(Element putActionTag, Object entry) throws NamingException {
        // put works only on a Map. The key is the raw "key" attribute, and the value is built from
        // the same tag, defaulting to String.
        if (entry instanceof Map) {
            Map map = (Map) entry;

            map.put(getAttribute(putActionTag, "key"),
                    createObject(putActionTag, String.class));
        } else {
            throw newNamingException("Cannot perform \"put\" action for instance of class " +
                entry.getClass().getName());
        }
        return entry;
    }


    /**
     * @param addActionTag XML element representing the add action
     * @param entry instance of Collection|List
     */
    private Object addAction(Element addActionTag, Object entry) 
            throws NamingException {

        // add works only on a Collection. The element is built from the tag itself, defaulting to
        // String.
        if (entry instanceof Collection) {
            Collection collection = (Collection) entry;

            collection.add(createObject(addActionTag, String.class));
        } else {
            throw newNamingException("Cannot perform \"add\" action for instance of class " +
                entry.getClass().getName());
        }
        return entry;
    }


    // --- Methods to handle the "method" actions

    private Object invokeMethod(Element factoryElement, Object target, Class expectedReturnType) 
            throws NamingException {
        Class targetClass = null;

        List targetElements = findElements(factoryElement, "target");
        Element targetTag = targetElements.size() > 0 ? (Element) targetElements.get(0) : null;

        // get target class as: ref | class | <target **tag**> or default ... this
        if (hasAttribute(factoryElement, "ref")) {
            // ref, class and a target child are mutually exclusive ways to choose the target. The
            // only allowed combination is none of them, which keeps the caller's target.
            if (hasAttribute(factoryElement, "class")) throw newNamingException(
                "The ref and class attributes cannot be specified togther in factory/invoke tag");
            if (targetTag != null) throw newNamingException(
                "The ref attribute cannot be specified when the <target> tag is specified");

            // The method is looked up on the runtime class of the object found by the lookup.
            target = context.lookup(getAttribute(factoryElement, "ref"));
            targetClass = target.getClass();

        } else if (hasAttribute(factoryElement, "class")) {

            if (targetTag != null) throw newNamingException(
                "The class attribute cannot be specified when the <target> tag is specified");

            // With a class attribute the target starts as null. The call must then be static, or
            // an instance is created later.
            targetClass = resolveClass(getAttribute(factoryElement, "class"));

            // the target is null
            target = null;
        } else if (targetTag != null) {
            // A <target> without a type attribute may be any object.
            target = createObject(targetTag, Object.class);
            targetClass = target.getClass();
        } else {

            // use this entry as target - check can be invoked
            if (target == null) throw newNamingException("Invalid call: no target is specified");
            targetClass = target.getClass();
        }

        // collect method parameters
        List factoryParameters = findElements(factoryElement, "parameter");

        // prepare type closure
        Class[] parameterTypeClosure = new Class[factoryParameters.size()];
        // The parameter types are collected first, because getMethod needs them before any
        // argument is built.
        for (int p_idx=0; p_idx < factoryParameters.size(); ++p_idx) {
            Element parameterTag = (Element) factoryParameters.get(p_idx);
            Class parameterClass = (hasAttribute(parameterTag, "type")) ?
                    resolveClass(getAttribute(parameterTag, "type")) : String.class;

            parameterTypeClosure[p_idx] = parameterClass;
        }

        Method method = null;

        try {
            // getMethod finds only public methods, including inherited ones, and needs exact
            // parameter types.
            method = targetClass.getMethod(getAttribute(factoryElement, "method"), 
                    parameterTypeClosure);
        } catch (NoSuchMethodException e) {
            throw newNamingException("No such method: " + getAttribute(factoryElement, "method") + 
                    " for class " + targetClass.getName());
        }

        // The check applies to call instantiation, because createObject passes a non-null type.
        // For example, a String entry calling a method declared to return Object fails here.
        if (expectedReturnType != null && ! expectedReturnType.isAssignableFrom(method.getReturnType())) {
            throw newNamingException("Return type of method " + method.getName() + 
                " is not compatible with " + expectedReturnType.getName());
        }

        // A non-static method with a class attribute gets a fresh instance through the public
        // no-arg constructor.
        if (target == null && ! Modifier.isStatic(method.getModifiers())) {
            // create an instance of the class
            try {
                target = targetClass.newInstance();
            } catch (Exception e) {
                throw newNamingException("Failed to instantiate " + targetClass.getName(), e);
            }
        }

        // now find the arguments
        Object[] parameterObjectList = new Object[factoryParameters.size()];
        // Arguments are built only after the method and the target are settled, so a missing
        // method fails before any nested argument object is created.
        for (int p_idx=0; p_idx < factoryParameters.size(); ++p_idx) {
            Element parameterTag = (Element) factoryParameters.get(p_idx);
            parameterObjectList[p_idx] = createObject(parameterTag, 
                    parameterTypeClosure[p_idx]);
        }

        // invoke the method

        try {
            // For static methods the target is ignored by Method.invoke.
            return method.invoke(target, parameterObjectList);
        } catch (Exception e) {
            throw newNamingException("Failed to invoke method " + method.getName(), e);
        }
    }

    
    // --- helper class for resolving class name from given String -------------------


    /**
     * Resolve the class from the given string. If the string does not contain ".",
     * &quot;java.lang.&quot; and &quot;java.util.&quot; are prepended in this order.
     */
    private static Class resolveClass(String className) throws NamingException {
        Class result = null;
        boolean isArray = false;

        // Only one trailing "[]" is removed. The component class is wrapped into an array class at
        // the end.
        if (className.endsWith("[]")) {
            isArray = true;
            // cut out []
            className = className.substring(0, className.length() -2);
        }
            
        // Primitive names map to their TYPE constants because Class.forName cannot load them.
        if (className.equals("String") || className.equals("java.lang.String")) {
            result = String.class;
        } else if (className.equals("int")) {
            result = Integer.TYPE;
        } else if (className.equals("long")) {
            result = Long.TYPE;
        } else if (className.equals("short")) {
            result = Short.TYPE;
        } else if (className.equals("boolean")) {
            result = Boolean.TYPE;
        } else if (className.equals("byte")) {
            result = Byte.TYPE;
        } else if (className.equals("char")) {
            result = Character.TYPE;
        } else if (className.equals("float")) {
            result = Float.TYPE;
        } else if (className.equals("double")) {
            result = Double.TYPE;
        } else if (className.equals("Date") || className.equals("java.util.Date")) {
            result = Date.class;
        } else if (className.indexOf('.') == -1) {
            try {
                result = Class.forName("java.lang." + className);
            } catch (Exception e) {
                try {
                    result = Class.forName("java.util." + className);
                } catch (Exception e1) {}
            }
        }

        if (result == null) {
            try {
                // Qualified names, and unqualified names found in neither package, are loaded
                // through the thread's context class loader.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                result = loader.loadClass(className);
            } catch (ClassNotFoundException e) {
                throw newNamingException("Class not found: " + className, e);
            }
        }

        if (isArray) {
            // Creating a zero-length array is a simple way to obtain the array class for the
            // component type, such as int[] from int.
            result = Array.newInstance(result, 0).getClass();
        }

        return result;
    }


    /**
     * expand variables tokens starting with # - InitialContext, % - given context,
     * @ - environment of the given context and $ - System properties
     */
    private static String expandValue(String value, Context context) {
        char ch = 0;
        int len = value.length();
        int p = 0;
        // Only the first '$', '%', '#' or '@' in the value is examined. If that marker is not directly
        // followed by '{', or no '}' follows, the whole value is returned as it is, including any
        // later tokens.
        loop:
        for (; p < len; ++p) {
            ch = value.charAt(p);
            switch (ch) {
            case '$':
            case '%':
            case '#':
            case '@':
                break loop;
            default:
            }
        }

        // If no marker was found, p equals len and the value is returned unchanged. The same
        // happens when the marker is not followed by "{".
        int next = p+1;
        if (next < len && value.charAt(next) == '{') {
            int closingPos = value.indexOf('}', p+1);
            // The "{" sits at p+1, so a found "}" is at least p+2. This test therefore only
            // catches a missing "}" (indexOf gives -1).
            if (closingPos <= p+1) return value;

            String key = value.substring(p+2, closingPos);
            String keyValue = null;
            // An empty name such as "${}" is never looked up and stays as unresolved text.
            if (! key.equals("")) {
                switch(ch) {
                case '@':
                    // For "@", "%" and "#", any lookup failure leaves keyValue null. The token is
                    // then kept as literal text.
                    try {
                        keyValue = context.getEnvironment().get(key).toString();
                    } catch (Exception e) {}
                    break;
                case '%':
                    try {
                        keyValue = context.lookup(key).toString();
                    } catch (Exception e) {}
                    break;
                case '#':
                    // lookup InitialContext
                    try {
                        // A new InitialContext is created for each "#" token and closed in
                        // finally, even when the lookup fails.
                        InitialContext objCtx = new InitialContext();
                        try {
                            keyValue = objCtx.lookup(key).toString();
                        } finally {
                            objCtx.close();
                        }
                    } catch (Exception e) {}
                    break;
                case '$':
                    // "$" reads a JVM system property. A missing property gives null and leaves
                    // the token in place.
                    keyValue = System.getProperty(key);
                    break;
                }
            }
                
            String head;
            String tail;
            if (keyValue != null) { // the key was resolved
                // The resolved text replaces the token. For example, "h=${a}:${b}" with a=x and
                // b=1 gives head "h=x" and tail ":${b}", and the recursion completes it to
                // "h=x:1".
                head = value.substring(0, p) + keyValue;
                tail = value.substring(closingPos+1);
        } else {
            // the variable string is not recognized
                head = value.substring(0, closingPos+1);
                // An unresolved token is copied literally, and expansion resumes after its closing
                // brace.
                tail = value.substring(closingPos+1);
    }
            // Only the tail is expanded again, so substituted text is never itself scanned for
            // tokens.
            return head + expandValue(tail, context);
        }

        return value;
    }
}
