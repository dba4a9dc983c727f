// Stand-in for GATE's gate.Factory, written for this project: creates
// resources by reflection and reads documents (GATE XML, inline XML or text).
package gate;

import gate.creole.ResourceInstantiationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class Factory {

  public static Resource createResource(String className)
          throws ResourceInstantiationException {
    try {
      // Only runs the no-argument constructor, unlike GATE, which also applies default parameters
      // and calls init() on the new resource.
      return (Resource)Class.forName(className).getDeclaredConstructor()
              .newInstance();
    } catch(Exception e) {
      throw new ResourceInstantiationException(e);
    }
  }

  public static Document newDocument(URL url)
          throws ResourceInstantiationException {
    return newDocument(url, "UTF-8");
  }

  public static Document newDocument(URL url, String encoding)
          throws ResourceInstantiationException {
    String text;
    try {
      InputStream in = url.openStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for(int n = in.read(buf); n >= 0; n = in.read(buf)) {
        bytes.write(buf, 0, n);
      }
      in.close();
      text = new String(bytes.toByteArray(), encoding);
    } catch(IOException e) {
      throw new ResourceInstantiationException(e);
    }
    String path = url.getPath();
    Document doc = new Document(path.substring(path.lastIndexOf('/') + 1));
    XmlHandler handler = new XmlHandler(doc);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.newSAXParser().parse(new InputSource(new StringReader(text)),
              handler);
      doc.setContent(handler.text.toString());
    } catch(Exception e) {
      // not XML: plain text, no annotations
      doc = new Document(doc.getName());
      doc.setContent(text);
    }
    return doc;
  }

  public static Corpus newCorpus(String name)
          throws ResourceInstantiationException {
    // The name is ignored here, unlike GATE, whose new corpus carries the given name.
    return new Corpus();
  }

  /**
   * Empty body here, unlike GATE, which calls the resource's cleanup() when deleting it.
   */
  public static void deleteResource(Resource resource) {
  }

  /**
   * Reads a GATE XML document (root element GateDocument) or, for any other
   * root, an inline XML one whose elements go to the set "Original markups".
   */
  private static class XmlHandler extends DefaultHandler {

    Document doc;

    StringBuilder text = new StringBuilder();

    // GATE XML (true) or inline XML (false); null before the root element
    Boolean gateXml = null;

    // inline XML: open elements
    LinkedList<Object[]> open = new LinkedList<Object[]>();

    // GATE XML state
    boolean inText = false;

    StringBuilder value = new StringBuilder();

    String featureName;

    String featureValue;

    FeatureMap features;

    AnnotationSet set;

    Attributes annotation;

    XmlHandler(Document doc) {
      this.doc = doc;
    }

    // never fetch external DTDs or entities
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }

    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
      if(gateXml == null) gateXml = Boolean.valueOf(qName.equals("GateDocument"));
      if(!gateXml.booleanValue()) {
        FeatureMap attributes = new FeatureMap();
        for(int i = 0; i < atts.getLength(); i++) {
          attributes.put(atts.getQName(i), atts.getValue(i));
        }
        open.addFirst(new Object[] {Long.valueOf(text.length()), qName,
            attributes});
      } else if(qName.equals("TextWithNodes")) {
        inText = true;
      } else if(qName.equals("GateDocumentFeatures")) {
        features = doc.getFeatures();
      } else if(qName.equals("AnnotationSet")) {
        set = doc.getAnnotations(atts.getValue("Name"));
      } else if(qName.equals("Annotation")) {
        annotation = new AttributesImpl(atts);
        features = new FeatureMap();
      } else if(qName.equals("Name") || qName.equals("Value")) {
        value.setLength(0);
      }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
      if(!gateXml.booleanValue()) {
        Object[] element = open.removeFirst();
        doc.getAnnotations("Original markups").add((Long)element[0],
                Long.valueOf(text.length()), (String)element[1],
                (FeatureMap)element[2]);
      } else if(qName.equals("TextWithNodes")) {
        inText = false;
      } else if(qName.equals("Name")) {
        featureName = value.toString();
      } else if(qName.equals("Value")) {
        featureValue = value.toString();
      } else if(qName.equals("Feature")) {
        features.put(featureName, featureValue);
      } else if(qName.equals("Annotation")) {
        set.add(Long.valueOf(annotation.getValue("StartNode")),
                Long.valueOf(annotation.getValue("EndNode")),
                annotation.getValue("Type"), features);
      }
    }

    public void characters(char[] ch, int start, int length) {
      if(!gateXml.booleanValue() || inText) {
        text.append(ch, start, length);
      } else {
        value.append(ch, start, length);
      }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
      characters(ch, start, length);
    }
  }
}
