/*
 * Startup-screen payload with an image version tag and the picture URL to load.
 */
package net.sourceforge.UI.bean;

public class RootImgBean {

    public String version;
    public String picUrl;
}
