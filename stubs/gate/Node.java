// Stand-in for GATE's gate.Node, written for this project.
package gate;

public class Node {

  private Long offset;

  Node(Long offset) {
    this.offset = offset;
  }

  public Long getOffset() {
    return offset;
  }
}
