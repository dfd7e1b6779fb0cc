/*
 * Passes integer sound event codes on to registered PlayerListener objects. Each registration
 * stores a listener together with its player. event maps a code to its PlayerListener event name
 * and calls every registered listener with that listener's own player. On END_OF_MEDIA it first
 * lets each entry's player release its input through NativePlayer.endOfMedia. NativePlayer keeps a
 * single instance that all its players share.
 */
package com.siemens.mp.media;

import java.util.Enumeration;
import java.util.Vector;

public class NativePlayerListener
{
  Player parent;     // parent Player reference
  boolean running;

  Vector listeners = new Vector(2);

  /**
   * Integer event codes; event translates each one to the matching PlayerListener name.
   */
  final static int NO_EVENT = -1;
  final static int STARTED = 0;
  final static int STOPPED = 1;
  final static int END_OF_MEDIA = 2;
  final static int DURATION_UPDATED = 3;
  final static int DEVICE_UNAVAILABLE = 4;
  final static int VOLUME_CHANGED = 5;
  final static int ERROR = 6;
  final static int CLOSED = 7;

  NativePlayerListener()
  {

  }

  void addListener(PlayerListener listener, Player player)
  {
    listeners.addElement(new ListenerContainer(player, listener));
  }

  void removeListener(PlayerListener listener)
  {
    // walk backwards so removals don't skip the following entry
    for(int i = listeners.size() - 1; i >= 0; i--)
    {
      ListenerContainer container = (ListenerContainer)listeners.elementAt(i);
      if(listener == container.listener)
      {
        listeners.removeElementAt(i);
      }
    }
  }

  public void event(int eventType)
  {
    String eventName = null;

    // An unknown code, NO_EVENT included, leaves eventName null, and nothing is delivered.
    switch(eventType)
    {
    case STARTED:
      eventName = PlayerListener.STARTED;
      break;
    case STOPPED:
      eventName = PlayerListener.STOPPED;
      break;
    case END_OF_MEDIA:
      eventName = PlayerListener.END_OF_MEDIA;
      break;
    case DURATION_UPDATED:
      eventName = PlayerListener.DURATION_UPDATED;
      break;
    case DEVICE_UNAVAILABLE:
      eventName = PlayerListener.DEVICE_UNAVAILABLE;
      break;
    case VOLUME_CHANGED:
      eventName = PlayerListener.VOLUME_CHANGED;
      break;
    case ERROR:
      eventName = PlayerListener.ERROR;
      break;
    case CLOSED:
      eventName = PlayerListener.CLOSED;
      break;
    }

    if(eventName != null)
    {
      // A copy, so a listener that removes itself in playerUpdate() does not skip the next one.
      Enumeration enumeration = ((Vector) listeners.clone()).elements();
      while(enumeration.hasMoreElements())
      {
        ListenerContainer container = (ListenerContainer)enumeration.nextElement();
        if(container != null)
        {
          // endOfMedia runs once for each entry, so a player with two listeners is reset twice,
          // each time just before its listener is told. The cast expects a NativePlayer, and a
          // failure is caught and printed.
          if(eventType == END_OF_MEDIA)
          {
            try
            {
              System.out.println("Stop");
              ((NativePlayer)container.player).endOfMedia();
            }
            catch(Exception e)
            {
              System.out.println("Exception");
            }
          }
          // The event carries no data object.
          container.listener.playerUpdate(container.player, eventName, null);
        }
      }
    }
  }

  /**
   * Pairs a listener with the player handed to it in playerUpdate.
   */
  class ListenerContainer
  {
    Player player;
    PlayerListener listener;

    ListenerContainer(Player player, PlayerListener listener)
    {
      this.player = player;
      this.listener = listener;
    }
  }
}
