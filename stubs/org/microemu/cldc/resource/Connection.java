package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's resource: connection scheme, served through MicroEmulator's Connector:
 * "resource://PATH" reads the class path resource PATH, with or without its leading slash.
 */
public class Connection implements ConnectionImplementation, InputConnection
{
  private String path;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
  {
    path = name.substring("resource://".length());
    if(path.startsWith("/"))
    {
      path = path.substring(1);
    }
    return this;
  }

  public InputStream openInputStream() throws IOException
  {
    InputStream in = Connection.class.getClassLoader().getResourceAsStream(path);
    if(in == null)
    {
      throw new ConnectionNotFoundException(path);
    }
    return in;
  }

  public DataInputStream openDataInputStream() throws IOException
  {
    return new DataInputStream(openInputStream());
  }

  public void close()
  {
  }
}
