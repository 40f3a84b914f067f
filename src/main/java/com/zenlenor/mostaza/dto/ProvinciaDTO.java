package com.zenlenor.mostaza.dto;

/**
 * A province; its id asks for its cities.
 */
public class ProvinciaDTO {
    /**
     * Both fields stay null unless filled reflectively.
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
