/*
 * Checked exception that carries the HTTP status code of a failed API call along with its message.
 */
package com.zenvavo.inapppurchasemanager.errors;

public class ApiException extends Exception {
    private int _httpStatusCode;

    public ApiException(int httpStatusCode, String message) {
        super(message);
        _httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return _httpStatusCode;
    }

}
