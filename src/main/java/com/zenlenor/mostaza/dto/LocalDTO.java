package com.zenlenor.mostaza.dto;

/**
 * A store; distanceInKm is not sent by the server but worked out on the device from the user's
 * position.
 */
public class LocalDTO {
    private String name;
    private String address;
    /**
     * Boxed, so a missing coordinate is null rather than 0.
     */
    private Double lat;
    private Double lng;
    private String time;
    /**
     * Null until setDistanceInKm is called on the device.
     */
    private Double distanceInKm;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getTime() {
        return time;
    }

    public Double getDistanceInKm() {
        return distanceInKm;
    }

    public void setDistanceInKm(Double distanceInKm) {
        this.distanceInKm = distanceInKm;
    }
}
