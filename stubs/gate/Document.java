// Stand-in for GATE's gate.Document, written for this project:
// a text, its features and its named annotation sets.
package gate;

import java.util.HashMap;
import java.util.Map;

public class Document implements Resource {

  private String name;

  private FeatureMap features = new FeatureMap();

  private DocumentContent content;

  private AnnotationSet defaultSet = new AnnotationSet();

  private Map<String, AnnotationSet> namedSets =
          new HashMap<String, AnnotationSet>();

  Document(String name) {
    this.name = name;
  }

  void setContent(String text) {
    this.content = new DocumentContent(text);
  }

  public String getName() {
    return name;
  }

  public FeatureMap getFeatures() {
    return features;
  }

  public AnnotationSet getAnnotations() {
    return defaultSet;
  }

  public AnnotationSet getAnnotations(String name) {
    // Only null selects the default set here, while GATE's document implementation also maps an
    // empty name to it.
    if(name == null) return defaultSet;
    AnnotationSet set = namedSets.get(name);
    if(set == null) {
      set = new AnnotationSet();
      namedSets.put(name, set);
    }
    return set;
  }

  public DocumentContent getContent() {
    return content;
  }
}
