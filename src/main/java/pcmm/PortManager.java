/*
 * Finds the PCMM device by probing all serial ports at once, and keeps one connection that the
 * whole program shares. acquire builds a single manager on first use, which picks SerialLink or
 * AltSerialLink by port type, and then runs searchPorts. searchPorts starts a PortProbeThread for
 * each serial port, counts them in openCount, and polls until the static connected flag is set,
 * the count falls to zero or about 11 s pass. On success it hands the link to AppState.terminal,
 * runs the firmware test and writes '6'; otherwise it drops the link. Either way it then tells
 * each probe in the map to stop, and disconnect closes the link and clears the shared state.
 */
package pcmm;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.JLabel;

import sirius.Settings;

/**
 * keeps track of ports opened and closed
 */
public final class PortManager {

  private String portName;
  /**
   * The link and the connected flag are static, so they outlive any one search and are read and
   * written through the synchronized accessors.
   */
  private static Connection connection = null;
  private static boolean connected = false;
  private JLabel label = null;
  /**
   * Number of probe threads started and not yet counted down through decrementOpenCount; the wait
   * loop in searchPorts keeps polling while it is above zero.
   */
  private int openCount = 0;
  /**
   * Probe threads keyed by port name. Entries are never removed, so a later search replaces the
   * entry for the same port and the final loop stops every probe still in the map.
   */
  Map probes = new HashMap();
  SerialSettings settings = new SerialSettings();
  private static PortManager instance = null;
  int portType;
  int probeCount = 0;
  /**
   * Set for the length of a search; a second call on this manager during that time returns null at
   * once instead of starting more probes.
   */
  private boolean searching = false;

  public final synchronized String getPortName() {
    return portName;
  }

  public final synchronized void setPortName(String portName) {
    this.portName = portName;
  }

  public final synchronized int getOpenCount() {
    return openCount;
  }

  public final synchronized void decrementOpenCount() {
    openCount--;
  }

  private synchronized void incrementOpenCount() {
    openCount++;
  }

  public final synchronized JLabel getLabel() {
    return label;
  }


  static synchronized Connection getConnection() {
    return connection;
  }

  public static synchronized void setConnection(Connection connection) {
    PortManager.connection = connection;
  }

  public static synchronized void setConnected(boolean connected) {
    PortManager.connected = connected;
  }

  public static synchronized boolean isConnected() {
    return connected;
  }

  /**
   * The first call fixes the port type and label for the rest of the program; later calls reuse
   * that manager and ignore both arguments. Returns the link only if a probe connected, else null.
   */
  public static Connection acquire(int portType, JLabel label) {
    if (instance == null)
      instance = new PortManager(portType, label);
    return instance.searchPorts();
  }

  private PortManager(int portType, JLabel label) {
    this.label = label;
    this.portType = portType;
    if (portType == 0)
      setConnection(new SerialLink(settings));
    else
      setConnection(new AltSerialLink(settings));
  }

