// Stand-in for the OPUS pipeline host, which is not rebuilt here. It serves a
// UserContext over CORBA on 127.0.0.1, the resource values of one resource file
// and the events named on its command line, starts QUARAREL.IngestValidate with
// -i <IOR> and exits with that process's exit status.
//
//   java -cp CLASSPATH OPUS.PipelineStandIn RESOURCE_FILE EVENT...
//
// EVENT: OSF:<dataset>:<data id>, OSF:<dataset>, REINIT, HALT, or any other
// word for an event of type OTHER. When the events are used up, poll gives HALT.
package OPUS;

import OPUS.OPUS_API.BB.BBEntryHelper;
import OPUS.OPUS_API.BB.BBEntryPOA;
import OPUS.OPUS_API.BB.BBStateInfo;
import OPUS.OPUS_API.Field;
import OPUS.OPUS_API.OPUSUSER.EVENT_TYPE;
import OPUS.OPUS_API.OPUSUSER.Event;
import OPUS.OPUS_API.OPUSUSER.KeyValPair;
import OPUS.OPUS_API.OPUSUSER.PipelineAppContext;
import OPUS.OPUS_API.OPUSUSER.PipelineAppContextHelper;
import OPUS.OPUS_API.OPUSUSER.PipelineAppContextPOA;
import OPUS.OPUS_API.OPUSUSER.UserContextPOA;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

public class PipelineStandIn extends UserContextPOA
{
  private final POA poa;
  private final String resourceFile;
  private final String[] events;

  PipelineStandIn(POA poa, String resourceFile, String[] events)
  {
    this.poa = poa;
    this.resourceFile = resourceFile;
    this.events = events;
  }

  public PipelineAppContext registerPipelineApp(String[] args)
  {
    return PipelineAppContextHelper.narrow(activate(new AppContext()));
  }

  /** The servant's own reference: _this would give the caller's within a request. */
  private org.omg.CORBA.Object activate(Servant servant)
  {
    try
    {
      return poa.id_to_reference(poa.activate_object(servant));
    }
    catch (Exception e)
    {
      throw new BAD_PARAM(e.toString());
    }
  }

  /** The KEY = value lines of the resource file, read afresh on each call. */
  private List<KeyValPair> readResources()
  {
    List<KeyValPair> pairs = new ArrayList<>();
    try
    {
      for (String line : Files.readAllLines(Paths.get(resourceFile)))
      {
        line = line.trim();
        int eq = line.indexOf('=');
        if (line.isEmpty() || line.startsWith("!") || eq < 0)
        {
          continue;
        }
        pairs.add(new KeyValPair(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
      }
    }
    catch (Exception e)
    {
      throw new BAD_PARAM("cannot read resource file " + resourceFile + ": " + e);
    }
    return pairs;
  }

  private class AppContext extends PipelineAppContextPOA
  {
    private int nextEvent = 0;

    public synchronized Event poll()
    {
      int eid = nextEvent + 1;
      String word = nextEvent < events.length ? events[nextEvent++] : "HALT";
      Event event = new Event(EVENT_TYPE.OTHER, eid, null, new Field[0][]);
      if (word.equals("HALT"))
      {
        event.theEventType = EVENT_TYPE.HALT;
      }
      else if (word.equals("REINIT"))
      {
        event.theEventType = EVENT_TYPE.REINIT;
      }
      else if (word.startsWith("OSF:"))
      {
        String[] parts = word.split(":");
        Field[] trigger = new Field[parts.length - 1];
        for (int i = 1; i < parts.length; i++)
        {
          trigger[i - 1] = new Field(i, parts[i]);
        }
        event.theEventType = EVENT_TYPE.OSF;
        event.bb = BBEntryHelper.narrow(activate(new Entry(new BBStateInfo(
                       new Field[] {new Field(1, "DATASET"), new Field(2, "DATA_ID")}))));
        event.triggers = new Field[][] {trigger};
      }
      return event;
    }

    public void closeEvent(String status, int eid)
    {
      System.out.println("closeEvent " + eid + " " + status);
      System.out.flush();
    }

    public String getResourceValue(String key)
    {
      for (KeyValPair pair : readResources())
      {
        if (pair.key.equals(key))
        {
          return pair.val;
        }
      }
      throw new BAD_PARAM("no resource value for " + key);
    }

    public KeyValPair[] getResourceClass(String pattern)
    {
      StringBuilder regex = new StringBuilder();
      for (String part : pattern.split("\\*", -1))
      {
        regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
      }
      List<KeyValPair> found = new ArrayList<>();
      for (KeyValPair pair : readResources())
      {
        if (pair.key.matches(regex.toString()))
        {
          found.add(pair);
        }
      }
      return found.toArray(new KeyValPair[0]);
    }
  }

  private static class Entry extends BBEntryPOA
  {
    private final BBStateInfo state;

    Entry(BBStateInfo state)
    {
      this.state = state;
    }

    public BBStateInfo getState()
    {
      return state;
    }
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.out.println("usage: OPUS.PipelineStandIn RESOURCE_FILE EVENT...");
      System.exit(2);
    }
    Properties props = new Properties();
    props.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
    ORB orb = ORB.init(new String[0], props);
    POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
    rootPOA.the_POAManager().activate();

    String[] events = java.util.Arrays.copyOfRange(args, 1, args.length);
    String ior = orb.object_to_string(new PipelineStandIn(rootPOA, args[0], events)._this(orb));

    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                         "QUARAREL.IngestValidate", "-i", ior)
                          .inheritIO().start();
    System.exit(process.waitFor());
  }
}
