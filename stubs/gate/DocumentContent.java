// Stand-in for GATE's gate.DocumentContent, written for this project.
package gate;

public class DocumentContent {

  private String text;

  DocumentContent(String text) {
    this.text = text;
  }

  public DocumentContent getContent(Long start, Long end) {
    // Bad offsets throw StringIndexOutOfBoundsException here, unlike GATE, which throws
    // InvalidOffsetException.
    return new DocumentContent(text.substring(start.intValue(),
            end.intValue()));
  }

  public Long size() {
    return Long.valueOf(text.length());
  }

  public String toString() {
    return text;
  }
}