  private Connection searchPorts() {

    if (searching)
      return null;
    searching = true;
    // A failed search or a disconnect drops the link, so the next search makes a new one.
    if (getConnection() == null)
      setConnection(portType == 0 ? new SerialLink(settings) : new AltSerialLink(settings));
    Enumeration portList = CommPortIdentifier.getPortIdentifiers();

    CommPortIdentifier portId;

    sirius.tools.Log.logger.log(Level.INFO, "start test");
    String searchText = "Hledam zarizeni PCMM... ";
    if (getLabel() != null)
      getLabel().setText(searchText);
    List array = new ArrayList();
    sirius.tools.Log.logger.log(Level.INFO, "t3");
    while (portList.hasMoreElements()) {
      array.add(portList.nextElement());
    }
    sirius.tools.Log.logger.log(Level.INFO, "t4");
    // one probe thread per serial port
    for (int index = array.size(); index > 0; index--) {

      portId = (CommPortIdentifier) array.get(index - 1);

      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        // The count is raised before the thread starts, so the wait loop still sees this probe
        // even if it finishes at once.
        incrementOpenCount();
        PortProbeThread probe = new PortProbeThread(this, portId);
        probes.put(portId.getName(), probe);
        probe.start();

        try {
          // Staggers probe starts by 200 ms each, so with four serial ports the last probe starts
          // about 600 ms after the first.
          Thread.sleep(200);
        } catch (InterruptedException inEx) {
          sirius.tools.Log.logger.log(Level.WARNING, inEx.getLocalizedMessage());
        }
      }
    }
    sirius.tools.Log.logger.log(Level.INFO, "t5");
    // wait until a probe connects, all probes give up or the wait runs out
    probeCount = 0;
    while (getOpenCount() > 0 && !isConnected()) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException inEx) {
        sirius.tools.Log.logger.log(Level.WARNING, inEx.getLocalizedMessage());
      }
      searchText += ".";

      sirius.tools.Log.logger.log(Level.INFO, "t5a1");
      if (getLabel() != null)
        getLabel().setText(searchText);
      sirius.tools.Log.logger.log(Level.INFO, "t5a2");
      // At most 22 passes of 500 ms, about 11 s, in each search.
      if (probeCount++ > 20)
        break;
    }
    sirius.tools.Log.logger.log(Level.INFO, "t5b");
    // Without a connection, the link is dropped, so the search returns null.
    if (!isConnected())
      setConnection(null);

    Set set = probes.entrySet();
    Iterator i = set.iterator();
    sirius.tools.Log.logger.log(Level.INFO, "t6");
    // Only a connected link is handed to the terminal and firmware-tested; the '6' command is
    // written after the test has finished.
    if (isConnected()) {
      try {
        AppState.terminal.connection = getConnection();
        sirius.tools.Log.logger.log(Level.INFO, "Firmware test");
        UploadFirmware up = new UploadFirmware();
        if (getLabel() != null)
          up.testFirmware(AppState.terminal.connection, getLabel());
        else
          up.testFirmware(AppState.terminal.connection, null);
        // Blocks until the firmware test clears its running flag, polling every 100 ms.
        while (up.running) {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException ex)
          {

            ex.printStackTrace();
          }
        }
        getConnection().getOutput().write('6');
      }
      catch (IOException ex)
      {

        sirius.tools.Log.logger.log(Level.INFO, "exception = " + ex.getMessage());
        // A write failure closes the link and clears connected, so the label check below skips the
        // connected text and the method returns null.
        disconnect();
      }
      if (getLabel() != null && isConnected())
      getLabel().setText(Settings.getMessages().getString("GlassesConnected"));
    }
    else {
      if (getLabel() != null)
      {
        try
        {
          // The 3 s pause runs only when a label is shown, leaving the dotted search text visible
          // before the failure message replaces it.
          Thread.sleep(3000);
        }
        catch (InterruptedException ex)
        {

          ex.printStackTrace();
        }
        sirius.tools.Log.logger.log(Level.INFO, Settings.getMessages().getString("GlassesNotConnected"));
        getLabel().setText(Settings.getMessages().getString("GlassesNotConnected"));
      }
    }

    sirius.tools.Log.logger.log(Level.INFO, "t7");
    while (i.hasNext()) {

      Map.Entry entry = (Map.Entry) i.next();
      PortProbeThread probe = (PortProbeThread) entry.getValue();

      sirius.tools.Log.logger.log(Level.INFO, "kill:" + probe.getPortId().getName());
      // Sets the stop flag and also interrupts the thread, so a probe blocked in sleep or wait is
      // woken as well.
      probe.setStopped(true);
      probe.interrupt();
    }
    searching = false;
    Connection result = getConnection();
    sirius.tools.Log.logger.log(Level.INFO, "end of test");
    return result;
  }

  /**
   * Requires a current connection and a created manager. Returns null so callers can write
   * connection = PortManager.disconnect() to drop their own reference in one step.
   */
  public static Connection disconnect() {
    getConnection().close();
    if (instance.getLabel() != null)
      instance.getLabel().setText(Settings.getMessages().getString("GlassesNotConnected"));
    setConnected(false);
    setConnection(null);
    return null;
  }
}
