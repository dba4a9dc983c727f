// Stand-in for GATE's gate.AnnotationSet, written for this project.
package gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AnnotationSet implements Iterable<Annotation> {

  private List<Annotation> annotations = new ArrayList<Annotation>();

  private boolean sorted = true;

  public AnnotationSet get(String type) {
    AnnotationSet result = new AnnotationSet();
    for(Annotation a : this) {
      if(a.getType().equals(type)) {
        result.annotations.add(a);
      }
    }
    return result;
  }

  public int size() {
    return annotations.size();
  }

  // in start offset order, then end offset, then insertion order
  public Iterator<Annotation> iterator() {
    if(!sorted) {
      Collections.sort(annotations, new Comparator<Annotation>() {
        public int compare(Annotation a, Annotation b) {
          int c = a.getStartNode().getOffset().compareTo(
                  b.getStartNode().getOffset());
          if(c != 0) return c;
          return a.getEndNode().getOffset().compareTo(
                  b.getEndNode().getOffset());
        }
      });
      sorted = true;
    }
    return annotations.iterator();
  }

  public Integer add(Long start, Long end, String type, FeatureMap features) {
    annotations.add(new Annotation(start, end, type, features));
    sorted = false;
    // Returns this set's size minus one, a per-set count, unlike GATE, whose annotation ids are
    // unique across all sets of a document.
    return Integer.valueOf(annotations.size() - 1);
  }
}
