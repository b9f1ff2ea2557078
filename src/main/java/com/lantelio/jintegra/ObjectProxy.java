package com.lantelio.jintegra;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Java object as COM callers see it: the IDispatch members its class has (found by
 * reflection), the calls on the interfaces a descriptor tells of, its connection points,
 * and when it is released.
 */
abstract class ObjectProxy
{
    Object target;
    Object container;
    /** 0 while referenced; the time at which an idle object is released; -1 once released. */
    long countZeroTime;
    /** How long an object whose last reference is the extra one stays exported (0: not at all). */
    long releaseDelay;
    /** The DispatchRegistry of each connection point, by the IID of its source interface. */
    Hashtable sinkProxiesByIid = new Hashtable();
    /**
     * Keyed by interface IID. For those interfaces, dispatchCall calls the Collectionable instead
     * of the target.
     */
    private Hashtable intermediaries = new Hashtable();
    private BeanInfo info;
    /**
     * Upper-cased property names first, then method names not already present. A member's index
     * plus one is its DISPID.
     */
    private Vector names;

    ObjectProxy(Object target, Object container)
    {
        this.target = target;
        this.container = container;
    }

    abstract void release();

    /** The context (apartment or causality) the object was exported in. */
    Object getContext()
    {
        return container;
    }

    /**
     * Built once, under the lock, so the order of names and hence every DISPID stays fixed for
     * this proxy. An IntrospectionException is rethrown keeping only its text.
     */
    private synchronized BeanInfo info()
    {
        if (info == null)
        {
            try
            {
                info = Introspector.getBeanInfo(target.getClass());
            }
            catch (IntrospectionException e)
            {
                throw new RuntimeException(e.toString());
            }
            // Properties go first, so a method sharing a property's name adds no DISPID. For
            // example, property NAME at index 0 is DISPID 1, and method GETNAME comes after all
            // properties.
            names = new Vector();
            PropertyDescriptor[] p = info.getPropertyDescriptors();
            for (int i = 0; i < p.length; i++)
                names.addElement(p[i].getName().toUpperCase());
            MethodDescriptor[] m = info.getMethodDescriptors();
            for (int i = 0; i < m.length; i++)
                if (!names.contains(m[i].getName().toUpperCase()))
                    names.addElement(m[i].getName().toUpperCase());
        }
        return info;
    }

    /** The DISPID of a property or method named name (upper case): its place among the members, from 1; -1 if none. */
    int getIdOfName(String name)
    {
        // Called only so that names exists; it stays null until info() runs.
        info();
        int i = names.indexOf(name);
        // names holds upper case only, so a mixed-case name gives -1.
        return i < 0 ? -1 : i + 1;
    }

