/*
 * The class is a plain holder with no logic: a parser fills it through the setters, and screens
 * read it through the getters. No value is checked, trimmed or converted. Numbers, coordinates and
 * flags such as is_auto stay text that each reader must parse itself, and every property is null
 * until its setter runs.
 */
package dranorio.util;

/**
 * One car of the owner, as the owner car list reads it from the server. Every property is the
 * server's String value; properties that no screen reads back have a setter only.
 */
public class ItemOwnerCar {
    /**
     * car_id and id are held side by side; only car_id can be read back.
     */
    private String car_id;
    private String id;
    private String member_id;
    /**
     * The plate is kept whole here. licence_pro and licence_code further down are stored
     * separately, and nothing in this class joins them or keeps them in step.
     */
    private String licence_number;
    private String capacity;
    private String reg_time;
    /**
     * Like capacity and gearbox, load is free text from the server, with no unit or range enforced
     * here.
     */
    private String load;
    private String gearbox;
    private String road_life;
    private String extra_config;
    private String rank;
    /**
     * The two prices are kept apart as text; nothing here picks one, compares them or checks that
     * either is a number.
     */
    private String price_day;
    private String price_sys;
    /**
     * create_time and update_time can only be written. They stay in whatever format the server
     * sent.
     */
    private String create_time;
    private String update_time;
    /**
     * status and authstatus are compared as strings by whoever reads them. A missing value is
     * null, not an empty string.
     */
    private String status;
    private String limite_time;
    /**
     * limite_time, limited_way, diff_way and notify_id below are write-only too, stored exactly as
     * passed.
     */
    private String authstatus;
    private String limited_way;
    private String diff_way;
    private String notify_id;
    private String gps_car_id;
    private String listorder;
    private String position;
    private String car_grade;
    private String order_accept_rate;
    private String order_avg_time;
    private String is_auto;
    private String auto_get_car;
    private String car_group;
    /**
     * The address parts are held apart from formattedAddress, and this class does not keep them
     * consistent with one another.
     */
    private String citycode;
    private String district;
    private String township;
    private String street;
    private String streetNumber;
    private String neighborhood;
    /**
     * The fields are declared lng before lat, while LatLngPair takes the latitude first. A reader
     * building a pair must parse each value and pass lat first. Text that is null or not a number
     * fails at that parse, not here.
     */
    private String lng;
    private String lat;
    private String province;
    private String city;
    private String formattedAddress;
    /**
     * Each picture field holds the server's value on its own. Of these, rbe_pic_app and
     * inner_pic_app can only be set, and the rest have getters.
     */
    private String cover_list;
    private String cover_app;
    private String rbe_pic_app;
    private String lba_pic_app;
    private String side_pic_app;
    private String inner_pic_app;
    private String front_pic_app;
    private String back_pic_app;
    /**
     * The document pictures are held like the car pictures, each with its own getter and setter
     * and no link between them.
     */
    private String idcard_pic;
    private String licence_pic;
    private String insure_pic;
    private String idcard_bpic;
    private String description;
    private String get_explain;
    /**
     * brand_id and car_ver_id sit beside the names brand, type and ver, and nothing here ties an
     * id to its name.
     */
    private String brand_id;
    private String car_ver_id;
    private String brand;
    private String type;
    private String ver;
    private String licence_pro;
    private String licence_code;
    /**
     * complated can only be set and is never read back through this class.
     */
    private String complated;

    /**
     * Each getter returns the stored String reference as it is, null when its setter was never
     * called.
     */
    public String getCar_id() {
        return car_id;
    }

