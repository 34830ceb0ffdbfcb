/*
 * Plain holder for a code string and a result string.
 */
package net.sourceforge.UI.bean;

public class JsAuthSend {

    public String code;
    public String result;

}
