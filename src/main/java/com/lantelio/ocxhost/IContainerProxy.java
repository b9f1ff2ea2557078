package com.lantelio.ocxhost;

import com.lantelio.jintegra.AuthInfo;
import com.lantelio.jintegra.AutomationException;
import com.lantelio.jintegra.Dispatch;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * The client side of IContainer: each member is called by name through the object's IDispatch.
 */
public class IContainerProxy extends Dispatch implements IContainer
{
  /** Activates the container class clsid on host. */
  public IContainerProxy(String clsid, String host, AuthInfo authInfo)
    throws UnknownHostException, IOException
  {
    super(clsid, host, authInfo);
  }

  /** Calls an existing container object (a Dispatch, a reference to one, or a Java object to export). */
  public IContainerProxy(Object obj) throws IOException
  {
    super(obj);
  }

  public Object create(String progid) throws IOException, AutomationException
  {
    return call("create", new Object[] {progid});
  }

  public void setVisible(boolean visible) throws IOException, AutomationException
  {
    // Primitive arguments are boxed because the call takes an Object array.
    call("setVisible", new Object[] {Boolean.valueOf(visible)});
  }

  public void move(int x, int y, int width, int height) throws IOException, AutomationException
  {
    call("move", new Object[] {new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
  }

  public IContainer newContainer() throws IOException, AutomationException
  {
    Object rv = call("newContainer", new Object[0]);
    // Wrapping the result lets the new container's members also be called by name; a null result
    // stays null.
    return rv == null ? null : new IContainerProxy(rv);
  }

  /** Calls the member name; an object without it fails as COM's would, with DISP_E_MEMBERNOTFOUND. */
  private Object call(String name, Object[] args) throws IOException
  {
    try
    {
      return invokeMethodByName(name, args);
    }
    catch (NoSuchMethodException e)
    {
      // 0x80020003 is DISP_E_MEMBERNOTFOUND; the reflective message is kept as its text.
      throw new AutomationException(0x80020003L, e.getMessage());
    }
  }
}
