package com.siemens.mp.media;

/**
 * A source of time for a Player.
 */
public interface TimeBase
{
  long getTime();
}
