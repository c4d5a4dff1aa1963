/*
 * Plain data holder for a car's basic details: plate parts, three brand levels, gearbox, engine
 * size, registration time, load and road-use fields, plus extra configuration. Every field is a
 * String with a matching getter and setter. Nothing is checked or converted; setters store
 * whatever is passed, including null, and getters hand it back unchanged.
 */
package dranorio.util;

public class CarBaseInfo {
    /**
     * The plate is kept as three separate parts; a caller that needs the full plate must join them
     * itself.
     */
    private String licence_pro;                 // 省
    private String licence_code;                // 市
    private String licence_number;              // 车牌号
    /**
     * The three brand levels are independent fields; nothing here keeps them consistent with one
     * another.
     */
    private String carBarndLevel1;              // 一级品牌
    private String carBrandLevel2;              // 二级品牌
    private String carBrandLevel3;              // 三级品牌
    /**
     * Free text; no check ties it to a fixed set of gear types.
     */
    private String gearBox;                     // 档位
    private String capacity;                    // 排量
    /**
     * Stored as text, not as a date, so any ordering or range check must be done by the caller.
     */
    private String registerTime;                // 上牌时间
    private String load;                        // 载货
    private String road_life;                   // 公路运营
    private String extraConfig;                // 配置

    public String getLicence_pro() {
        return licence_pro;
    }

    public void setLicence_pro(String licence_pro) {
        this.licence_pro = licence_pro;
    }

    public String getLicence_code() {
        return licence_code;
    }

    public void setLicence_code(String licence_code) {
        this.licence_code = licence_code;
    }

    public String getLicence_number() {
        return licence_number;
    }

    public void setLicence_number(String licence_number) {
        this.licence_number = licence_number;
    }

    public String getCarBarndLevel1() {
        return carBarndLevel1;
    }

    public void setCarBarndLevel1(String carBarndLevel1) {
        this.carBarndLevel1 = carBarndLevel1;
    }

    public String getCarBrandLevel2() {
        return carBrandLevel2;
    }

    public void setCarBrandLevel2(String carBrandLevel2) {
        this.carBrandLevel2 = carBrandLevel2;
    }

    public String getCarBrandLevel3() {
        return carBrandLevel3;
    }

    public void setCarBrandLevel3(String carBrandLevel3) {
        this.carBrandLevel3 = carBrandLevel3;
    }

    public String getGearBox() {
        return gearBox;
    }

    public void setGearBox(String gearBox) {
        this.gearBox = gearBox;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public String getRoad_life() {
        return road_life;
    }

    public void setRoad_life(String road_life) {
        this.road_life = road_life;
    }

    public String getExtraConfig() {
        return extraConfig;
    }

    public void setExtraConfig(String extraConfig) {
        this.extraConfig = extraConfig;
    }
}
