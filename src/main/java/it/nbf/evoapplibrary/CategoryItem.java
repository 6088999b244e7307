package it.nbf.evoapplibrary;

//categoria di prodotto, da categ_data
public class CategoryItem {

    private String code;
    private String description;
    private String productCategory;

    public CategoryItem(String code, String description, String productCategory) {
        this.code = code;
        this.description = description;
        this.productCategory = productCategory;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getProductCategory() {
        return productCategory;
    }
}
