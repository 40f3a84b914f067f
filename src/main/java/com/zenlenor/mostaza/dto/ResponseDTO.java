package com.zenlenor.mostaza.dto;

/**
 * Base of the API replies; "response" carries the server's message, as shown for a coupon that
 * already exists or a password reset.
 */
public class ResponseDTO {
    /**
     * Null when the reply carries no message.
     */
    private String response;

    public String getResponse() {
        return response;
    }
}
