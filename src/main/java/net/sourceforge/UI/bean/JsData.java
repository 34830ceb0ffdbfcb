/*
 * Holds a set-meal id, an order number and a callback string.
 */
package net.sourceforge.UI.bean;

public class JsData {

    public String setmealId;
    public String orderNum;
    public String callback;

}
