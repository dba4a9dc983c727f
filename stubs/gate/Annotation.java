// Stand-in for GATE's gate.Annotation, written for this project.
package gate;

public class Annotation {

  private String type;

  private FeatureMap features;

  private Node startNode;

  private Node endNode;

  Annotation(Long start, Long end, String type, FeatureMap features) {
    this.type = type;
    this.features = features;
    // Each annotation gets fresh Node objects with no id here, unlike GATE, where nodes are
    // numbered and shared by annotations at one offset.
    this.startNode = new Node(start);
    this.endNode = new Node(end);
  }

  public String getType() {
    return type;
  }

  public FeatureMap getFeatures() {
    return features;
  }

  public Node getStartNode() {
    return startNode;
  }

  public Node getEndNode() {
    return endNode;
  }
}
