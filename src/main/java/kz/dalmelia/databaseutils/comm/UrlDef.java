package kz.dalmelia.databaseutils.comm;

/**
 * A service address: one string of host and path ("http://" is assumed when no protocol is given),
 * or host, path, protocol and port apart.
 */
public class UrlDef {
    private final String url;

    public UrlDef(String url) {
        this.url = url.contains("://") ? url : "http://" + url;
    }

    public UrlDef(String host, String path, String protocol, int port) {
        this(protocol + "://" + host + (port > 0 ? ":" + port : "") + path);
    }

    public String getUrl() {
        return url;
    }
}
