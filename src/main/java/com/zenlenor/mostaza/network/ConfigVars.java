/*
 * Public mutable holder for six colour strings and an auto-pickup flag.
 */
package com.zenlenor.mostaza.network;

public class ConfigVars {

    public String backHexaColor;
    public String backHexaColorV2;
    public String fontHexaColor;
    public String fontHexaColorV2;
    public String iconHexaColor;
    public String iconHexaColorV2;
    public Boolean enableAutoPickup;
}
