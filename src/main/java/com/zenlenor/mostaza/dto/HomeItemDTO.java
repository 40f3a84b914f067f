package com.zenlenor.mostaza.dto;

/**
 * One page of the home carousel: an image, an optional video and link, and how many milliseconds
 * it stays before the carousel moves on.
 */
public class HomeItemDTO {
    private Long id;
    private String image1Url;
    private String videoUrl;
    private String contentUrl;
    /**
     * Milliseconds. It may be null, and unboxing a null duration into a long throws
     * NullPointerException.
     */
    private Long duration;

    public HomeItemDTO(Long id, String image1Url, String videoUrl, String contentUrl, Long duration) {
        this.id = id;
        this.image1Url = image1Url;
        this.videoUrl = videoUrl;
        this.contentUrl = contentUrl;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public String getImage1Url() {
        return image1Url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public Long getDuration() {
        return duration;
    }
}