    /**
     * IDispatch::Invoke on the target: flags 2 gets a property, 4 or 8 puts it, else (or when
     * there is no such property) the method of that name taking args.length arguments is called.
     */
    Variant performIDispatchInvoke(int dispid, long flags, Variant[] args) throws AutomationException
    {
        info();
        // Valid DISPIDs run from 1 to names.size(). Zero and negative ids fail with
        // DISP_E_MEMBERNOTFOUND.
        if (dispid < 1 || dispid > names.size())
            throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_NO_MEMBER_WITH_ID, dispid));
        String name = (String)names.elementAt(dispid - 1);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = args[i] == null ? null : args[i].getVARIANT();

        Method m = null;
        PropertyDescriptor[] p = info.getPropertyDescriptors();
        for (int i = 0; i < p.length; i++)
        {
            // The last matching property wins. A put (4 or 8) takes its write method. A get (2)
            // takes its read method only with no arguments. Anything else leaves m null for the
            // method search.
            if (p[i].getName().equalsIgnoreCase(name))
                m = (flags & 12) != 0 ? p[i].getWriteMethod() : (flags & 2) != 0 && values.length == 0 ? p[i].getReadMethod() : null;
        }
        MethodDescriptor[] d = info.getMethodDescriptors();
        // Skipped for a put. The first method matching the name (any case) and the argument count
        // wins, so overloads of equal arity resolve by descriptor order.
        for (int i = 0; m == null && (flags & 12) == 0 && i < d.length; i++)
        {
            if (d[i].getName().equalsIgnoreCase(name) && d[i].getMethod().getParameterTypes().length == values.length)
                m = d[i].getMethod();
        }
        // A put on a property without a write method reports NO_SUCH_PROPERTY.
        if (m == null)
            throw new AutomationException(0x80020003L, ErrorMessages.translate((flags & 12) != 0 ? ErrorMessages.NO_SUCH_PROPERTY : ErrorMessages.NO_SUCH_METHOD, name));
        try
        {
            Class[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++)
                values[i] = Variant.coerce(values[i], types[i]);
            Object result = m.invoke(target, values);
            // A void method yields a null Variant; otherwise the VT is taken from the runtime
            // result.
            return m.getReturnType() == Void.TYPE ? null : new Variant(name, Variant.vtOf(result), result);
        }
        catch (Exception e)
        {
            // InvocationTargetException and reflection failures all become AutomationException
            // here.
            throw AutomationException.fromException(e);
        }
    }

    /** Calls the member opnum of a described interface on the target (or on the intermediary serving that interface). */
    Object dispatchCall(InterfaceDesc ifd, int opnum, Object[] args) throws AutomationException
    {
        Object o = intermediaries.get(ifd.iid);
        MemberDesc member = ifd.getMember(opnum);
        try
        {
            if (o == null)
                o = target;
            // Without a method in the descriptor, a public method is looked up by name and
            // parameter types on o's runtime class. A NoSuchMethodException is thrown as
            // AutomationException.
            Method m = member.method != null ? member.method : o.getClass().getMethod(member.name, member.paramTypes);
            return m.invoke(o, args);
        }
        catch (Exception e)
        {
            throw AutomationException.fromException(e);
        }
    }

    /** Serves the interface iid through c rather than through the target. */
    void addIntermediary(Uuid iid, Collectionable c)
    {
        intermediaries.put(iid, c);
    }

    /** The target's methods that add a listener of type listenerType (of any type when it is null). */
    Method[] listMethods(Class listenerType)
    {
        // The listener type is compared by identity, so a subtype does not match.
        EventSetDescriptor[] e = info().getEventSetDescriptors();
        Vector v = new Vector();
        for (int i = 0; i < e.length; i++)
            if (listenerType == null || e[i].getListenerType() == listenerType)
                v.addElement(e[i].getAddListenerMethod());
        Method[] methods = new Method[v.size()];
        v.copyInto(methods);
        return methods;
    }

    /** The method among methods that adds a listener of the class named className. */
    Method findMethod(String className, Method[] methods)
    {
        // Add-listener methods of event sets take exactly one parameter. It is matched by its
        // exact class name.
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getParameterTypes()[0].getName().equals(className))
                return methods[i];
        return null;
    }

    /** The method that removes the listeners the method add adds. */
    Method findSetter(Method add)
    {
        // Null when add belongs to no event set of the target.
        EventSetDescriptor[] e = info().getEventSetDescriptors();
        for (int i = 0; i < e.length; i++)
            if (e[i].getAddListenerMethod().equals(add))
                return e[i].getRemoveListenerMethod();
        return null;
    }

    /** The class named name, or null when there is none. */
    Class classForName(String name)
    {
        try
        {
            // Initializes the class through the target's loader, which is what lets a generated
            // interface register its descriptor. Any failure gives null.
            return Class.forName(name, true, target.getClass().getClassLoader());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The name of the Java interface described for iid, or null. */
    String classNameForIid(Uuid iid)
    {
        loadInterfaceDesc(iid);
        InterfaceDesc ifd = InterfaceDesc.forIid(iid);
        return ifd == null ? null : ifd.targetClass.getName();
    }

    /**
     * Makes the descriptor of iid known when the target's interfaces carry it: a generated
     * interface registers its descriptor when it is initialized.
     */
    void loadInterfaceDesc(Uuid iid)
    {
        // Walks the class and its superclasses, stopping as soon as the descriptor is known. Only
        // interfaces declared directly on each class are tried, not their super-interfaces.
        for (Class c = target.getClass(); InterfaceDesc.forIid(iid) == null && c != null; c = c.getSuperclass())
        {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
                classForName(interfaces[i].getName());
        }
    }
}
