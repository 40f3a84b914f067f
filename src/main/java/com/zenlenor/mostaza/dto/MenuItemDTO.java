/*
 * Holds one product of a menu type, with all four fields set through the constructor; id has no
 * getter, so only name, description and image URL are read back.
 */
package com.zenlenor.mostaza.dto;

/**
 * One product of a menu type.
 */
public class MenuItemDTO {
    private Long id;
    private String name;
    private String description;
    private String image1Url;

    public MenuItemDTO(Long id, String name, String description, String image1Url) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image1Url = image1Url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage1Url() {
        return image1Url;
    }
}
