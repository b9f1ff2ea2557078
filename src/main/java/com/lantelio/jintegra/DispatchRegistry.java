/*
 * Keeps a numbered table of Dispatch wrappers built around object references, and tells a target
 * object about each addition and removal through two reflected methods. register builds a wrapper
 * through the wrapper class's one-Object constructor, lets it query its interface, calls addMethod
 * on the target, then stores it under the next id from a counter shared by every registry.
 * unregister reverses this and releases the wrapper. fillRefs pages through the stored ids with an
 * enumeration kept per caller key until clearEnumerator drops it.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class DispatchRegistry {
  /**
   * Returns a copy with each character XORed by one of five fixed values, picked by the
   * character's position modulo five, so applying it twice gives back the input.
   */
  private static String decrypt(String s)
  { char[] c=s.toCharArray();
    for(int i=0,len=c.length;i<len;i++)
    { char ch=c[i];
      switch(i%5)
      { 
        case 0: ch^=69;
        break;
        case 1: ch^=1;
        break;
        case 2: ch^=86;
        break;
        case 3: ch^=19;
        break;
        default: ch^=5;
      }
      c[i]=ch;
    }
    return new String(c);
  }
    Object target;
    Method    addMethod;
    Method    removeMethod;
    Constructor wrapperConstructor;
    Object context;
    Uuid uuid;
    
    Hashtable dispatchesById = new Hashtable();
    
    /**
     * Static, so ids keep rising across all registries instead of restarting per instance; the
     * first id handed out is 1.
     */
    static long nextId = 1;


    /**
     * Maps a caller key to the enumeration over dispatchesById keys that the caller is partway
     * through.
     */
    Hashtable enumerators = new Hashtable();

    Object getContext() {
        return context;
    }

    Uuid getUuid() {
        return uuid;
    }

    static Class paramClass;

    DispatchRegistry
        (
            Object     target,
            Method     addMethod,
            Method     removeMethod,
            Class     wrapperClass,
            Object    context,
            Uuid uuid
        )
        throws  NoSuchMethodException
    {
        this.target = target;
        this.addMethod = addMethod;
        this.removeMethod = removeMethod;
        this.context = context;
        this.uuid = uuid;

        // The wrapper class needs a public constructor taking one Object, or NoSuchMethodException
        // is thrown here rather than later in register.
        wrapperConstructor =
            wrapperClass.getConstructor
                (new Class[] { Object.class });
    }
    
    DispatchRegistry
        (
            Object     target,
            Method     addMethod,
            Method     removeMethod,
            String     wrapperClassName,
            Object    context,
            Uuid uuid
        )
        throws  ClassNotFoundException,
                NoSuchMethodException
    {
        // Loads the wrapper class by name with Class.forName, so an unknown name fails with
        // ClassNotFoundException before the main constructor runs.
        this(target, addMethod, removeMethod, Class.forName(wrapperClassName+decrypt("")), context, uuid);
    }

    long register(StdObjRef objRef)
        throws  InstantiationException,
                IllegalAccessException,
                InvocationTargetException
    {
        Object  dispatch = wrapperConstructor.newInstance(new Object[] { objRef });
        // queryInterface may leave the wrapper holding a different reference; then the passed
        // objRef is released. An IOException from the query is ignored and registration goes on
        // with the wrapper as it is.
        try {
            ((Dispatch)dispatch).queryInterface();
            if(((Dispatch)dispatch).getObjRef()!=objRef)
                Cleaner.release(objRef);
        }
        catch(IOException e) {}

        // The target is told before an id is taken, so if addMethod throws, no id is used and
        // nothing is stored.
        addMethod.invoke(target, new Object[] { dispatch });

        // Example: the first register call returns 1 and the next returns 2.
        long id = nextId++;

        dispatchesById.put(new Long(id), dispatch);

        return id;
    }
    
    Dispatch unregister(long id)
        throws  IllegalAccessException,
                InvocationTargetException
    {
        Dispatch    dispatch = (Dispatch) dispatchesById.remove(new Long(id));
        
        removeMethod.invoke(target, new Object[] { dispatch });

        Cleaner.release(dispatch);
        
        return dispatch;
    }
    
    int fillRefs(Object from, long[] ids, StdObjRef[] refs)
        throws  IOException
    {
        // Each caller key keeps its own enumeration, so a repeat call goes on from where the last
        // one stopped.
        Enumeration enumeration = (Enumeration) enumerators.get(from);
        
        dispatchesById.size();
        
        if (enumeration == null) {
            enumeration = dispatchesById.keys();
            enumerators.put(from, enumeration);
        }

        int index = 0;

        while (true) {
            // Returns how many slots were filled, and refs must be at least as long as ids.
            // Example: with 5 entries and arrays of length 2, calls return 2, 2, 1 and then 0
            // until clearEnumerator is called.
            if (index >= ids.length || !enumeration.hasMoreElements()) {
                return index;
            }

            Long    id = (Long) enumeration.nextElement();

            ids[index] = id.longValue();

            refs[index] = (
                (Dispatch) dispatchesById.get(id)).getObjRef();

            ++index;
        }
    }
    
    /**
     * The next fillRefs call with this key starts again from the first id.
     */
    void clearEnumerator(Object from) {
        enumerators.remove(from);
    }
    
  static Class classForName(final String classname) {
    // Turns the checked exception into an error so it can be called where checked exceptions are
    // not allowed.
    try { return Class.forName(classname);} catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
  }
}
