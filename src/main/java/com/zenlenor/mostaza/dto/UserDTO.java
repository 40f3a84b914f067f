package com.zenlenor.mostaza.dto;

/**
 * The account as the server keeps it; birth comes as yyyy-MM-dd and gender as "M" or "F".
 */
public class UserDTO {
    private String username;
    private String gender;
    private String birth;
    /**
     * Boxed, so an absent value is null, not false.
     */
    private Boolean receivePush;

    public String getUsername() {
        return username;
    }

    public String getGender() {
        return gender;
    }

    public String getBirth() {
        return birth;
    }

    public Boolean getReceivePush() {
        return receivePush;
    }
}
