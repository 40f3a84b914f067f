/*
 * Plain data carrier for a coupon: its code, a trade date, the promo and user it belongs to, and
 * an expiration date. One constructor fills every field and matching getters and setters expose
 * them. There are no checks, so each field may be null and is returned exactly as it was stored.
 */
package com.zenlenor.mostaza.dto;

public class CuponDTO extends ResponseDTO {
    private String code;
    /**
     * Both dates are held as raw strings that nothing here parses or compares, so their format is
     * whatever the producer supplied.
     */
    private String trade_date;
    private PromoDTO promoDTO;
    private UserDTO userDTO;
    private String expirationDate;

    public CuponDTO(String code, String trade_date, PromoDTO promoDTO, UserDTO userDTO, String expirationDate) {
        this.code = code;
        this.trade_date = trade_date;
        this.promoDTO = promoDTO;
        this.userDTO = userDTO;
        this.expirationDate = expirationDate;
    }


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTrade_date() {
        return trade_date;
    }

    public void setTrade_date(String trade_date) {
        this.trade_date = trade_date;
    }

    public PromoDTO getPromoDTO() {
        return promoDTO;
    }

    public void setPromoDTO(PromoDTO promoDTO) {
        this.promoDTO = promoDTO;
    }

    public UserDTO getUserDTO() {
        return userDTO;
    }

    public void setUserDTO(UserDTO userDTO) {
        this.userDTO = userDTO;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }
}
