/*
 * Pairs a type string with a PayOrder parameter object.
 */
package net.sourceforge.UI.bean;

import com.assessment.ginkobaby.pay.PayOrder;

public class OrderBean {

    public String type;
    public PayOrder param;

}
