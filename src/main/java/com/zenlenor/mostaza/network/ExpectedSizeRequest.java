/*
 * Request body naming an expected width and height, both kept as strings.
 */
package com.zenlenor.mostaza.network;

public class ExpectedSizeRequest {

    private String expectedWidth;
    private String expectedHeight;

    /**
     * The no-argument constructor leaves both values null until the setters fill them, which suits
     * reflection-based serializers.
     */
    public ExpectedSizeRequest() {
    }

    public ExpectedSizeRequest(String expectedWidth, String expectedHeight) {
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    public String getExpectedWidth() {
        return expectedWidth;
    }

    public void setExpectedWidth(String expectedWidth) {
        this.expectedWidth = expectedWidth;
    }

    public String getExpectedHeight() {
        return expectedHeight;
    }

    public void setExpectedHeight(String expectedHeight) {
        this.expectedHeight = expectedHeight;
    }
}
