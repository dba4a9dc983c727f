// Stand-in for GATE's gate.Corpus, written for this project.
package gate;

import java.util.ArrayList;

public class Corpus extends ArrayList<Document> implements Resource {
}
