package com.siemens.mp.media.control;

import com.siemens.mp.media.Control;

/**
 * Controls the volume of a Player: a level from 0 to 100, and mute.
 */
public interface VolumeControl extends Control
{
  void setMute(boolean mute);

  boolean isMuted();

  int setLevel(int level);

  int getLevel();
}
