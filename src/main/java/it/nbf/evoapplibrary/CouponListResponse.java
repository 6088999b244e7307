/*
 * Parses one block of a paged coupon list reply into CouponRecord rows appended to a list the
 * caller supplies, in the same way as the client list. HostData and ApplicationData must each
 * appear once with status 0, and entries with an empty code are skipped. Real rows are flagged
 * "S", and one empty row flagged "N" is added when the list holds fewer than totalRecords. The
 * caller's list then becomes the coupons field, shared by both.
 */
package it.nbf.evoapplibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CouponListResponse {
  /**
   * Paging counts from ApplicationData; nextBlock is blockNumber plus one, or 1 if the reply isn't
   * read that far.
   */
  private Integer totalRecords = 0;
  private Integer totalBlocks = 0;
  private Integer blockNumber = 0;
  private Integer recordsPerBlock = 0;
  private Integer nextBlock = 1;
  private String appError = "";
  private String hostError = "";
  /**
   * Replaced by the caller's list once the host status is 0.
   */
  private List<CouponRecord> coupons = new LinkedList<>();
  private SharedPreferences preferences;

  public CouponListResponse(Document content, AppActivity context, List<CouponRecord> coupons) {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    NodeList el = content.getElementsByTagName("HostData");
    XmlReader xmlReader = new XmlReader();
    // Exactly one HostData element is needed; otherwise the caller's list is untouched and the
    // errors stay empty.
    if (el.getLength() == 1) {
      Element ln = (Element)el.item(0);
      if (xmlReader.readValue(ln, "HD_stato").equals("0")) {
        el = content.getElementsByTagName("ApplicationData");
        if (el.getLength() == 1) {
          ln = (Element)el.item(0);
          if (xmlReader.readValue(ln, "AD_stato").equals("0")) {
            // Integer.parseInt throws NumberFormatException on a count that isn't a plain integer,
            // ending the constructor.
            this.totalRecords = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordtot"));
            this.totalBlocks = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocchitot"));
            this.blockNumber = Integer.parseInt(xmlReader.readValue(ln, "AD_numblocco"));
            this.recordsPerBlock = Integer.parseInt(xmlReader.readValue(ln, "AD_numrecordblocco"));
            this.nextBlock = this.blockNumber + 1;
            // Only the first matching array element is walked, and only its direct children.
            NodeList arrCouponList = ln.getElementsByTagName("AD_ArrayOf_couponlist");
            // A reply without the array element, or with an empty one, adds no coupons.
            if (arrCouponList.getLength() > 0 && arrCouponList.item(0).hasChildNodes()) {
              Node currCouponList = arrCouponList.item(0).getFirstChild();
              while(true) {
                if (currCouponList == null) {
                  break;
                }
                // Text nodes between entries are skipped.
                if (currCouponList.getNodeType() == Node.ELEMENT_NODE) {
                  Element currCouponListElement = (Element)currCouponList;
                  // Entries with an empty code are skipped.
                  if (!xmlReader.readValue(currCouponListElement, "AD_codice").equals("")) {
                    coupons.add(new CouponRecord(
                        xmlReader.readValue(currCouponListElement, "AD_codice"), 
                        xmlReader.readValue(currCouponListElement, "AD_titolo"), 
                        xmlReader.readValue(currCouponListElement, "AD_sottotitolo"), 
                        xmlReader.readValue(currCouponListElement, "AD_barcode"), 
                        xmlReader.readValue(currCouponListElement, "AD_tipo"), 
                        xmlReader.readValue(currCouponListElement, "AD_prezzointero"), 
                        xmlReader.readValue(currCouponListElement, "AD_prezzoscontato"), 
                        xmlReader.readValue(currCouponListElement, "AD_pubblicita"), 
                        xmlReader.readValue(currCouponListElement, "AD_percsconto"), 
                        xmlReader.readValue(currCouponListElement, "AD_validitautilizzoal"), 
                        xmlReader.readValue(currCouponListElement, "AD_cap"), 
                        xmlReader.readValue(currCouponListElement, "AD_citta"), 
                        xmlReader.readValue(currCouponListElement, "AD_prov"), 
                        "S"));
                  }
                }
                currCouponList = currCouponList.getNextSibling();
              }
            }
            // E.g. 10 in the list with totalRecords 25 adds the placeholder, while 25 of 25, or an
            // empty list, does not. The size includes whatever the caller's list already held.
            if (coupons.size() > 0 && coupons.size() < this.totalRecords) {
              coupons.add(new CouponRecord("", "", "", "", "", "", "", "", "", "", "", "", "", "N"));
            }
          } else {
            // Application failure: only the description is kept and no coupons are added.
            this.appError = xmlReader.readValue(ln, "AD_descr");
          }
        }
        // Runs for host status 0 even when ApplicationData is missing or reports an error.
        this.coupons = coupons;
      } else {
        // Description, newline, the lbl_errhd label, the absolute status zero-padded to four
        // digits (-7 gives "0007") and ")"; a non-numeric status makes parseInt throw.
        this.hostError = xmlReader.readValue(ln, "HD_descr") + "\n " + context.getString(context.getApplicationContext().getResources().getIdentifier("lbl_errhd", "string", context.getApplicationContext().getPackageName())) + String.format("%4s", String.format("%4s", Math.abs(Integer.parseInt(xmlReader.readValue(ln, "HD_stato")))).replace(' ', '0')) + ")";
      }
    } 
  }

  public String getHostError() {
    return this.hostError;
  }

  public String getAppError() {
    return this.appError;
  }

  public List<CouponRecord> getCoupons() {
    // Returns the list shared with the caller.
    return this.coupons;
  }
}
