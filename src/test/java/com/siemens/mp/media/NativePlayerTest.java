/*
 * Tests NativePlayer by driving players and checking two outputs: the events a Recorder receives,
 * and the lines written to System.out, which each test captures into a buffer in place of the
 * console. Players are registered through use(), and closeAll closes them, waits through drain()
 * for pending events, removes the recorder from NativePlayer's listener and restores the console.
 * Content comes from WAV bytes built in memory, the class path tune, or a local HTTP server whose
 * request count shows whether content was fetched again.
 */
package com.siemens.mp.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.siemens.mp.media.control.VolumeControl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of NativePlayer, run against the device stand-in (stubs/device.c) in the file area
 * target/file-area. The device's lines are read from System.out.
 */
public class NativePlayerTest
{
  private final Recorder events = new Recorder();
  /**
   * Filled once listen() redirects System.out; played() reads and empties it.
   */
  private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
  /**
   * Every player made through use(), so closeAll can close them all.
   */
  private final Vector players = new Vector();
  private PrintStream console;
  private HttpServer server;
  /**
   * Incremented by the server's handler on each request, so tests can tell a new download from
   * reuse of fetched bytes.
   */
  private final AtomicInteger requests = new AtomicInteger();

  /** Records the events it receives, in order. */
  static class Recorder implements PlayerListener
  {
    /**
     * Event names in arrival order; tests also read it directly, as with firstElement().
     */
    final Vector received = new Vector();

    /**
     * Synchronized with notifyAll so a thread blocked in await rechecks its count on every
     * arrival.
     */
    public synchronized void playerUpdate(Player player, String event, Object eventData)
    {
      received.addElement(event);
      notifyAll();
    }

    synchronized int count(String event)
    {
      return Collections.frequency(received, event);
    }

    /** Waits at most millis for the event's times-th arrival. */
    synchronized boolean await(String event, int times, long millis) throws InterruptedException
    {
      // The deadline is fixed once, so wakeups for other events do not stretch the total wait
      // beyond millis.
      long end = System.currentTimeMillis() + millis;
      while(count(event) < times && System.currentTimeMillis() < end)
      {
        // wait(0) would wait with no timeout, so the remaining time is kept at least 1 ms; when
        // the deadline has passed the loop condition ends the wait.
        wait(Math.max(1, end - System.currentTimeMillis()));
      }
      // Counted again, so false means only that the deadline passed before the times-th arrival.
      return count(event) >= times;
    }
  }

  @Before
  public void listen()
  {
    console = System.out;
    // Autoflush makes each printed line reach the buffer at once.
    System.setOut(new PrintStream(speaker, true));
  }

  @After
  public void closeAll() throws Exception
  {
    // Players are closed before drain(), so their CLOSED events arrive while the recorder is still
    // registered.
    for(int i = 0; i < players.size(); i++)
    {
      ((Player) players.elementAt(i)).close();
    }
    drain();
    // The listener is reached through a static method, not through a player, so the recorder is
    // taken off it here rather than left for the next test.
    NativePlayer.getPlayerListener().removeListener(events);
    System.setOut(console);
    if(server != null)
    {
      server.stop(0);
    }
  }

  /** Registers the test's listener on the first player; every player is closed after the test. */
  private NativePlayer use(NativePlayer player)
  {
    // Only the first player gets the recorder; everyRegistrationReceivesEveryEvent expects it to
    // count events of the other players too.
    if(players.isEmpty())
    {
      player.addPlayerListener(events);
    }
    players.addElement(player);
    return player;
  }

  /** Returns once every event posted before it has been delivered. */
  private void drain() throws InterruptedException
  {
    // Posts one more DURATION_UPDATED as a marker and waits for the count to rise by one, e.g.
    // from 2 to 3; this shows earlier events arrived as long as delivery keeps posting order.
    int markers = events.count(PlayerListener.DURATION_UPDATED);
    NativePlayer.addSoundEvent(NativePlayerListener.DURATION_UPDATED);
    assertTrue(events.await(PlayerListener.DURATION_UPDATED, markers + 1, 5000));
  }

  /** What the device printed since the last call. */
  private String played()
  {
    String lines = speaker.toString();
    speaker.reset();
    return lines;
  }

