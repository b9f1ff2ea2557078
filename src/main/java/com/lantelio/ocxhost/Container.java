package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Cleaner;
import com.lantelio.jintegra.Dispatch;
import com.lantelio.jintegra.RemoteObjRef;

import java.io.IOException;
import java.net.UnknownHostException;

/**
* Container class.
* NOTE: Except for constructors, methods of this class refill the
* stack trace of caught exceptions before re-throwing them.
**/

public class Container  implements RemoteObjRef,IContainer {
/**
* This is the JIntegra dispatch object.
**/

  private IContainerProxy proxy = null;


  protected String getJintegraVersion()
  {
    return decrypt("");
  }

  public IContainer getAsIContainer()
  {
    return proxy;
  }


  public boolean equals(Object t)
  {
    if (proxy == null)
    {
      return false;
    }
    else
    {
      return proxy.equals(t);
    }
  }

/**
* Connects to the active instance of the application.
* @return The active object.
* @throws AutomationException
* @throws IOException
**/
  public static Container getActiveObject() throws
  AutomationException, IOException
  {
    Object disp = Dispatch.getActiveObject(decrypt(""));
    return new Container(disp);
  }

/**
* Gets a Container instance synchronized with the automation object
* denoted by the moniker argument.
* @param moniker A string that either denotes the progID of the desired
* automation object, or is a standard Windows moniker.
* @return Returns the Container.
* @throws AutomationException This method returns an AutomationException
* in case of errors returned by the automation object.
* @exception IOException This method returns a IOException
* in case of networking/connectivity related errors.
**/
  public static Container bindUsingMoniker(String moniker)
    throws AutomationException, IOException
  {
    Object disp = Dispatch.bindUsingMoniker(moniker);
    return new Container(disp);
  }

  public Dispatch getJintegraDispatch()
  {
    return this.proxy;
  }

// Release resources.
  public void release()
  {
    Cleaner.release(proxy);
  }

  public Object getPropertyByName(String propertyname)
                                  throws NoSuchFieldException, IOException, AutomationException
  {
    Object rv = null;
    try{
      rv=proxy.getPropertyByName(propertyname);
    }
    catch(AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    catch(NoSuchFieldException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    return rv;
  }

  public Object getPropertyByName(String propertyname,Object type)
                                  throws NoSuchFieldException, IOException, AutomationException
  {
    Object rv = null;
    try{
      rv=proxy.getPropertyByName(propertyname,type);
    }
    catch(AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    catch(NoSuchFieldException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    return rv;
  }

  public Object invokeMethodByName(String name, Object[] args)
    throws NoSuchMethodException, IOException, AutomationException
  {
    return proxy.invokeMethodByName(name,args);
  }


/**
* Constructor for Container.
* Uses the default progid to get a matching dispatch object at the specified
* host.
**/
  public Container(
    String host, AuthInfo authInfo)
    throws
      UnknownHostException, IOException
  {
    this.proxy = new IContainerProxy(decrypt(""), host, authInfo);
  }

/**
* Constructor for Container.
* Uses the default progid at the specified host without authInfo.
**/
  public Container(String host) throws IOException, UnknownHostException
  {
    this(host,null);
  }

/**
* Constructor for Container.
* The dispatch object is initialized with the given authInfo at the
* default host.
**/
  public Container(AuthInfo authInfo)
    throws
      IOException, UnknownHostException
  {
    this(decrypt(""), authInfo);
  }

/**
* Default constructor; uses the default host without authInfo.
**/
  public Container() throws
  UnknownHostException, IOException
{
  this(decrypt(""),null);
}


/**
* Constructor for Container, initializes the
* container with an existing dispatch object.
**/
  public Container(Object disp)
    throws
      IOException
  {
    this.proxy = new IContainerProxy(disp);
  }

  
  
/**
* Creates an object of the given progid through this container.
**/
  public Object create(String progidArg)
    throws IOException, AutomationException
  {
    Object rv = null;
    try{
    rv = proxy.create(progidArg);
    }
    catch(AutomationException e)
    {
      e.fillInStackTrace();
      throw e;
    }
    return rv;
  }

  public void setVisible(boolean visible)
       throws IOException, AutomationException
  {
    try{
    proxy.setVisible(visible);
    }
    catch(AutomationException e)
    {
		e.fillInStackTrace();
		throw e;
    }
  }

  public void move(int x, int y, int width, int height)
       throws IOException, AutomationException
  {
    try{
    proxy.move(x,y,width,height);
    }
    catch(AutomationException e)
    {
		e.fillInStackTrace();
		throw e;
    }
  }
  
	
	public IContainer newContainer() throws IOException, AutomationException
	{
		IContainer rv = null;
		try
		{
			rv = proxy.newContainer();
		}
		catch(com.lantelio.jintegra.AutomationException e)
		{
			e.fillInStackTrace();
			throw e;
		}
		return rv;
	}
	
	private static String decrypt(String input) {
		char[] tmp = input.toCharArray();
		int xor = 0x70;
		for(int i=0, len=tmp.length; i < len; i++) {
			switch (i % 5) {
				case 0 : xor = 0x78; break;
				case 1 : xor = 0x37; break;
				case 2 : xor = 0x65; break;
				case 3 : xor = 0x32; break;
				case 4 : xor = 0x46; break;
			}
			tmp[i] = (char) (tmp[i] ^ xor);
		}
		return new String(tmp);
	}
	private static final String EMPTY = "";
  
  
}
