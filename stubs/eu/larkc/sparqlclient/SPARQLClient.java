// Stand-in for the LarKC SPARQL client (eu.larkc.sparqlclient.SPARQLClient),
// written for this project: it sends a query to a LarKC endpoint over HTTP.
package eu.larkc.sparqlclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SPARQLClient {

  private String endpoint;

  public SPARQLClient(String endpoint) {
    this.endpoint = endpoint;
  }

  /** GETs endpoint/sparql/?query=... and returns the body of the answer. */
  public String askQuery(String query) throws IOException {
    URL url = new URL(endpoint + "/sparql/?query=" + URLEncoder.encode(query, "UTF-8"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read = in.read(buffer);
      while(read != -1) {
        body.write(buffer, 0, read);
        read = in.read(buffer);
      }
      in.close();
      return body.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}
