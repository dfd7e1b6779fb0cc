package com.siemens.mp.media;

/**
 * Receives the events of a Player. A phone application implements it and hands it to
 * Player.addPlayerListener().
 */
public interface PlayerListener
{
  String STARTED = "started";
  String STOPPED = "stopped";
  String END_OF_MEDIA = "endOfMedia";
  String DURATION_UPDATED = "durationUpdated";
  String DEVICE_UNAVAILABLE = "deviceUnavailable";
  String VOLUME_CHANGED = "volumeChanged";
  String ERROR = "error";
  String CLOSED = "closed";

  void playerUpdate(Player player, String event, Object eventData);
}
