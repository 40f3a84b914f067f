package com.zenlenor.mostaza.dto;

/**
 * A city of a province; its id asks for its stores.
 */
public class CityDTO {
    /**
     * No constructor or setter sets these fields, so they stay null unless filled reflectively.
     */
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
