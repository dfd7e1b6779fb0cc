package com.siemens.mp.io;

/**
 * The phone's file area: the program's working directory.
 */
public class File
{
  /**
   * Returns 1 when the named file is in the file area, 0 otherwise.
   */
  public static int exists(String name)
  {
    return new java.io.File(name).isFile() ? 1 : 0;
  }

  /**
   * Returns the free bytes of the file area, at most Integer.MAX_VALUE.
   */
  public static int spaceAvailable()
  {
    return (int) Math.min(new java.io.File(".").getUsableSpace(), Integer.MAX_VALUE);
  }
}
