package app.sesame;

import java.net.URI;

/**
 * Hosts of the outside services. One setting, the system property "sesame.local" or else the
 * environment variable SESAME_LOCAL (for example "http://127.0.0.1:8080"), points every one of them
 * at this machine: HTTP base URLs take its scheme, host and port and keep their path; other URIs
 * and bare host names keep their scheme and port and take its host. Without it, hosts stay as
 * given.
 */
public class ClientSettings {
    public static String apiHost;
    public static String mqttServerUri;

    public static String local(String target) {
        String setting = System.getProperty("sesame.local");
        if (setting == null || setting.isEmpty()) {
            setting = System.getenv("SESAME_LOCAL");
        }
        if (setting == null || setting.isEmpty() || target == null) {
            return target;
        }
        URI local = URI.create(setting.contains("://") ? setting : "http://" + setting);
        if (!target.contains("://")) {
            return local.getHost();
        }
        URI uri = URI.create(target);
        if (uri.getScheme().startsWith("http")) {
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            return local.getScheme() + "://" + local.getHost() + (local.getPort() < 0 ? "" : ":" + local.getPort()) + path + query;
        }
        return uri.getScheme() + "://" + local.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
    }
}
