/*
 * Pairs a lookup key with a download URL. XSellLocalDatasource builds keys as package-jurisdiction
 * and matches them by substring, and both datasources create one instance per JSON entry.
 */
package domain.xsell;

public class XsellData {
    private String appJurisdiction;
    private String url;

    public XsellData() {
    }

    public XsellData(String appJurisdiction, String url) {
        this.appJurisdiction = appJurisdiction;
        this.url = url;
    }

    public String getAppJurisdiction() {
        return appJurisdiction;
    }

    public void setAppJurisdiction(String appJurisdiction) {
        this.appJurisdiction = appJurisdiction;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
