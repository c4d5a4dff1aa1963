/*
 * Keeps the signed-in user's profile in one process-wide instance from getInstance().
 * setDataToUserInfoEntity copies every profile field from a server JSON object as a string read
 * through CustomHandleJson.getJsonString. The login flag is separate from those fields: only
 * setIsLogin changes it, and the profile keeps its values until the next load.
 */
package util;

import org.json.JSONObject;

public class LoginInfo {
    /*
   * 用户信息实体
  */
    /*
  用户ID
 */
    private String id;
    /*
     用户手机号
  */
    private String phone;
    /*
     用户密码
  */
    private String password;
    /*
    用户昵称
 */
    private String name;
    /*
    用户邮箱
 */
    private String email;
    /*
     用户真实名字
  */
    private String real_name;
    /*
     用户头像
 */
    private String head_pic;
    /*
    用户可用押金
  */
    private String enable_deposid;
    /*
     用户不可用押金
*/
    private String unenable_deposid;
    /*
     可提现押金（元）
  */
    private String haved_cash;
    /*
     租客标识
  */
    private String rent_status;
    /*
     邀请码
  */
    private String inv_code;
    /*
     记录创建时间
  */
    private String create_time;
    /*
     记录更新时间
  */
    private String update_time;
    /*
     最后登录时间
  */
    private String login_time;
    /*
     最后登录ip
  */
    private String login_ip;
    /*
     最后登录地点
  */
    private String login_location;
    /*
     身份证正面
  */
    private String idcard_pic;
    /*
     身份证反面
  */
    private String idcard_bpic;
    /*
     驾驶证
  */
    private String licence_pic;
    /*
     推送id
  */
    private String rent_notify_id;
    /*
    生日
 */
    private String birth;
    /*
    驾照注册时间
 */
    private String license_reg_time;
    /*
    银行账号
 */
    private String bank_account;
    /*
    银行卡名字
 */
    private String bank;
    /*
    身份证号
 */
    private String idcard;
    /**
     * These are read from the keys of the same names and kept as the server's raw strings, with no
     * parsing into numbers here.
     */
    private String asrent_grade;
    private String ashire_grade;
    private String asrent_com_num;
    private String ashire_com_num;
    private String is_auto;


    /**
     * Unlike most fields, membership, point, login, award and coin also have setters, so other
     * code can update them after the JSON load.
     */
    private String membership;
    private String point;
    private String login;
    private String award;
    private String coin;
    /**
     * A boxed Boolean starting at false, which setDataToUserInfoEntity never touches.
     */
    private Boolean mIsLogin = false;//用来标识登录状态 true:login，false:logout
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile LoginInfo mInstance;
    private static final String LOG_TAG = LoginInfo.class.getName();

    /**
     * Private so the only instance comes from getInstance.
     */
    private LoginInfo()
    {

    }

    /**
     * The unlocked null test skips locking once the instance exists. The second test inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static LoginInfo getInstance()
    {
        if (mInstance==null)
        {
            synchronized (LoginInfo.class)
            {
                if (mInstance==null)
                {
                    mInstance = new LoginInfo();
                }
            }
        }
        return mInstance;
    }

    /**
     * Like the other setters, this overwrites only the in-memory copy, and a later
     * setDataToUserInfoEntity replaces it again from JSON. Fields without setters, such as id or
     * phone, change only through that load.
     */
    public void setBank(String str)
    {
        bank = str;
    }

    public void setBank_account(String str)
    {
        bank_account = str;
    }

    /**
     * Changes only the flag, not the profile fields, so a logged-out state shows in getIsLogin and
     * not in null fields.
     */
    public void setIsLogin(Boolean stateFlag)
    {
        mIsLogin = stateFlag;
    }

    public Boolean getIsLogin()
    {
        return mIsLogin;
    }

