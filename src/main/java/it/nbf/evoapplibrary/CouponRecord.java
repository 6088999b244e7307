package it.nbf.evoapplibrary;

/**
 * One row of the coupon list; rowType "S" a coupon, "N" the placeholder for the next block.
 */
public class CouponRecord {

    private String code;
    private String title;
    private String subtitle;
    private String barcode;
    private String type;
    private String fullPrice;
    private String discountedPrice;
    private String advertising;
    private String discountPercent;
    private String validUntil;
    private String postalCode;
    private String city;
    private String province;
    private String rowType;

    public CouponRecord(String code, String title, String subtitle, String barcode, String type, String fullPrice,
                        String discountedPrice, String advertising, String discountPercent, String validUntil,
                        String postalCode, String city, String province, String rowType) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.barcode = barcode;
        this.type = type;
        this.fullPrice = fullPrice;
        this.discountedPrice = discountedPrice;
        this.advertising = advertising;
        this.discountPercent = discountPercent;
        this.validUntil = validUntil;
        this.postalCode = postalCode;
        this.city = city;
        this.province = province;
        this.rowType = rowType;
    }
}
