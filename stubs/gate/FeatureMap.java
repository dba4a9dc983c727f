// Stand-in for GATE's gate.FeatureMap, written for this project.
package gate;

import java.util.HashMap;

public class FeatureMap extends HashMap<Object, Object> {
}
