/*
 * Plain holder for one public string field named key.
 */
package net.sourceforge.UI.bean;

public class CookieBean {

    public String key;

}
