/*
 * Registers an interface descriptor when the class loads and offers helpers that turn a Java value
 * into an enumeration wrapped in a Variant. The descriptor holds an interface id, an interface
 * class and five member descriptors, and is put into the shared InterfaceDesc table.
 * findCollectionable tries each handler class name in order, creating an instance reflectively and
 * asking canHandle. createEnumVariant wraps the enumeration of the first handler that accepts the
 * value. Class lookups for the target, interface and parameter types are cached in static holder
 * fields.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;

/**
* Internal proxy class defining the interface descriptor of <CODE>_CollectionProxy</CODE>
* and the helpers which expose Java collections as enumerations.

* @see Dispatch
*/
public class _CollectionProxy extends Dispatch
{	private static String decrypt(String s)
	{	char[] c=s.toCharArray();
		for(int i=0,len=c.length;i<len;i++)
		{	char ch=c[i];
			switch(i%5)
			{	
				case 0: ch^=109;
				break;
				case 1: ch^=85;
				break;
				case 2: ch^=119;
				break;
				case 3: ch^=119;
				break;
				default: ch^=30;
			}
			c[i]=ch;
		}
		return new String(c);
	}
	/**
	 * Handler class names, tried in this array order.
	 */
	private static final String handlerClassNames[]={decrypt(""),decrypt("")};

	/**
	 * These holders cache a looked-up Class so that later uses skip Class.forName.
	 */
	static Class targetClassHolder;
	static Class interfaceClassHolder;
	static Class paramClassHolder;

	public static final Class targetClass = targetClassHolder==null ? (targetClassHolder=classForName(decrypt(""))) : targetClassHolder;

	/**
	* Target constructor.

	*/
	public _CollectionProxy()
	{
	}

	/**
	* Returns the first handler which accepts the value, or <code>null</code> if none does.
	*/
	static Collectionable findCollectionable(final Object value) {
		// A new handler instance is created on every call, and none is kept between calls.
		for(int i = 0; i<handlerClassNames.length; i++) {
			try {
				// Any Throwable here, such as a missing class, a failed cast or canHandle
				// throwing, is swallowed and the next name is tried.
				final Collectionable g=(Collectionable)Class.forName(handlerClassNames[i]).newInstance();
				if(g.canHandle(value))
					return g;
			}
			catch(final Throwable h) {
			}
		}
		// Reached when no handler name both loads and accepts the value.
		return null;
	}
	
	/**
	* Wraps the enumeration of the value in a <code>Variant</code>, or returns <code>null</code> if no handler accepts the value.
	*/
	static Variant createEnumVariant(final Object value) throws IOException {
		final Collectionable g=findCollectionable(value);
		if(g!=null) {
			// The enumeration comes from the handler that accepted the value, not from the value
			// itself.
			final Enumeration h=g._NewEnum();
			return new Variant(decrypt(""),9,new EnumerationWrapper(h));
		}
		return null;
	}
	 /**
	* [static] Defines interface proxy class descriptor.
	*/
	static InterfaceDesc interfaceDesc;
	/**
	 * Returns the configured version constant from ErrorMessages.
	 */
	protected String getJintegraVersion()
	{return ErrorMessages.CONFIG_VERSION;}

	/**
	 * Runs once at class load, so the descriptor is built and registered before any method of this
	 * class is used.
	 */
	static 

	{		interfaceDesc = new InterfaceDesc(new Uuid(decrypt("")),interfaceClassHolder==null ? (interfaceClassHolder=classForName(decrypt(""))) : interfaceClassHolder,null,7,
		new MemberDesc[]
		{
		  new MemberDesc(decrypt(""),new Class[] {paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder},new Param[] {new Param(decrypt(""), 16396, 2, 8, null, null),new Param(decrypt(""), 12, 20, 8, null, null)}),
                  new MemberDesc(decrypt(""),new Class[] {paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder,paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder,paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder,paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder},new Param[] {new Param(decrypt(""), 16396, 2, 8, null, null),new Param(decrypt(""), 16396, 10, 8, null, null),new Param(decrypt(""), 16396, 10, 8, null, null),new Param(decrypt(""), 16396, 10, 8, null, null),new Param("", 24, 8, -842150451, null, null)}),
                  new MemberDesc(decrypt(""),new Class[] {},new Param[] {new Param(decrypt(""), 3, 20, 8, null, null)}),
                  new MemberDesc(decrypt(""),new Class[] {paramClassHolder==null ? (paramClassHolder=classForName(decrypt(""))):paramClassHolder},new Param[] {new Param(decrypt(""), 16396, 2, 8, null, null),new Param("", 24, 8, -842150451, null, null)}),
                  new MemberDesc(decrypt(""),new Class[] {},new Param[] {new Param(decrypt(""), 13, 20, 8, null, null)}),

	});
	// Registers the descriptor under its iid in the shared table and through registerIid, so a
	// lookup by that iid finds it.
	InterfaceDesc.descsByIid.put(interfaceDesc.iid, interfaceDesc);
	InterfaceDesc.registerIid(interfaceDesc.iid);

		
	}

static Class classForName(final String name) {
// Rethrows as NoClassDefFoundError so it can be used in static initialisers, which cannot throw
// checked exceptions.
try { return Class.forName(name);} catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
}
	
}
