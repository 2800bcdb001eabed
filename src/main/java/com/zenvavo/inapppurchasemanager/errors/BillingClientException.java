/*
 * Checked exception carrying an integer result code, with a constructor for each mix of message
 * and cause.
 */
package com.zenvavo.inapppurchasemanager.errors;

public class BillingClientException extends Exception {

    /**
     * Final and set in each constructor, so getCode() returns the creation value.
     */
    private final int _code;

    public BillingClientException(int code){
        super();
        _code = code;
    }

    public BillingClientException(int code, String message){
        super(message);
        _code = code;
    }

    public BillingClientException(int code, String message, Throwable cause){
        super(message, cause);
        _code = code;
    }

    public BillingClientException(int code, Throwable cause){
        super(cause);
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
