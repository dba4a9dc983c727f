package gate.lifesci.scoring;

import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

/** A service that gathers knowledge and keeps it in its folder. */
@SuppressWarnings("rawtypes")
public abstract class KnowledgeService {

  protected String name;

  /** not written into details.xml: load sets it again */
  public transient XmlMap data;

  public KnowledgeService(String name, PersistenceStrategy strategy) {
    this.name = name;
    this.data = new XmlMap(strategy);
  }

  public abstract float getPercentageDone();

  public abstract void runService() throws Exception;
}
