package it.nbf.evoapplibrary;

/**
 * One record of the menu data, its 15 fields in record order.
 */
public class MenuEntry {

    private String menuType;
    private String menuKey;
    private String code;
    private String label;
    private String description;
    private String target;
    private String imageName;
    private String enabled;
    private String param01;
    private String param02;
    private String param03;
    private String param04;
    private String param05;
    private String param06;
    private String visible;

    public MenuEntry(String menuType, String menuKey, String code, String label, String description, String target,
                     String imageName, String enabled, String param01, String param02, String param03,
                     String param04, String param05, String param06, String visible) {
        this.menuType = menuType;
        this.menuKey = menuKey;
        this.code = code;
        this.label = label;
        this.description = description;
        this.target = target;
        this.imageName = imageName;
        this.enabled = enabled;
        this.param01 = param01;
        this.param02 = param02;
        this.param03 = param03;
        this.param04 = param04;
        this.param05 = param05;
        this.param06 = param06;
        this.visible = visible;
    }

    public String getMenuType() { return menuType; }

    public String getMenuKey() { return menuKey; }

    public String getCode() { return code; }

    public String getLabel() { return label; }

    public String getDescription() { return description; }

    public String getTarget() { return target; }

    public String getImageName() { return imageName; }

    public String getEnabled() { return enabled; }

    public String getParam01() { return param01; }

    public String getParam02() { return param02; }

    public String getParam03() { return param03; }

    public String getParam04() { return param04; }

    public String getParam05() { return param05; }

    public String getParam06() { return param06; }

    public String getVisible() { return visible; }
}
