package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

import java.io.IOException;

/**
 * The interface of a control container: it creates controls by ProgID, shows and places its
 * window, and makes new containers.
 */
public interface IContainer
{
  Object create(String progid) throws IOException, AutomationException;

  void setVisible(boolean visible) throws IOException, AutomationException;

  void move(int x, int y, int width, int height) throws IOException, AutomationException;

  /**
   * IContainerProxy wraps the returned object in a new proxy, and gives null when the call returns
   * null.
   */
  IContainer newContainer() throws IOException, AutomationException;
}
