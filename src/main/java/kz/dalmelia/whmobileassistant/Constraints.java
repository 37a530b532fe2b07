/*
 * Compile-time switches and strings for the app, plus a helper that turns the functional version
 * into a name suffix.
 */
package kz.dalmelia.whmobileassistant;

public class Constraints {
    static final boolean SYNC_EXCHANGE = false;
    static final boolean USE_SERIALS = false;
    static final boolean USE_ADDRESSES = false;
    static final String APK_NAME = "WHMobileAssistant.apk";
    static final String APK_VERSION = "v.3.N053945";
    static final String DOWNLOAD_URL = "https://vendor.example/whma/" + APK_NAME;
    static final boolean FOR_HnM = false;

    static final String GLOBAL_SERVER= "vendor.example/whma";

    enum FuncVersion {fvCommon, fvDoc};

    static final  FuncVersion FUNC_VERSION= FuncVersion.fvCommon;

    /**
     * Returns ".docs" when FUNC_VERSION is fvDoc and an empty string otherwise. With the current
     * fvCommon value, it returns an empty string.
     */
    static String getFuncVersion(){
        StringBuilder sb= new StringBuilder();
        if (FUNC_VERSION == FuncVersion.fvDoc) sb.append(".docs");
        return sb.toString();
    }
}
