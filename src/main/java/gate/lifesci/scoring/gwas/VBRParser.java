/*
 * Converts an XML result document into CSV lines pairing each result's SNP identifier with its
 * prior score. main streams the file named by its first argument through writeVBR2CSV to standard
 * output; writeVBR2CSV parses the whole document into a DOM, then reads each result's direct
 * vbr:binding children.
 */
package gate.lifesci.scoring.gwas;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VBRParser {
  
  public static void main(String[] args) throws Exception {
    InputStream in = new FileInputStream(new File(args[0]));
    PrintStream out = System.out;
    writeVBR2CSV(in, out);
    out.flush();
    out.close();
  }
  
  public static void writeVBR2CSV(InputStream in, PrintStream out) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc =  builder.parse(in);
    
    // The factory is not namespace aware, so this matches the literal prefixed name "vbr:result".
    NodeList results = doc.getElementsByTagName("vbr:result");
    for(int i = 0; i < results.getLength(); i++) {
      Node r = results.item(i);
      // Both values reset for each result; a repeated binding name keeps the last one, and a
      // missing priorScore prints as "null".
      String snp = null;
      String score = null;
      NodeList bindings = r.getChildNodes();
      for(int j = 0; j < bindings.getLength(); j++) {
        Node b = bindings.item(j);
        if("vbr:binding".equals(b.getNodeName())) {
          NamedNodeMap attributes = b.getAttributes();
          if(attributes.getNamedItem("vbr:name").getNodeValue().equals("snpID")) {
            snp = b.getTextContent().trim();          
          }
          else if(attributes.getNamedItem("vbr:name").getNodeValue().equals("priorScore")) {
            score = b.getTextContent().trim();
          }
        }
      }
      // Keeps only the text after the last slash, so "a/b/rs123" gives "rs123"; with no slash,
      // lastIndexOf returns -1 and the whole string is kept.
      out.println(snp.substring(snp.lastIndexOf("/") + 1) + "," + score);
    }
  }

}
