/*
 * Checked exception that carries only a message string.
 */
package jp.co.bravabex.glass.http;

/**
 * HTTP 例外
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(String msg) {
        super(msg);
    }
}
