package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's file: connection scheme, served through MicroEmulator's Connector:
 * "file://NAME" is NAME in the file area, the working directory. Writing creates or replaces it.
 */
public class Connection implements ConnectionImplementation, StreamConnection
{
  private java.io.File file;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
  {
    file = new java.io.File(name.substring("file://".length()));
    return this;
  }

  public InputStream openInputStream() throws IOException
  {
    return new FileInputStream(file);
  }

  public DataInputStream openDataInputStream() throws IOException
  {
    return new DataInputStream(openInputStream());
  }

  public OutputStream openOutputStream() throws IOException
  {
    return new FileOutputStream(file);
  }

  public DataOutputStream openDataOutputStream() throws IOException
  {
    return new DataOutputStream(openOutputStream());
  }

  public void close()
  {
  }
}
