package com.lantelio.ocxhost;

import java.util.Vector;

/**
 * Stand-in for the Windows COM server that Container is generated for: a container
 * application that creates ActiveX controls in its own windows. It can't be had here, so this
 * plain Java object has the members Container calls and keeps the state they set; exported by
 * the runtime's own server half, new Container(Object) calls it through IDispatch over loopback.
 * It draws nothing and its "controls" only remember their ProgID.
 */
public class OcxHost
{
  private boolean visible;
  private int x, y, width, height;
  /** The controls and containers created in this one. */
  private final Vector children = new Vector();

  public Object create(String progid)
  {
    Control c = new Control(progid);
    children.addElement(c);
    return c;
  }

  public OcxHost newContainer()
  {
    OcxHost c = new OcxHost();
    children.addElement(c);
    return c;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void move(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getCount()
  {
    return children.size();
  }

  /** A control this container created. */
  public static class Control
  {
    private final String progid;

    Control(String progid)
    {
      this.progid = progid;
    }

    public String getProgid()
    {
      return progid;
    }
  }
}
