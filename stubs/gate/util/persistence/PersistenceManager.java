// Stand-in for GATE's gate.util.persistence.PersistenceManager, written for
// this project. In this stand-in a saved application is a Java-serialised
// object: write an instance of your own gate.CorpusController implementation
// (which must be Serializable) with an ObjectOutputStream, and this reads it
// back with an ObjectInputStream.
package gate.util.persistence;

import gate.util.GateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class PersistenceManager {

  public static Object loadObjectFromFile(File file) throws GateException {
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch(IOException e) {
      throw new GateException(e);
    } catch(ClassNotFoundException e) {
      throw new GateException(e);
    }
  }
}