  private static byte[] wav(int frames) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Signed 8-bit mono at 8000 Hz is one byte per frame, so wav(500) holds 500 zero bytes after
    // the WAV header.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]),
        new AudioFormat(8000, 8, 1, true, false), frames), AudioFileFormat.Type.WAVE, out);
    return out.toByteArray();
  }

  private static byte[] tune() throws Exception
  {
    return NativePlayerTest.class.getResourceAsStream("/sounds/tune.mid").readAllBytes();
  }

  /** Serves the tune on 127.0.0.1 and returns its location. */
  private String serve() throws Exception
  {
    byte[] tune = tune();
    // Port 0 lets the system pick a free port, which serve() reads back to build the location.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tune.mid", exchange -> {
      requests.incrementAndGet();
      exchange.sendResponseHeaders(200, tune.length);
      exchange.getResponseBody().write(tune);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/tune.mid";
  }

  @Test
  public void smallStreamPlaysFromMemory() throws Exception
  {
    // The expected line carries the whole stream's length, header included; the tests show type 0
    // for WAV and type 1 for MIDI, and a default volume of 50.
    byte[] wav = wav(500);
    NativePlayer player = use(new NativePlayer(new ByteArrayInputStream(wav), "audio/x-wav"));
    player.start();
    assertEquals(Player.STARTED, player.getState());
    assertTrue(events.await(PlayerListener.END_OF_MEDIA, 1, 5000));
    assertEquals(PlayerListener.STARTED, events.received.firstElement());
    // After END_OF_MEDIA the player falls back from STARTED to PREFETCHED.
    assertEquals(Player.PREFETCHED, player.getState());
    assertTrue(played().contains("play " + wav.length + " bytes type 0 loops 1 volume 50"));
    // The stream was read to its end, so a second play of the same length after deallocate shows
    // the bytes were kept.
    player.deallocate();
    player.start();
    assertTrue(played().contains("play " + wav.length + " bytes"));
    // A stream with nothing available yet, as a network's, is read all the same.
    use(new NativePlayer(Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(wav))),
        "audio/x-wav")).start();
    assertTrue(played().contains("play " + wav.length + " bytes"));

    // An unsupported type fails at construction, while the tone sequence is accepted and fails
    // only at start with "Not supported".
    assertThrows(MediaException.class,
        () -> new NativePlayer(new ByteArrayInputStream(wav), "audio/mpeg"));
    NativePlayer tone = use(new NativePlayer(new ByteArrayInputStream(new byte[] {1, 2}),
        "audio/x-tone-seq"));
    assertEquals("Not supported", assertThrows(MediaException.class, tone::start).getMessage());
  }

  @Test
  public void largeStreamIsWrittenToTheFileAreaAndPlayedByName() throws Exception
  {
    // With 3000 frames the stream is expected in a file named by the stream's hashCode plus
    // ".wav", played by name, instead of from memory as with 500 frames.
    byte[] wav = wav(3000);
    InputStream in = new ByteArrayInputStream(wav);
    use(new NativePlayer(in, "audio/x-wav")).start();
    String name = in.hashCode() + ".wav";
    assertArrayEquals(wav, Files.readAllBytes(Paths.get(name)));
    assertTrue(played().contains("play " + name + " type 0"));
  }

  @Test
  public void localFileLocationPlaysFromTheFileArea() throws Exception
  {
    Files.write(Paths.get("local.mid"), tune());
    use(new NativePlayer("file://local.mid")).start();
    assertTrue(played().contains("play local.mid type 1"));

    // A missing file fails only at start, whereas a WAV location fails at construction with
    // "Content not supported".
    assertThrows(MediaException.class, use(new NativePlayer("file://missing.mid"))::start);
    assertEquals("Content not supported",
        assertThrows(MediaException.class, () -> new NativePlayer("file://x.wav")).getMessage());
  }

  @Test
  public void resourceAndHttpLocationsAreRead() throws Exception
  {
    // A location with no scheme is read from the class path and played from memory.
    use(new NativePlayer("/sounds/tune.mid")).start();
    assertTrue(played().contains("play " + tune().length + " bytes type 1"));
    NativePlayer http = use(new NativePlayer(serve()));
    http.start();
    http.start();
    assertTrue(played().contains("play " + tune().length + " bytes type 1"));
    // The second start reuses the fetched bytes, so the server sees one request.
    assertEquals(1, requests.get());
  }

  @Test
  public void lifecycle() throws Exception
  {
    NativePlayer player = use(new NativePlayer(serve()));
    // Fifty loops keep the tune playing until stop() is called.
    player.setLoopCount(50);
    player.start();
    player.stop();
    assertTrue(events.await(PlayerListener.STOPPED, 1, 5000));
    assertEquals(Player.PREFETCHED, player.getState());
    player.deallocate();
    assertEquals(Player.REALIZED, player.getState());
    player.start();
    // After deallocate the content is fetched again, making two requests in all, unlike the two
    // starts above.
    assertEquals(2, requests.get());

    player.close();
    player.close();
    drain();
    // The repeated close must not post a second CLOSED event.
    assertEquals(1, events.count(PlayerListener.CLOSED));
    assertThrows(IllegalStateException.class, player::start);
  }

  @Test
  public void everyRegistrationReceivesEveryEvent() throws Exception
  {
    Recorder other = new Recorder();
    NativePlayer first = use(new NativePlayer("file://a.mid"));
    NativePlayer second = use(new NativePlayer("file://b.mid"));
    first.addPlayerListener(other);
    second.addPlayerListener(other);
    // other is registered on both players, so one level change reaches it twice but the recorder
    // once.
    first.setLevel(10);
    drain();
    assertEquals(1, events.count(PlayerListener.VOLUME_CHANGED));
    assertEquals(2, other.count(PlayerListener.VOLUME_CHANGED));

    // Once other leaves first, the change on second is expected to reach the recorder but not
    // other.
    first.removePlayerListener(other);
    second.setLevel(20);
    drain();
    assertEquals(2, events.count(PlayerListener.VOLUME_CHANGED));
    assertEquals(2, other.count(PlayerListener.VOLUME_CHANGED));
  }

  @Test
  public void volumeIsClampedAndMutePlaysAtZero() throws Exception
  {
    NativePlayer player = use(new NativePlayer(new ByteArrayInputStream(wav(100)), "audio/x-wav"));
    player.realize();
    VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
    // The player itself serves as its VolumeControl.
    assertSame(player, volume);
    // Levels are clamped to 0 to 100; setting 0 again prints a third volume line but posts no
    // third VOLUME_CHANGED.
    assertEquals(100, volume.setLevel(150));
    assertEquals(0, volume.setLevel(-5));
    assertEquals(0, volume.setLevel(0));
    drain();
    assertEquals(2, events.count(PlayerListener.VOLUME_CHANGED));
    assertTrue(played().contains("volume 100\nvolume 0\nvolume 0\n"));

    volume.setLevel(70);
    // Muting plays at volume 0 while getLevel still returns the stored 70.
    volume.setMute(true);
    player.start();
    assertTrue(played().contains("loops 1 volume 0"));
    assertEquals(70, volume.getLevel());
  }

  @Test
  public void rules() throws Exception
  {
    NativePlayer si3 = use(new NativePlayer("file://tune.si3"));
    // setTimeBase needs at least REALIZED; an si3 location reports audio/x-mid and refuses
    // setMediaTime.
    assertThrows(IllegalStateException.class, () -> si3.setTimeBase(si3));
    si3.realize();
    si3.setTimeBase(si3);
    assertEquals("audio/x-mid", si3.getContentType());
    assertThrows(MediaException.class, () -> si3.setMediaTime(0));
    // A loop count of 0 is rejected, while -1 plays as "loops 0", giving no END_OF_MEDIA within
    // 600 ms until stop().
    assertThrows(IllegalArgumentException.class, () -> si3.setLoopCount(0));

    NativePlayer player = use(new NativePlayer(new ByteArrayInputStream(wav(100)), "audio/x-wav"));
    player.setLoopCount(-1);
    player.start();
    assertTrue(played().contains("loops 0"));
    // setTimeBase is also refused while STARTED.
    assertThrows(IllegalStateException.class, () -> player.setTimeBase(player));
    assertFalse(events.await(PlayerListener.END_OF_MEDIA, 1, 600));
    player.stop();
    assertTrue(events.await(PlayerListener.STOPPED, 1, 5000));
  }
}
