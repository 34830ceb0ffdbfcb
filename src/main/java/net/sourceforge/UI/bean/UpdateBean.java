/*
 * Update-config payload, all strings; forceUpdate is compared with "1" and "0".
 */
package net.sourceforge.UI.bean;

public class UpdateBean {

    public String forceUpdate;
    public String versionName;
    public String versionCode;
    public String versionContent;
    public String downloadApp;
}
