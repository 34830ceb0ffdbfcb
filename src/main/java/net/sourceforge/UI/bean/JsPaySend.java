/*
 * Plain holder for a single result string.
 */
package net.sourceforge.UI.bean;

public class JsPaySend {

    public String result;

}
