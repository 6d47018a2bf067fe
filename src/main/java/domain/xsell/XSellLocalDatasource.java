/*
 * Resolves a download URL for an app package in a jurisdiction from an in-memory list of XsellData
 * entries. load() fills the list by parsing the bundled xsell.json asset, and setJurisdictions()
 * replaces it with a copy of a given list. getSideloadUrl() can find entries only after one of
 * them has run, and isLoaded() reports whether any entry exists.
 */
package domain.xsell;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.Log;

public class XSellLocalDatasource {
    private final Context mContext;
    private final Gson mGson;
    private List<XsellData> mJurisdictionDownloadUrls = new ArrayList<>();

    public XSellLocalDatasource(Context context, Gson gson) {
        mContext = context;
        mGson = gson;
    }

    public String getSideloadUrl(String jurisdiction, String appPackage) {
        // Builds the lookup key as package-jurisdiction, so package "com.game" with "uk" gives
        // "com.game-uk". Matching is by substring, in list order, so the first entry whose key
        // contains that text wins.
        jurisdiction = formatPackageWithJurisdiction(jurisdiction, appPackage);
        for (XsellData jurisdictionDownloadUrl : mJurisdictionDownloadUrls) {
            if (jurisdictionDownloadUrl.getAppJurisdiction().contains(jurisdiction)) {

                return jurisdictionDownloadUrl.getUrl();
            }
        }
        // Falls back to "com.game-international" for the same package. If that is also absent, the
        // call throws IllegalArgumentException.
        jurisdiction = formatPackageWithJurisdiction("international", appPackage);
        for (XsellData jurisdictionDownloadUrl : mJurisdictionDownloadUrls) {
            if (jurisdictionDownloadUrl.getAppJurisdiction().contains(jurisdiction)) {
                return jurisdictionDownloadUrl.getUrl();
            }
        }
        throw new IllegalArgumentException("Package not found!");
    }

    public boolean isLoaded() {
        return mJurisdictionDownloadUrls.size() > 0;
    }

    public void load() {
        try {
            InputStream is = mContext.getAssets().open("xsell.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonData = new String(buffer, "UTF-8");
            // The asset must be a flat JSON object of string keys to string values, since a
            // non-string value fails the cast. That failure, or any read or parse failure, is only
            // logged, and entries already appended stay in the list.
            LinkedTreeMap jurisdictionMap = mGson.fromJson(jsonData, LinkedTreeMap.class);
            Set<Map.Entry> entrySet = jurisdictionMap.entrySet();
            for (Map.Entry entry : entrySet) {
                XsellData jurisdictionData = new XsellData((String) entry.getKey(), (String) entry.getValue());
                mJurisdictionDownloadUrls.add(jurisdictionData);
            }
        } catch (Exception ex) {
            Log.d(ex);
        }
    }

    @NonNull
    private String formatPackageWithJurisdiction(String jurisdiction, String appPackage) {
        return String.format("%s-%s", appPackage, jurisdiction);
    }

    public void setJurisdictions(List<XsellData> xsellData) {
        mJurisdictionDownloadUrls = new ArrayList<>(xsellData);
    }
}
