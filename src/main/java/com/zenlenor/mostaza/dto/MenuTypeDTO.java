package com.zenlenor.mostaza.dto;

/**
 * A section of the menu (burgers, drinks...); its id asks for its items.
 */
public class MenuTypeDTO {
    /**
     * Boxed fields default to null when never set.
     */
    private Long id;
    private String name;
    private String image1Url;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage1Url() {
        return image1Url;
    }
}