    /**
     * Assigns every field except mIsLogin in one pass with no early exit. A failed lookup only
     * logs and yields "", so a partial JSON object leaves the found fields filled and the rest
     * empty. jsonobject must not be null.
     */
    public void setDataToUserInfoEntity(JSONObject jsonobject){

        // callerName is LOG_TAG, so each failure log names this class.
        id = CustomHandleJson.getJsonString(jsonobject, "id", LOG_TAG);
        phone = CustomHandleJson.getJsonString(jsonobject, "phone", LOG_TAG);
        password = CustomHandleJson.getJsonString(jsonobject, "password", LOG_TAG);
        name = CustomHandleJson.getJsonString(jsonobject, "name", LOG_TAG);
        email = CustomHandleJson.getJsonString(jsonobject, "email",LOG_TAG);
        real_name = CustomHandleJson.getJsonString(jsonobject, "real_name",LOG_TAG);
        // The picture path is appended to a fixed host prefix, so head_pic is never empty, and a
        // missing key leaves just the prefix.
        head_pic = "http://www.rentcar.example"+CustomHandleJson.getJsonString(jsonobject, "head_pic",LOG_TAG);
        enable_deposid = CustomHandleJson.getJsonString(jsonobject, "enable_deposid",LOG_TAG);
        unenable_deposid = CustomHandleJson.getJsonString(jsonobject, "unenable_deposid",LOG_TAG);
        haved_cash = CustomHandleJson.getJsonString(jsonobject, "haved_cash",LOG_TAG);
        rent_status = CustomHandleJson.getJsonString(jsonobject, "rent_status",LOG_TAG);
        inv_code = CustomHandleJson.getJsonString(jsonobject, "inv_code",LOG_TAG);
        create_time = CustomHandleJson.getJsonString(jsonobject, "create_time",LOG_TAG);
        update_time = CustomHandleJson.getJsonString(jsonobject, "update_time",LOG_TAG);
        login_time = CustomHandleJson.getJsonString(jsonobject, "login_time",LOG_TAG);
        login_ip = CustomHandleJson.getJsonString(jsonobject, "login_ip",LOG_TAG);
        login_location = CustomHandleJson.getJsonString(jsonobject, "login_location",LOG_TAG);
        idcard_pic = CustomHandleJson.getJsonString(jsonobject, "idcard_pic",LOG_TAG);
        idcard_bpic = CustomHandleJson.getJsonString(jsonobject, "idcard_bpic",LOG_TAG);
        licence_pic = CustomHandleJson.getJsonString(jsonobject, "licence_pic",LOG_TAG);
        rent_notify_id = CustomHandleJson.getJsonString(jsonobject, "rent_notify_id",LOG_TAG);
        birth = CustomHandleJson.getJsonString(jsonobject, "birth",LOG_TAG);
        license_reg_time = CustomHandleJson.getJsonString(jsonobject, "license_reg_time",LOG_TAG);
        bank_account = CustomHandleJson.getJsonString(jsonobject, "bank_account",LOG_TAG);
        bank = CustomHandleJson.getJsonString(jsonobject, "bank",LOG_TAG);
        idcard = CustomHandleJson.getJsonString(jsonobject, "idcard",LOG_TAG);
        asrent_grade = CustomHandleJson.getJsonString(jsonobject, "asrent_grade",LOG_TAG);
        ashire_grade = CustomHandleJson.getJsonString(jsonobject, "ashire_grade",LOG_TAG);
        asrent_com_num = CustomHandleJson.getJsonString(jsonobject, "asrent_com_num",LOG_TAG);
        ashire_com_num = CustomHandleJson.getJsonString(jsonobject, "ashire_com_num",LOG_TAG);
        is_auto = CustomHandleJson.getJsonString(jsonobject, "is_auto",LOG_TAG);
        membership = CustomHandleJson.getJsonString(jsonobject, "membership",LOG_TAG);
        login = CustomHandleJson.getJsonString(jsonobject, "login",LOG_TAG);
        point=(CustomHandleJson.getJsonString(jsonobject,"point",LOG_TAG));
        // Reads the key award_amount, not award.
        award = CustomHandleJson.getJsonString(jsonobject, "award_amount", LOG_TAG);
        coin =CustomHandleJson.getJsonString(jsonobject,"coin",LOG_TAG);
    }

    /**
     * Like every getter here, this returns the stored string as is: null before the first
     * setDataToUserInfoEntity, and "" for a key the JSON lacked.
     */
    public String getId() {
        return id;
    }



    public String getPhone() {
        return phone;
    }



    public String getPassword() {
        return password;
    }



    public String getName() {
        return name;
    }



    public String getEmail() {
        return email;
    }



    public String getReal_name() {
        return real_name;
    }



    public String getHead_pic() {
        return head_pic;
    }



    public String getEnable_deposid() {
        return enable_deposid;
    }



    public String getUnenable_deposid() {
        return unenable_deposid;
    }



    public String getHaved_cash() {
        return haved_cash;
    }



    public String getRent_status() {
        return rent_status;
    }



    public String getInv_code() {
        return inv_code;
    }



    public String getCreate_time() {
        return create_time;
    }



    public String getUpdate_time() {
        return update_time;
    }



    public String getLogin_time() {
        return login_time;
    }



    public String getLogin_ip() {
        return login_ip;
    }



    public String getLogin_location() {
        return login_location;
    }



    public String getIdcard_pic() {
        return idcard_pic;
    }


    public void setIdcard_pic(String str) {
        idcard_pic = str;
    }

    public String getIdcard_bpic() {
        return idcard_bpic;
    }

    public void setIdcard_bpic(String str){
        idcard_bpic = str;
    }



    public String getLicence_pic() {
        return licence_pic;
    }

    public void setLicence_pic(String str) {
        licence_pic = str;
    }



    /**
     * Deposit amounts stay strings, so a caller doing arithmetic must parse them itself.
     */
    public void setEnable_deposid(String str){
        enable_deposid = str;
    }

    public void setUnenable_deposid(String str){
        unenable_deposid = str;
    }

    /**
     * point is stored as text, and setPoint accepts any string without checking that it is
     * numeric.
     */
    public String getPoint()
    {
        return point;
    }
    public void setPoint(String param)
    {
        point= param;
    }

    public String getRent_notify_id() {
        return rent_notify_id;
    }

    public String getBirth() {
        return birth;
    }
    public String getLicense_reg_time() {
        return license_reg_time;
    }
    public String getBank_account() {
        return bank_account;
    }
    public String getBank() {
        return bank;
    }
    public String getIdcard() {
        return idcard;
    }
    public String getAsrent_grade() {
        return asrent_grade;
    }

    public String getAshire_grade() {
        return ashire_grade;
    }
    public String getAsrent_com_num() {
        return asrent_com_num;
    }

    public String getAshire_com_num() {
        return ashire_com_num;
    }

    public String getIs_auto() {
        return is_auto;
    }

    public String getMembership(){
        return membership;
    }

    public void setMembership(String str){
        membership = str;
    }
    public String getCoin() {
        return coin;
    }

    public void setCoin(String coin) {
        this.coin = coin;
    }

    public String getAward() {
        return award;
    }

    public void setAward(String award) {
        this.award = award;
    }

    /**
     * login is the profile string from the JSON key login, distinct from the mIsLogin flag read by
     * getIsLogin.
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
