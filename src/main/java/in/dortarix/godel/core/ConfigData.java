/*
 * Serializable holder for three string values (ssid, token and version), each assigned through its
 * own setter.
 */
package in.dortarix.godel.core;

import java.io.Serializable;

public class ConfigData implements Serializable {

    private String ssid;
    private String token;
    private String version;

    public void setToken(String token) {
        this.token = token;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
