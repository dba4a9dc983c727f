/*
 * Holds one search hit on a document whose title encodes a gene id and a PubMed id, and renders it
 * as an HTML-tagged line. The constructor splits the title into those two ids. getPubmedDate and
 * toString look up the publication date by PubMed id in the shared Constants.pubmedToDate map and
 * format it as day/month/year.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;

import java.util.Set;

public class DocumentHit{

  private int documentId;

  private String documentTitle;

  private String renderedDocumentText;
  
  private Set<String> hitTexts;
  
  private String pubmedTitle;
  
  private String geneName;
  
  private String geneId;
  
  private String pubmedId;

  public static String formatDate(String date){
    // Expects an eight-digit yyyyMMdd string, so "20120315" becomes "15/03/2012"; input shorter
    // than six characters throws StringIndexOutOfBoundsException.
    return date.substring(6) + "/" + date.substring(4, 6) + "/" + date.substring(0,4); 
  }

  public int getDocumentId() {
    return documentId;
  }

  public String getDocumentTitle() {
    return documentTitle;
  }

  public String getRenderedDocumentText() {
    return renderedDocumentText;
  }
  
  public Set<String> getHitTexts(){
    return hitTexts; 
  }
  
  public String getPubmedId(){
    return pubmedId; 
  }
  /* Get pubmed title
   * 
   */
  public String getPubmedTitle(){
    return pubmedTitle;
  }
  
  public String getPubmedDate(){
    Long pubdate = Constants.pubmedToDate.get(getPubmedId());
    if(pubdate == null)
      return null;
    // Appending "" turns the Long into its decimal digits so formatDate can slice them.
    return formatDate(pubdate + "");
  }
  
  /* Get gene id 
   * 
   */
  public String getGeneId(){
    return geneId; 
  }
  /* Get gene name from index
   * 
   */  
  public String getGeneName(){
    return geneName;
  }
  
  public String toString(){
    Long pubdate = Constants.pubmedToDate.get(getPubmedId());
    StringBuffer pubMetadataStr = new StringBuffer();
    if(pubdate != null){
      pubMetadataStr.append("[<b>Date:</b> " + formatDate(pubdate + "") + "]");
    }else{
      pubMetadataStr.append("[<b>Date:</b> Unknown]");
    }
    
    // Each missing value becomes "Unknown" rather than being left out.
    if(getPubmedTitle() != null)
      pubMetadataStr.append(" [<b>Pubmed title:</b>" + getPubmedTitle() + "]");
    else
      pubMetadataStr.append(" [<b>Pubmed title:</b> Unknown]");
    
    if(getGeneName() != null){
      pubMetadataStr.append(" [<b>Gene ID:</b>" + getGeneId() +" <b>Name:</b>"+ getGeneName() +"]"); 
    }else{
      // The gene id is printed even when no gene name is known.
      pubMetadataStr.append(" [<b>Gene ID:</b>" + getGeneId() +"]"); 
    }
    return  pubMetadataStr.toString()+ " " + getRenderedDocumentText();
  }
  
  public DocumentHit(int documentId, String documentTitle,
          String renderedDocumentText, Set<String> hitTexts, String pubmedTitle, String geneName) {
    this.documentId = documentId;
    this.documentTitle = documentTitle;
    this.renderedDocumentText = renderedDocumentText;
    this.hitTexts = hitTexts;
    this.pubmedTitle = pubmedTitle;
    this.geneName = geneName;    
    // title has the form <geneId>.<pubmedId>.<...>
    int index = this.documentTitle.indexOf('.');
    // For example, "123.456.xml" gives geneId "123" and pubmedId "456"; a title with fewer than
    // two dots makes substring throw.
    geneId = this.documentTitle.substring(0,index);
    pubmedId = this.documentTitle.substring(index+1, this.documentTitle.indexOf('.', index+1));
  }
}
