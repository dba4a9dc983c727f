package gate.lifesci.scoring;

import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

/**
 * A scoring experiment: a name, its context (e.g. the keyword groups) and the
 * data it keeps in its folder.
 */
@SuppressWarnings("rawtypes")
public abstract class ScoreService {

  protected String name;

  protected Object context;

  /** not written into details.xml: load sets it again */
  protected transient XmlMap data;

  public ScoreService(String name, String[] context, PersistenceStrategy strategy) {
    this.name = name;
    this.context = context;
    this.data = new XmlMap(strategy);
  }

  public abstract float getPercentageDone();

  public abstract void runService() throws Exception;
}
