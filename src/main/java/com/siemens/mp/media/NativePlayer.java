/*
 * Plays sound through native routines, and the player also serves as its own volume control and
 * time base. A constructor fixes the sound type and the source: either a stream with a MIME type,
 * or a location whose extension picks a MIDI type and whose prefix picks local file, HTTP or
 * resource access. prefetch copies a non-file source into a byte array, or into a file named by
 * filename when the input is large or memory runs out. start passes the array or the file name to
 * a native play call, with the loop count and the volume. State moves from UNREALIZED to REALIZED,
 * PREFETCHED and STARTED, and falls back through stop, deallocate and close. Events go out through
 * the static native addSoundEvent, and all players share one static NativePlayerListener.
 */
package com.siemens.mp.media;

import com.siemens.mp.io.File;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class NativePlayer implements Player, VolumeControl, TimeBase
{

  /**
   * Source stream, set by a constructor or opened in prefetch; prefetch, stop, deallocate and
   * endOfMedia set it to null once they finish with it.
   */
  private InputStream instream = null;
  /**
   * URL still to be read; null for stream players and local-file players, and after prefetch
   * spills the data to a file.
   */
  private String      location = null;
  /**
   * Name given to playSoundFile and to the file prefetch writes; for a stream it is the stream's
   * hash code plus an extension, e.g. 12345.wav.
   */
  private String      filename = null;
  /**
   * In-memory copy made by prefetch when the input fits in MAX_BUFFER_SIZE.
   */
  private byte[]      sound_data = null;

  private int  type     = SOUND_UNKNOWN;  // Format of file to be played
  private int  protocol = PROT_UNKNOWN;   // Where to read input
  /**
   * Passed to the native play calls; setLoopCount stores -1 (loop forever) as 0.
   */
  private int  loopcount = 1;
  /**
   * Level from 0 to 100 kept by setLevel; start passes 0 instead while muted.
   */
  private int  volume    = 50;
  /**
   * start, stop, endOfMedia and deallocate compare this with < and >, which relies on the Player
   * constants rising from UNREALIZED through REALIZED and PREFETCHED to STARTED.
   */
  private int  state     = UNREALIZED;
  private boolean is_muted  = false;

  private static final int SOUND_UNKNOWN = -1;
  private static final int SOUND_WAVE = 0;
  private static final int SOUND_MIDI = 1;
  private static final int SOUND_MIDI_INT = 2;
  private static final int SOUND_TONE = 3;

  private static final int PROT_UNKNOWN = -1;
  private static final int PROT_RESOURCE = 0;
  private static final int PROT_FILE = 1;
  private static final int PROT_HTTP = 2;

  private static final String AUDIO_MIDI = "audio/x-mid";
  private static final String AUDIO_WAVE = "audio/x-wav";
  private static final String AUDIO_TONE = "audio/x-tone-seq";

  /**
   * Input whose available() is above 1024 bytes goes to a file; input of 1024 bytes or less stays
   * in memory.
   */
  private static final int INPUT_BUFFER_SIZE = 1024;
  private static final int MAX_BUFFER_SIZE = 1024;

  /**
   * The static block opens debug.log only when this is true, and trace writes only while debugOut
   * is set.
   */
  private static boolean debug = false;
  private static OutputStream debugOut = null;

  /**
   * A single dispatcher shared by all players, created by the first addPlayerListener call.
   */
  private static NativePlayerListener listener = null;

  static
  {
    // Native setup runs once, when the class loads, before any player exists.
    init();
    if(debug)
    {
      try
      {
        // If the open fails, debugOut stays null and trace stays silent.
        debugOut = ((StreamConnection) Connector.open("file://debug.log")).openOutputStream();
      }
      catch(IOException e)
      {

      }
    }
  }

  /**
   * The content type must match one of the three MIME strings exactly, or a MediaException is
   * thrown. protocol stays PROT_UNKNOWN and location stays null, so prefetch copies from this
   * stream.
   */
  public NativePlayer(InputStream instream, String contentType) throws MediaException, IOException
  {
    this.instream = instream;
    location = null;
    if(contentType.equals(AUDIO_WAVE))
    {
      type = SOUND_WAVE;
      // The hash code gives a file name in case prefetch has to spill the data to a file.
      filename = instream.hashCode() + ".wav";
    }
    else if(contentType.equals(AUDIO_MIDI))
    {
      type = SOUND_MIDI;
      filename = instream.hashCode() + ".mid";
    }
    else if(contentType.equals(AUDIO_TONE))
    {
      type = SOUND_TONE;
      filename = instream.hashCode() + ".seq";
    }
    else
    {
      throw new MediaException("Unknown content type");
    }
  }

  /**
   * Only names ending in .mid or .si3 are accepted; e.g. "/sounds/a.mid" gives filename a.mid and
   * SOUND_MIDI, while a .wav name throws.
   */
  public NativePlayer(String location) throws MediaException, IOException
  {
    this.location = location;
    // With no slash, lastIndexOf returns -1, so the whole location becomes the name.
    filename = location.substring(location.lastIndexOf('/') + 1);
    if(filename != null)
    {
      if(filename.endsWith(".mid"))
      {
        type = SOUND_MIDI;
      }
      else if(filename.endsWith(".si3"))
      {
        type = SOUND_MIDI_INT;
      }
      else
      {
        throw new MediaException("Content not supported");
      }
    }

    // Clearing location for local paths makes prefetch skip the copy, and start then plays the
    // file by name.
    if(location.startsWith("file:") || location.startsWith("storage:"))
    {
      trace("playing local file");
      this.location = null;
      protocol = PROT_FILE;
    }
    else if(type == SOUND_MIDI || type == SOUND_MIDI_INT || type != SOUND_WAVE || File.exists(filename) != 1)
    {

    }
    else
    {
      trace("cached file found");
      this.location = null;
      protocol = PROT_FILE;
    }

    if(this.location != null)
    {
      if(location.startsWith("http:"))
      {
        protocol = PROT_HTTP;
      }
      else
      {
        this.location = "resource://" + location;
        protocol = PROT_RESOURCE;
      }
      // The connection is kept so that prefetch, stop or endOfMedia can close it later.
      inputconn = (InputConnection) Connector.open(this.location);
      instream = inputconn.openInputStream();
    }

    if(this.location != null)
    {
      trace("location: " + this.location);
    }
    trace("filename: " + filename);
  }

  /**
   * Only UNREALIZED moves to REALIZED; other states stay as they are, and a closed player throws.
   */
  public void realize() throws MediaException
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }

    if(state == UNREALIZED)
    {
      state = REALIZED;
    }

    trace("Player.realize()");
  }

  /**
   * Connection behind instream when the player opened it; each release path closes it and sets it
   * to null.
   */
  InputConnection inputconn = null;

  /**
   * Copies the sound into memory or into a file and always releases the input connection. State
   * becomes PREFETCHED only if no exception escaped. PROT_FILE players skip the copy, and so does
   * a stream player whose sound is already in memory.
   */
  public void prefetch() throws MediaException
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }

    byte[] buffer = null;
    StreamConnection connection = null;
    int available = -1;
    int bufsize = 0;
    int nread = 0;
    OutputStream out = null;


    trace("Player.prefetch()");

    // realize runs whenever the state is not REALIZED, even when already PREFETCHED or STARTED,
    // and leaves those states unchanged.
    if(state != REALIZED)
    {
      realize();
    }

    try
    {
      // A resource or HTTP player keeps its location, so each prefetch reads again, reopening the
      // stream from location if an earlier call released it.
      if(protocol != PROT_FILE && (location != null || sound_data == null))
      {
        if(instream == null)
        {
          inputconn = (InputConnection) Connector.open(location);
          instream = inputconn.openInputStream();
        }
        // available() is taken as the size, e.g. 5000 available spills to a file. The copy buffer
        // is always 1024 bytes, as a stream may not have its data available yet (HTTP).
        available = instream.available();
        bufsize = Math.min(available, INPUT_BUFFER_SIZE);
        trace("filesize: " + available);
        trace("available system memory: " + Runtime.getRuntime().freeMemory());
        // e.g. 1024 available stays in memory and 1025 goes to a file; a stream reporting 0 also
        // takes the memory path, and the OutOfMemoryError handler catches data that then grows too
        // large.
        if(available > MAX_BUFFER_SIZE)
        {
          // more than buffersize, we need to store to file
          if(File.spaceAvailable() < available)
          {
            // Space is checked again after deleteSoundFiles, and the copy is refused only if there
            // is still too little.
            deleteSoundFiles();
          }
          if(available > File.spaceAvailable())
          {
            throw new MediaException("Unable to store sound data");
          }
          trace("store data in filesystem");
          //open connection to file
          connection = (StreamConnection) Connector.open("file://" + filename);
          out = ((OutputConnection) connection).openOutputStream();
        }
        else
        {
          trace("store data in bytearray stream");
          // smaller than buffersize, so just store in memory
          out = new ByteArrayOutputStream(bufsize);
        }
        // read in data from inputstream
        buffer = new byte[INPUT_BUFFER_SIZE];
        // The loop stops when read returns -1 or 0; a failing read jumps to the IOException
        // handler.
        while((nread = instream.read(buffer)) > 0)
        {
          out.write(buffer, 0, nread);
          trace(nread + " bytes written");
        }
        // connection is null exactly on the memory path, so out is a ByteArrayOutputStream here.
        if(connection == null)
        {
          sound_data = ((ByteArrayOutputStream) out).toByteArray();
        }
        else
        {
          // The data is file-backed only once it is all written.
          protocol = PROT_FILE;
        }
        out.close();
        // Clearing out stops the finally block from closing it a second time.
        out = null;
      }
    }
    catch(IOException e)
    {
      trace("IOException when reading data");
      // reading failed, release the connection; sound is not played
      try
      {
        if(inputconn != null)
        {
          inputconn.close();
        }
        instream = null;
        inputconn = null;
      }
      catch(IOException ex)
      {

      }
      // The finally block still runs and releases the rest; state is left unchanged.
      throw new MediaException("Error reading data");
    }
    catch(OutOfMemoryError e)
    {
      // the in-memory buffer ran out of memory, store the data to file instead
      OutputStream fileOut = null;
      // Moves the data held in memory to the file and goes on copying the stream from its current
      // read position.
      StreamConnection fileConnection = null;
      trace("No memory. Storing file");
      try
      {
        // On the file path out is a file stream, so this cast fails and the ClassCastException
        // handler reports No data.
        ByteArrayOutputStream bytes = (ByteArrayOutputStream) out;
        fileConnection = (StreamConnection) Connector
            .open("file://" + filename);
        //save buffer from bytearrayoutputstream and last read data
        byte[] memoryData = bytes.toByteArray();

        if(instream.available() > File.spaceAvailable())
        {
          deleteSoundFiles();
        }
        if(instream.available() > File.spaceAvailable())
        {
          // unable to store anything
          throw new MediaException("Unable to store sound data");
        }

        // open file out stream
        fileOut = ((OutputConnection) fileConnection).openOutputStream();
        // and store content from ramstream
        fileOut.write(memoryData);
        // These are the nread bytes from the read whose write to memory ran out of memory.
        fileOut.write(buffer, 0, nread);

        trace((memoryData.length + nread) + " written");
        // and continue storing the rest of the stuff in inputStream
        while((nread = instream.read(buffer)) > 0)
        {
          fileOut.write(buffer, 0, nread);
          trace(nread + " written");
        }

        // all data has been stored, switch to file playback
        fileConnection.close();
        // start now plays by filename, and with location cleared a later prefetch does not read
        // again.
        protocol = PROT_FILE;
        location = null;
      }
      catch(IOException e1)
      {
        trace("Couldn't write file");
        throw new MediaException("Couldn't write to file");
      }
      catch(ClassCastException e1)
      {
        trace("No data to write");
        throw new MediaException("No data");
      }
      catch(Throwable e1)
      {
        trace(e1.toString());
        throw new MediaException("Unknown error");
      }
      finally 
      {
        try
        {
          trace("closing files");
          if(fileOut != null)
          {
            fileOut.close();
          }
          if(fileConnection != null)
          {
            fileConnection.close();
          }
        }
        catch(IOException ex)
        {
          // try finish
        }
      }
    }
    catch(Throwable e)
    {
      // A MediaException thrown inside the try, such as the space check's, also lands here and is
      // rethrown as Unknown error.
      trace(e.toString());
      throw new MediaException("Unknown error");
    }
    // in every case, ensure the connections are closed
    finally 
    {
      try
      {
        if(out != null)
        {
          out.close();
        }
      }
      catch(IOException ex)
      {

      }
      try
      {
        if(connection != null)
        {
          connection.close();
        }
      }
      catch(IOException ex)
      {

      }
      try
      {
        if(inputconn != null)
        {
          inputconn.close();
        }
      }
      catch(IOException ex)
      {

      }
      // The stream references are dropped even when the copy failed.
      instream = null;
      inputconn = null;
    }

    instream = null;
    connection = null;
    inputconn = null;
    // A STARTED player that is prefetched again drops back to PREFETCHED here.
    state = PREFETCHED;
  }

  public void start() throws MediaException
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }

    trace("Player.start ()");

    if(state < PREFETCHED)
    {
      prefetch();
    }

    if(state < PREFETCHED)
    {
      throw new IllegalStateException();
    }

    boolean played = false;
    // Mute takes effect only here: the stored volume is kept and 0 is passed instead.
    int playVolume = is_muted ? 0 : volume;
    // PROT_FILE covers both local files and data spilled by prefetch, and both are played by name.
    if(protocol == PROT_FILE)
    {
      if(filename != null)
      {
        trace("playSoundFile(" + filename + ")");
        played = playSoundFile(filename, type, loopcount, playVolume);
        if(played)
        {
          state = STARTED;
        }
      }
      else
      {
        trace("Nothing to play");
        throw new MediaException("Nothing to play");
      }
    }
    else
    {
      if(sound_data == null)
      {
        throw new MediaException("No data");
      }
      switch(type)
      {
      case SOUND_WAVE:
      case SOUND_MIDI:
      case SOUND_MIDI_INT:
        trace("Playing data");
        played = playSoundData(sound_data, type, loopcount, playVolume);
        if(played)
        {
          state = STARTED;
        }
        break;
      // The stream constructor accepts tone sequences, but they cannot be played.
      case SOUND_TONE:
        throw new MediaException("Not supported");
      // An unknown type leaves played false, and the check below reports that as an error.
      default:
        break;
      }
    }
    // When a native call returns false, the state stays PREFETCHED.
    if(!played)
    {
      trace("Error playing sound");
      throw new MediaException("Error trying to play sound");
    }
  }

  /**
   * NativePlayerListener calls this on END_OF_MEDIA, before the listeners hear of it; it releases
   * the input and moves STARTED back to PREFETCHED without calling stopSound or sending an event.
   */
  void endOfMedia()
  {
    trace("End of Media");
    try
    {
    if(inputconn != null)
    {
      inputconn.close();
    }
    }
    catch(IOException e)
    {
      
    }
    instream = null;
    inputconn = null;
    if(state > PREFETCHED)
    {
      state = PREFETCHED;
    }
  }

  /**
   * Releases any open input and calls stopSound; STOPPED is sent only when the player was STARTED,
   * so stopping an idle player sends nothing.
   */
  public void stop()
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }
    try
    {
      if(inputconn != null)
      {
        inputconn.close();
      }
    }
    catch(IOException e)
    {

    }
    instream = null;
    inputconn = null;
    stopSound();
    if(state == STARTED)
    {
      addSoundEvent(NativePlayerListener.STOPPED);
    }
    if(state > PREFETCHED)
    {
      state = PREFETCHED;
    }
  }

  /**
   * stop runs first, so a started player also sends STOPPED. debugOut is static, so closing it
   * here turns tracing off for every player.
   */
  public void deallocate()
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }
    stop();
    try
    {
      if(inputconn != null)
      {
        inputconn.close();
      }
    }
    catch(IOException e)
    {

    }
    try
    {
      if(debugOut != null)
      {
        debugOut.close();
      }
    }
    catch(IOException e)
    {

    }
    instream = null;
    inputconn = null;
    debugOut = null;
    // PREFETCHED or STARTED returns to REALIZED; sound_data and protocol are kept, so a later
    // prefetch can skip the copy.
    if(state > REALIZED)
    {
      state = REALIZED;
    }
  }

  /**
   * Closing twice does nothing; the CLOSED event is sent after deallocate has run.
   */
  public void close()
  {
    if(state == CLOSED)
    {
      return;
    }

    deallocate();

    state = CLOSED;

    addSoundEvent(NativePlayerListener.CLOSED);
  }

  /**
   * Seeking is not supported: a realized player gets MediaException, while UNREALIZED or CLOSED
   * gets IllegalStateException.
   */
  public long setMediaTime(long mediaTime) throws MediaException
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      throw new MediaException();
    }

    throw new IllegalStateException();
  }

  /**
   * Media time is never known; any realized state returns TIME_UNKNOWN.
   */
  public long getMediaTime()
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      return TIME_UNKNOWN;
    }

    throw new IllegalStateException();
  }

  public int getState()
  {
    return state;
  }

  public long getDuration()
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      return TIME_UNKNOWN;
    }

    throw new IllegalStateException();
  }

  public String getContentType()
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      String contentType = null;
      switch(type)
      {
      case SOUND_WAVE:
        contentType = AUDIO_WAVE;
        break;
      // Both MIDI types report audio/x-mid.
      case SOUND_MIDI:
      case SOUND_MIDI_INT:
        contentType = AUDIO_MIDI;
        break;
      case SOUND_TONE:
        contentType = AUDIO_TONE;
        break;
      default:
        break;
      }
      return contentType;
    }

    throw new IllegalStateException();
  }

  /**
   * e.g. 3 is stored as 3 and -1 as 0, while 0 throws; values below -1 are stored unchanged.
   */
  public void setLoopCount(int loopcount)
  {
    if(state != STARTED && state != CLOSED)
    {
      if(loopcount == 0)
      {
        throw new IllegalArgumentException("setLoopCount(" + loopcount + ")");
      }
      else if(loopcount == -1)
      {
        this.loopcount = 0;
      }
      else
      {
        this.loopcount = loopcount;
      }
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  /**
   * Each call adds an entry that pairs the listener with this player, so adding a listener twice
   * delivers each event to it twice.
   */
  public void addPlayerListener(PlayerListener listener)
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }

    if(NativePlayer.listener == null)
    {
      NativePlayer.listener = new NativePlayerListener();
    }

    NativePlayer.listener.addListener(listener, this);
  }

  /**
   * Removes the listener's entries for every player, not only for this one.
   */
  public void removePlayerListener(PlayerListener listener)
  {
    if(state == CLOSED)
    {
      throw new IllegalStateException();
    }

    if(NativePlayer.listener != null)
    {
      NativePlayer.listener.removeListener(listener);
    }
  }

  public static NativePlayerListener getPlayerListener()
  {
    return listener;
  }

  /**
   * The player itself is the only control and acts as the VolumeControl.
   */
  public Control[] getControls()
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      return new Control[] {
        this
      };
    }

    throw new IllegalStateException();
  }

  public Control getControl(String controlType)
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      // Any name containing VolumeControl matches, short or fully qualified; a null name throws
      // NullPointerException.
      if(controlType.indexOf("VolumeControl") >= 0)
      {
        return this;
      }
      else
      {
        return null;
      }
    }

    throw new IllegalStateException();
  }

  /**
   * Nothing reaches the native layer here; start reads the flag.
   */
  public void setMute(boolean is_muted)
  {
    this.is_muted = is_muted;
  }

  public boolean isMuted()
  {
    return is_muted;
  }

  /**
   * Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0. VOLUME_CHANGED is sent only when the
   * clamped value differs, but setVolume is called every time, even while muted.
   */
  public int setLevel(int volume)
  {
    if(volume < 0)
    {
      volume = 0;
    }
    if(volume > 100)
    {
      volume = 100;
    }
    if(this.volume != volume)
    {
      addSoundEvent(NativePlayerListener.VOLUME_CHANGED);
    }
    this.volume = volume;
    setVolume(volume);
    return volume;
  }

  public int getLevel()
  {
    return volume;
  }

  /**
   * While debugOut is open, each message is echoed to System.out and appended as one line; write
   * errors are ignored.
   */
  private static void trace(String message)
  {
    try
    {
      if(debugOut != null)
      {
        System.out.println(message);
        String line = message + '\n';
        debugOut.write(line.getBytes());
      }
    }
    catch(IOException ex)
    {
    }
  }

  /**
   * By default the player is its own time base, and its getTime always returns 0.
   */
  private TimeBase timeBase = this;

  /**
   * Allowed only in REALIZED or PREFETCHED; the time base is stored as given.
   */
  public void setTimeBase(TimeBase timeBase) throws MediaException
  {
    if(state != STARTED && (state != UNREALIZED && state != CLOSED))
    {
      this.timeBase = timeBase;
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  public TimeBase getTimeBase()
  {
    if(state != UNREALIZED && state != CLOSED)
    {
      return timeBase;
    }

    throw new IllegalStateException();
  }

  public long getTime()
  {
    return 0;
  }

  private native static void init();

  private native boolean playSoundFile(
    String filename,
    int type,
    int loops,
    int volume
  ) throws MediaException;

  private native boolean playSoundData(
    byte[] data,
    int type,
    int loops,
    int volume
  ) throws MediaException;

  private native byte[] convertMidiData(byte[] data) throws MediaException;

  private native boolean convertMidiFile(String source, String target);

  private native void deleteSoundFiles();

  public native static void setVolume(int volume);

  public native static void stopSound();

  public native static void addSoundEvent(int event);
}
