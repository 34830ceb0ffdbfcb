/*
 * Response wrapper holding a string status code, message text and typed payload.
 */
package net.sourceforge.UI.bean;

public class BaseResponse<T> {

    public String code;
    public String msg;
    public T data;

}