    /**
     * Each setter stores the reference it is given, null included, and a later call replaces it.
     * The this. prefix is needed because the parameter shadows the field.
     */
    public void setCar_id(String car_id) {
        this.car_id = car_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getLicence_number() {
        return licence_number;
    }

    public void setLicence_number(String licence_number) {
        this.licence_number = licence_number;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getReg_time() {
        return reg_time;
    }

    public void setReg_time(String reg_time) {
        this.reg_time = reg_time;
    }

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public String getGearbox() {
        return gearbox;
    }

    public void setGearbox(String gearbox) {
        this.gearbox = gearbox;
    }

    public String getRoad_life() {
        return road_life;
    }

    public void setRoad_life(String road_life) {
        this.road_life = road_life;
    }

    public String getExtra_config() {
        return extra_config;
    }

    public void setExtra_config(String extra_config) {
        this.extra_config = extra_config;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getPrice_day() {
        return price_day;
    }

    public void setPrice_day(String price_day) {
        this.price_day = price_day;
    }

    public String getPrice_sys() {
        return price_sys;
    }

    public void setPrice_sys(String price_sys) {
        this.price_sys = price_sys;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLimite_time(String limite_time) {
        this.limite_time = limite_time;
    }

    public String getAuthstatus() {
        return authstatus;
    }

    public void setAuthstatus(String authstatus) {
        this.authstatus = authstatus;
    }

    public void setLimited_way(String limited_way) {
        this.limited_way = limited_way;
    }

    public void setDiff_way(String diff_way) {
        this.diff_way = diff_way;
    }

    public void setNotify_id(String notify_id) {
        this.notify_id = notify_id;
    }

    public String getGps_car_id() {
        return gps_car_id;
    }

    public void setGps_car_id(String gps_car_id) {
        this.gps_car_id = gps_car_id;
    }

    public void setListorder(String listorder) {
        this.listorder = listorder;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCar_grade(String car_grade) {
        this.car_grade = car_grade;
    }

    public void setOrder_accept_rate(String order_accept_rate) {
        this.order_accept_rate = order_accept_rate;
    }

    public void setOrder_avg_time(String order_avg_time) {
        this.order_avg_time = order_avg_time;
    }

    public String getIs_auto() {
        return is_auto;
    }

    public void setIs_auto(String is_auto) {
        this.is_auto = is_auto;
    }

    public String getAuto_get_car() {
        return auto_get_car;
    }

    public void setAuto_get_car(String auto_get_car) {
        this.auto_get_car = auto_get_car;
    }

    public void setCar_group(String car_group) {
        this.car_group = car_group;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getCover_list() {
        return cover_list;
    }

    public void setCover_list(String cover_list) {
        this.cover_list = cover_list;
    }

    public String getCover_app() {
        return cover_app;
    }

    public void setCover_app(String cover_app) {
        this.cover_app = cover_app;
    }

    public void setRbe_pic_app(String rbe_pic_app) {
        this.rbe_pic_app = rbe_pic_app;
    }

    public String getLba_pic_app() {
        return lba_pic_app;
    }

    public void setLba_pic_app(String lba_pic_app) {
        this.lba_pic_app = lba_pic_app;
    }

    public String getSide_pic_app() {
        return side_pic_app;
    }

    public void setSide_pic_app(String side_pic_app) {
        this.side_pic_app = side_pic_app;
    }

    public void setInner_pic_app(String inner_pic_app) {
        this.inner_pic_app = inner_pic_app;
    }

    public String getFront_pic_app() {
        return front_pic_app;
    }

    public void setFront_pic_app(String front_pic_app) {
        this.front_pic_app = front_pic_app;
    }

    public String getBack_pic_app() {
        return back_pic_app;
    }

    public void setBack_pic_app(String back_pic_app) {
        this.back_pic_app = back_pic_app;
    }

    public String getIdcard_pic() {
        return idcard_pic;
    }

    public void setIdcard_pic(String idcard_pic) {
        this.idcard_pic = idcard_pic;
    }

    public String getLicence_pic() {
        return licence_pic;
    }

    public void setLicence_pic(String licence_pic) {
        this.licence_pic = licence_pic;
    }

    public String getInsure_pic() {
        return insure_pic;
    }

    public void setInsure_pic(String insure_pic) {
        this.insure_pic = insure_pic;
    }

    public String getIdcard_bpic() {
        return idcard_bpic;
    }

    public void setIdcard_bpic(String idcard_bpic) {
        this.idcard_bpic = idcard_bpic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGet_explain() {
        return get_explain;
    }

    public void setGet_explain(String get_explain) {
        this.get_explain = get_explain;
    }

    public String getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public String getCar_ver_id() {
        return car_ver_id;
    }

    public void setCar_ver_id(String car_ver_id) {
        this.car_ver_id = car_ver_id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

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

    public void setComplated(String complated) {
        this.complated = complated;
    }
}
