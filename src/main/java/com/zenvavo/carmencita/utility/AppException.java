/*
 * Checked exception that carries a separate title alongside its message, so an error dialog can
 * fill both its title and its body.
 */
package com.zenvavo.carmencita.utility;

public class AppException extends Exception {

    private final String title;

    public AppException(String title, String message) {
        super(message);

        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
