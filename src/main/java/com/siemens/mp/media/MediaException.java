package com.siemens.mp.media;

/**
 * Tells that a Player could not do what was asked of it.
 */
public class MediaException extends Exception
{
  public MediaException()
  {
    super();
  }

  public MediaException(String reason)
  {
    super(reason);
  }
}
