package com.zenlenor.mostaza.dto;

import java.util.ArrayList;

/**
 * A named group of promos, shown as one row of Beneficios.
 */
public class GroupDTO {
    private String name;
    /**
     * getPromos returns this list itself, or null when it was never set.
     */
    private ArrayList<PromoDTO> promos;

    public String getName() {
        return name;
    }

    public ArrayList<PromoDTO> getPromos() {
        return promos;
    }
}
