/*
 * Declares the player contract used by the phone's media API: lifecycle calls move a player
 * between the integer states below, and the remaining methods cover timing, loop count, listeners
 * and controls.
 */
package com.siemens.mp.media;

/**
 * A player of the phone's media API. The states are ordered: CLOSED, UNREALIZED, REALIZED,
 * PREFETCHED, STARTED.
 */
public interface Player
{
  /**
   * The values rise by 100 from CLOSED to STARTED, so a state can be checked for being at least
   * REALIZED with a plain comparison.
   */
  int CLOSED = 0;
  int UNREALIZED = 100;
  int REALIZED = 200;
  int PREFETCHED = 300;
  int STARTED = 400;
  long TIME_UNKNOWN = -1;

  void realize() throws MediaException;

  void prefetch() throws MediaException;

  void start() throws MediaException;

  void stop();

  void deallocate();

  void close();

  void setTimeBase(TimeBase master) throws MediaException;

  TimeBase getTimeBase();

  long setMediaTime(long now) throws MediaException;

  long getMediaTime();

  int getState();

  long getDuration();

  String getContentType();

  void setLoopCount(int count);

  void addPlayerListener(PlayerListener playerListener);

  void removePlayerListener(PlayerListener playerListener);

  Control[] getControls();

  Control getControl(String controlType);
}
