package com.zenlenor.mostaza.dto;

/**
 * One promo: the code identifies it to the coupon endpoints and the bundled "pc" drawables; title
 * and body are the text of its nearby-promo notification; order sorts it inside its group.
 */
public class PromoDTO {
    /**
     * The id, not the code, is what AppPreference stores to avoid notifying a promo twice.
     */
    private Long id;
    private Long code;
    private String name;
    private String title;
    private String body;
    private String description;
    private String imageUrl;
    /**
     * Boxed, so code that sorts by it must handle null.
     */
    private Integer order;
    private Integer validity_days;

    public Long getId() {
        return id;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The only field with a setter.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getOrder() {
        return order;
    }

    public Integer getValidity_days() {
        return validity_days;
    }
}
