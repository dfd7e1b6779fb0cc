import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.NativePlayer;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.FileInputStream;
import java.util.Vector;

/**
 * Plays a sound as a phone application does: "Play LOCATION", or "Play FILE CONTENT-TYPE" for a
 * caller's stream. Prints each event, and ends after the sound and the player's close.
 */
public class Play implements PlayerListener
{
  private final Vector events = new Vector();

  public synchronized void playerUpdate(Player player, String event, Object eventData)
  {
    System.out.println("event: " + event);
    events.addElement(event);
    notifyAll();
  }

  private synchronized void await(String event) throws InterruptedException
  {
    while(!events.contains(event) && !events.contains(ERROR))
    {
      wait();
    }
  }

  public static void main(String[] args) throws Exception
  {
    Play play = new Play();
    try
    {
      Player player = args.length > 1
          ? new NativePlayer(new FileInputStream(args[0]), args[1])
          : new NativePlayer(args[0]);
      player.addPlayerListener(play);
      player.start();
      play.await(END_OF_MEDIA);
      player.close();
      play.await(CLOSED);
    }
    catch(MediaException e)
    {
      System.out.println(e.getMessage());
    }
  }
}
