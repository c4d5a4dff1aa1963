/*
 * Shows a form that registers a new car or edits an existing one, then sends it to the server.
 * onCreate starts three background requests (first brand level, seat-count list, mileage list).
 * Each reply reaches the main-thread Handler, which stores the parsed list in mCarInfoListAndMap.
 * When all three have arrived, decreaseCounter fills in the existing car's values (edit mode) and
 * attaches the button listeners. Each picker button opens a list dialog; brand choices cascade,
 * resetting the lower levels and fetching the next one. Commit validates the fields in a fixed
 * order into mCarBaseInfo, posts them, and the server's reply string decides whether the screen
 * closes.
 */
package dranorio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

import constants.HandlerMsgType;

import dranorio.util.CarBaseInfo;
import dranorio.util.CarInfoListAndMap;
import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.CompareUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;
import util.StaticCommonInfo;

/**
 * Runs in edit mode when IntentHelper holds an index into ActOwnerCarsList.mAllCarsItemList, and
 * in add mode otherwise; the mode decides the endpoint, the title and whether the shared list
 * entry is rewritten.
 */
public class ActAddOrModifyCar extends ActSuper {
    private final String LOG_TAG = ActAddOrModifyCar.class.getName() ;

    private TextView mTopTitle ;
    private EditText mEditCarNum ;

    private Button mBtnProvince ;
    private Button mBtnLetter ;
    private Button mBtnCarBrandLevel1 ;
    private Button mBtnCarBrandLevel2 ;
    private Button mBtnCarBrandLevel3 ;
    private Button mBtnGearBox ;
    private Button mBtnDisplace ;
    private Button mBtnRegisterTime ;
    private Button mBtnSeatCount ;
    private Button mBtnMileage ;
    private Button mBtnCommit ;  // 添加车辆

    private CheckBox mHasMp3 ;
    private CheckBox mHasGps ;

    private View.OnClickListener mButtonClickListener ;

    /**
     * Allows only one brand-level request at a time. While it is true, loadCarBrandByLevel returns
     * without doing anything. The Handler clears it on a brand reply or on an error message.
     */
    private Boolean mIsDownloading ;

    /**
     * True only when an ItemOwnerCar was resolved in initAll. It selects the update endpoint,
     * prefilling in tryToSetViewData and the write-back to the shared car list.
     */
    private Boolean mIsComeFromActDetailInfo ;

    private static final  String POSITION = "position" ;
    /**
     * Index of the edited car in ActOwnerCarsList.mAllCarsItemList. It is saved in
     * onSaveInstanceState and restored by tryToRecoverData.
     */
    private int mPosition ;

    private CarInfoListAndMap mCarInfoListAndMap ;

    /**
     * These hold the id part of the chosen "id.name" brand entries. In edit mode, level 1 and
     * level 3 are preset from the car's brand_id and car_ver_id; level 2 is only set by picking in
     * the dialog.
     */
    private String mStrBrandLevel1 ;
    private String mStrBrandLevel2 ;
    private String mStrBrandLevel3 ;

    private LinearLayout mLinearType ;
    private LinearLayout mLinearVersion ;

    /**
     * Counts the three startup loads still pending: brand level 1, seat counts and mileage. The
     * form is wired only when it reaches zero. A network error while it is above zero closes the
     * activity.
     */
    private int mThreadSafeCounter = 3 ;

    /**
     * Placeholder text for an unselected picker. checkSelectResult compares trimmed button text
     * with the trimmed placeholder, and the brand cascade writes it back to the lower levels.
     */
    private final String DEFAULT_BTN_STR = "未选择 >   " ;

    /**
     * Padding added after every chosen value shown on a button; comparisons and the list
     * write-back trim it off again.
     */
    private final String EMPTY_SPACE_STRING = "   " ;

    /**
     * Collects the validated form values in checkSelectResult; postAddNewOrModifyCarRequest reads
     * them on its worker thread.
     */
    private CarBaseInfo mCarBaseInfo ;
    private ItemOwnerCar mItemOwnerCar = null ; // 当用于修改车辆信息时，此对象会被用到
    /**
     * Display names of the chosen brand levels, with padding. In edit mode they start as the car's
     * values and are written back trimmed.
     */
    private String level1_str ;
    private String level2_str ;
    private String level3_str ;

    /**
     * Marks a plain dialog list whose entries are shown as they are, unlike brand levels whose
     * entries are split on '.'.
     */
    private static final int NO_ACTION = -1 ;

    // 用于获取车型的消息类别
    private static final int CAR_BRAND_LEVEL_1 = 1 ;
    private static final int CAR_BRAND_LEVEL_2 = 2;
    private static final int CAR_BRAND_LEVEL_3 = 3 ;

    // 获取座位数消息类别
    private static final int GET_SEAT_COUNT_MAP  = 4 ;
    // 获取里程数Map的消息类别
    private static final int GET_MILEAGE_MAP = 5 ;

    /**
     * Built on the main thread in onCreate, so handleMessage runs there. Worker threads send to
     * it, and it is nulled in onDestroy so late replies are logged and dropped.
     */
    private Handler mHandler ;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // 默认隐藏软键盘
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout must be set before initAll, because initAll looks up every view with
        // findViewById.
        setContentView(R.layout.act_add_car);

        mIsDownloading = false ;
        mCarInfoListAndMap = new CarInfoListAndMap() ;
        mCarBaseInfo = new CarBaseInfo() ;
        // The Handler must exist before initAll starts the worker threads; a reply that finds
        // mHandler null is only logged.
        initHandler();
        initAll(saveInstanceState);
    }

    /**
     * Restores only mPosition. Because it runs after the IntentHelper lookup, a saved value
     * overrides the index taken from the intent helper.
     */
    private void tryToRecoverData( Bundle saveInstanceState ){
        if( null != saveInstanceState ){
            mPosition = saveInstanceState.getInt(POSITION) ;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt( POSITION , mPosition ) ;
    }

    @Override
    public  void onDestroy(){
        super.onDestroy();

        // Drops pending messages so no queued reply touches the destroyed activity. Nulling the
        // field makes the worker threads skip sending.
        if( mHandler != null ){
            mHandler.removeCallbacksAndMessages(null);
        }else {
            CustomLog.error(LOG_TAG , "warning, mHandler is null");
        }
        mHandler = null ;
    }
    /**
     * Resolves the edit target, binds the views, forces the plate text to upper case and starts
     * the three startup loads.
     */
    private void initAll( Bundle saveInstanceState ){
        Object object = IntentHelper.getObjectForKey("car_owner_specific_info") ;
        if( object != null ){
            // The stored object is a boxed Integer index; the cast unboxes it.
            mPosition = (int) object ;
            // This is the same object held in the shared static list, so the setters in
            // checkSelectResult change that list entry directly.
            mItemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition) ;

            level1_str = mItemOwnerCar.getBrand() ;
            level2_str = mItemOwnerCar.getType();
            level3_str = mItemOwnerCar.getVer();
            mStrBrandLevel1 = mItemOwnerCar.getBrand_id();
            mStrBrandLevel3 = mItemOwnerCar.getCar_ver_id();
        }

        tryToRecoverData( saveInstanceState );
        if( mItemOwnerCar != null ){
            mIsComeFromActDetailInfo = true ;
        }else {
            mIsComeFromActDetailInfo = false ;
        }

        mTopTitle = (TextView)findViewById( R.id.add_newcar_toptitle ) ;
        mEditCarNum = (EditText)findViewById(R.id.add_newcar_number_edit);
        mBtnProvince = (Button)findViewById(R.id.add_newcar_province) ;
        mBtnLetter = (Button)findViewById(R.id.add_newcar_letter)  ;
        mBtnCarBrandLevel1 = (Button)findViewById(R.id.add_newcar_brandlevel1) ;
        mBtnCarBrandLevel2 = (Button)findViewById(R.id.add_newcar_brandlevel2) ;
        mBtnCarBrandLevel3 = (Button)findViewById(R.id.add_newcar_brandlevel3) ;
        mBtnGearBox = (Button)findViewById(R.id.add_newcar_gearbox) ;
        mBtnDisplace = (Button)findViewById(R.id.add_newcar_displace) ;
        mBtnRegisterTime = (Button)findViewById(R.id.add_newcar_register_time) ;
        mBtnSeatCount = (Button)findViewById(R.id.add_newcar_seat_count) ;
        mBtnMileage = (Button)findViewById(R.id.add_newcar_mileage) ;
        mBtnCommit = (Button)findViewById( R.id.add_newcar_commit) ;

        mHasMp3 = (CheckBox)findViewById(R.id.add_newcar_has_map3) ;
        mHasGps = (CheckBox)findViewById(R.id.add_newcar_has_radar) ;

        mLinearType = (LinearLayout)findViewById( R.id.add_newcar_linear_type ) ;
        mLinearVersion = (LinearLayout)findViewById( R.id.add_newcar_linear_version ) ;

        // 座位数和里程数加载完成前不可选
        mBtnSeatCount.setEnabled(false) ;
        mBtnMileage.setEnabled(false) ;

        mEditCarNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable textstr) {
                // The listener is removed before setText, because setText would call
                // afterTextChanged again and recurse without end. The cursor is then moved to the
                // end. For example, typing "ab1" becomes "AB1" with the cursor at 3.
                mEditCarNum.removeTextChangedListener(this);
                String str = convertLowToUp(textstr.toString());
                mEditCarNum.setText(str);
                mEditCarNum.setSelection(str.length());
                mEditCarNum.addTextChangedListener(this);
            }
        });

        // 加载汽车品牌第一级
        loadCarBrandByLevel(CAR_BRAND_LEVEL_1, null);
        // 加载座位数和里程数 map
        loadSeatCountOrMileageMap(GET_SEAT_COUNT_MAP) ;
        // Together with the brand level 1 request above, these are the three loads that bring
        // mThreadSafeCounter from 3 to 0.
        loadSeatCountOrMileageMap(GET_MILEAGE_MAP) ;
    }
    /*
  * 将小写字母转换为大写字母
  * */
    private String convertLowToUp( String str ){
        // Returns "" for null or empty input. Otherwise it copies each char, upper-casing those
        // that Character.isLowerCase accepts, so "ab12c" becomes "AB12C" and digits and other
        // letters pass through unchanged.
        String t_return_str = "" ;
        if( null != str && !str.equals(""))
        {
            StringBuffer sb = new StringBuffer() ;
            int str_len = str.length() ;
            for (int i = 0 ; i < str_len ; i++ ){
                char c = str.charAt(i) ;
                if( Character.isLowerCase(c)){ // 如果是小写字母
                    sb.append( Character.toUpperCase(c) ) ;
                }
                else{

                    sb.append( str.charAt(i) ) ;
                }
            }
            t_return_str = sb.toString() ;
        }
        return t_return_str ;
    }


    /**
     * Runs once from decreaseCounter after the startup lists have loaded, and only in edit mode.
     * It copies the car's stored values onto the buttons and checkboxes, and shows the type and
     * version rows that add mode keeps hidden until a brand is picked.
     */
    private void tryToSetViewData(){
        if( mIsComeFromActDetailInfo ){

            mTopTitle.setText( "修改爱车基本信息" );
            mBtnProvince.setText( mItemOwnerCar.getLicence_pro() ) ;
            mBtnLetter.setText( mItemOwnerCar.getLicence_code() );
            mEditCarNum.setText( mItemOwnerCar.getLicence_number());
            mBtnCarBrandLevel1.setText( mItemOwnerCar.getBrand() + EMPTY_SPACE_STRING );
            mBtnCarBrandLevel2.setText( mItemOwnerCar.getType() + EMPTY_SPACE_STRING );
            mBtnCarBrandLevel3.setText( mItemOwnerCar.getVer() + EMPTY_SPACE_STRING );
            mLinearType.setVisibility(View.VISIBLE);
            mLinearVersion.setVisibility(View.VISIBLE) ;

            // 注册时间
            mBtnRegisterTime.setText( mItemOwnerCar.getReg_time() + EMPTY_SPACE_STRING );

            // 排量
            String key_string = mItemOwnerCar.getCapacity() ;
            // Capacity, load and road_life are stored as keys; StaticCommonInfo maps each key back
            // to the label shown on its button.
            String value_string = StaticCommonInfo.getInstance().getDisplaceMentValue( key_string ) ;
            mBtnDisplace.setText( value_string + EMPTY_SPACE_STRING  );

            // 变速箱
            if( mItemOwnerCar.getGearbox().equals( "1" )){
                mBtnGearBox.setText( "自动档" + EMPTY_SPACE_STRING  );
            }
            else{
                mBtnGearBox.setText( "手动档" + EMPTY_SPACE_STRING  );
            }

            key_string = mItemOwnerCar.getLoad() ;
            value_string = StaticCommonInfo.getInstance().getSeatCountValue( key_string ) ;
            mBtnSeatCount.setText( value_string +  EMPTY_SPACE_STRING   );

            key_string = mItemOwnerCar.getRoad_life() ;
            value_string = StaticCommonInfo.getInstance().getMileageValue( key_string ) ;
            mBtnMileage.setText( value_string +  EMPTY_SPACE_STRING   );
            // extra_config is a sum of flags: GPS adds 1 and multimedia adds 2, as in
            // checkSelectResult. So 0 is none, 1 is GPS, 3 is both, and any other value is treated
            // as multimedia only. parseInt throws NumberFormatException on non-numeric text.
            int extra_config = Integer.parseInt(mItemOwnerCar.getExtra_config() ) ;
            if( 3 == extra_config ){
                mHasGps.setChecked( true );
                mHasMp3.setChecked( true );
            }
            // gps, 多媒体都没有
            else if( extra_config  == 0 ){
                mHasGps.setChecked( false );
                mHasMp3.setChecked( false );
            }
            // gps
            else if( 1 == extra_config ){
                mHasGps.setChecked( true );
                mHasMp3.setChecked( false );
            }else{// 多媒体
                mHasGps.setChecked( false );
                mHasMp3.setChecked( true );
            }

        }
    }

    /*
    * 给相应button添加响应事件
    * */
    private void setButtonClickListener(){

        // One listener serves every picker and dispatches on view id. Plain pickers pass
        // NO_ACTION; brand pickers pass their level, so the dialog splits "id.name" entries and
        // triggers the cascade. buildDialogThenShow shows nothing for a null list.
        mButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch ( view.getId() ){
                    case R.id.add_newcar_province:
                        buildDialogThenShow( view , mCarInfoListAndMap.getProvinceArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_letter:
                        buildDialogThenShow( view , mCarInfoListAndMap.getLetterArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_brandlevel1:
                        buildDialogThenShow( view , mCarInfoListAndMap.getCarBrandLevel1() , CAR_BRAND_LEVEL_1  ) ;
                        break;

                    case R.id.add_newcar_brandlevel2:
                        buildDialogThenShow( view , mCarInfoListAndMap.getCarBrandLevel2() , CAR_BRAND_LEVEL_2 ) ;
                        break;

                    case R.id.add_newcar_brandlevel3:
                        buildDialogThenShow( view , mCarInfoListAndMap.getCarBrandLevel3() , CAR_BRAND_LEVEL_3 ) ;
                        break;

                    case R.id.add_newcar_gearbox:
                        buildDialogThenShow( view , mCarInfoListAndMap.getGearBoxTypeArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_displace:
                        buildDialogThenShow( view , mCarInfoListAndMap.getDisplaceMentArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_register_time:
                        buildDialogThenShow( view , mCarInfoListAndMap.getRegisterTimeArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_seat_count:
                        buildDialogThenShow( view , mCarInfoListAndMap.getSeatCountArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_mileage:
                        buildDialogThenShow( view , mCarInfoListAndMap.getMileageArr() , NO_ACTION  ) ;
                        break;

                    case R.id.add_newcar_commit: // 如果信息填写正确，提交数据
                        String resultStr = checkSelectResult() ;
                        // An empty string means every check passed and mCarBaseInfo is fully
                        // filled; otherwise the string is the first failing field's message.
                        if( resultStr.equals("") ){
                            postAddNewOrModifyCarRequest() ;
                        }else{
                            Toast.makeText( ActAddOrModifyCar.this , resultStr , Toast.LENGTH_LONG).show();
                        }
                    default:
                        break;
                }
            }
        } ;
        mBtnProvince.setOnClickListener( mButtonClickListener );
        mBtnLetter.setOnClickListener( mButtonClickListener );
        mBtnCarBrandLevel1.setOnClickListener( mButtonClickListener ) ;
        mBtnCarBrandLevel2.setOnClickListener(mButtonClickListener) ;
        mBtnCarBrandLevel3.setOnClickListener(mButtonClickListener) ;
        mBtnGearBox.setOnClickListener( mButtonClickListener );
        mBtnDisplace.setOnClickListener(mButtonClickListener);
        mBtnRegisterTime.setOnClickListener(mButtonClickListener);
        mBtnSeatCount.setOnClickListener(mButtonClickListener);
        mBtnMileage.setOnClickListener(mButtonClickListener);

        mBtnCommit.setOnClickListener(mButtonClickListener);
    }

    /*
    * 检测选择的信息和描述是否正确， 品牌 id 分别是 mStrBrandLevel1、mStrBrandLevel2、mStrBrandLevel3。
    * 全部正确时返回空字符串，否则返回提示信息
    * */
    private String  checkSelectResult(){

        // Checks run in a fixed order: plate, brand levels 1 to 3, gearbox, displacement, register
        // time, seats, mileage. The first unselected field stops the chain and sets the message,
        // and values checked before it are already written into mCarBaseInfo.
        String t_return_str = "" ;
        String carNumStr = mEditCarNum.getText().toString().trim() ;
        // Empty text is rejected first; otherwise CompareUtil.isCarNumberRight decides whether the
        // plate number is valid.
        if( carNumStr.equals("") || !CompareUtil.isCarNumberRight( carNumStr ) ){
            t_return_str = "请输入正确的车牌号" ;
        }else{

            // 设置车牌信息
            mCarBaseInfo.setLicence_pro( (String) mBtnProvince.getText()  );
            mCarBaseInfo.setLicence_code( (String)mBtnLetter.getText() );
            mCarBaseInfo.setLicence_number( carNumStr );
            String brandLevel1 = mBtnCarBrandLevel1.getText().toString().trim() ;
            // Button text carries trailing padding, so both sides are trimmed before comparing
            // with the placeholder.
            if( brandLevel1.equals( DEFAULT_BTN_STR.trim() ) ){
                t_return_str = "请选择车辆品牌" ;
            }else{ // 第一级车辆品牌已经被选择了
                //设置品牌第一级ID
                mCarBaseInfo.setCarBarndLevel1( mStrBrandLevel1 );
                String brandLevel2 = mBtnCarBrandLevel2.getText().toString().trim() ;
                if( brandLevel2.equals( DEFAULT_BTN_STR.trim() )){
                    t_return_str = "请选择车辆类型" ;
                }else{ // 第二级车辆品牌已经被选择了
                    // 设置品牌第二级ID
                    mCarBaseInfo.setCarBrandLevel2( mStrBrandLevel2 );
                    // 第三级车辆品牌
                    String brandLevel3 = mBtnCarBrandLevel3.getText().toString().trim();
                    if( brandLevel3.equals( DEFAULT_BTN_STR.trim() ) ){
                        t_return_str = "请选择车辆版本";
                    }else{
                        // 设置品牌第三级的id
                        mCarBaseInfo.setCarBrandLevel3( mStrBrandLevel3 );
                        // 变速箱
                        String gearBox = mBtnGearBox.getText().toString().trim() ;
                        if( gearBox.equals( DEFAULT_BTN_STR.trim() ) ){
                            t_return_str = "请选择变速箱类型" ;
                        }else{
                            // Encodes the gearbox label as "1" for automatic and "0" for anything
                            // else.
                            if( gearBox.equals( "自动档" ) ){
                                mCarBaseInfo.setGearBox("1");
                            }
                            else{
                                mCarBaseInfo.setGearBox("0");
                            }
                            // 排量
                            String displaceMent = mBtnDisplace.getText().toString().trim() ;
                            if( displaceMent.equals( DEFAULT_BTN_STR.trim() ) ){
                                t_return_str = "请选择排量" ;
                            }else{
                                // The capacity code is chosen by the label prefix: "1.5L" gives
                                // "1", "1.6L" "2", "2.1L" "3" and "2.6L" "4". A label starting
                                // with "2.1L" therefore stores "3", and any other prefix leaves
                                // capacity as it was.
                                if( displaceMent.startsWith("1.5L")){
                                    mCarBaseInfo.setCapacity("1");
                                }else if( displaceMent.startsWith("1.6L")){
                                    mCarBaseInfo.setCapacity("2");
                                }else if( displaceMent.startsWith("2.1L")){
                                    mCarBaseInfo.setCapacity("3");
                                }else  if( displaceMent.startsWith("2.6L")){
                                    mCarBaseInfo.setCapacity("4");
                                }

                                String reg_year = mBtnRegisterTime.getText().toString().trim() ;
                                if( reg_year.equals( DEFAULT_BTN_STR.trim() ) ){
                                    t_return_str = "请选择车注册时间" ;
                                }else{
                                    // The register time is sent as the trimmed button label,
                                    // without mapping it to an id.
                                    mCarBaseInfo.setRegisterTime( reg_year );
                                    // 座位数
                                    String seatCount = mBtnSeatCount.getText().toString().trim() ;
                                    if( seatCount.equals( DEFAULT_BTN_STR.trim() ) ){
                                        t_return_str = "请选择座位数" ;
                                    }else{
                                        // The seat label is mapped back to its id through the list
                                        // loaded at startup; mileage below uses the same approach.
                                        String t_str = mCarInfoListAndMap.getSeatCountId( seatCount ) ;
                                        mCarBaseInfo.setLoad( t_str );

                                        // 行驶里程
                                        String milage = mBtnMileage.getText().toString().trim() ;
                                        if( milage.equals( DEFAULT_BTN_STR.trim() ) ){
                                            t_return_str = "请选择行驶里程数" ;
                                        }
                                        else{
                                            t_str = mCarInfoListAndMap.getMileageId( milage );
                                            mCarBaseInfo.setRoad_life( t_str );

                                            // 修改车牌信息的其他信息
                                            mCarBaseInfo.setLicence_pro( (String) mBtnProvince.getText()  );
                                            mCarBaseInfo.setLicence_code( (String) mBtnLetter.getText()  );
                                            mCarBaseInfo.setLicence_number( mEditCarNum.getText().toString()  );

                                            // 是否有GPS或者多媒体
                                            int extra_config = 0 ;
                                            // Sums the flags, so GPS and multimedia both checked
                                            // gives 1 + 2 = 3, stored as "3".
                                            if( mHasGps.isChecked() ){
                                                extra_config++ ;
                                            }

                                            if( mHasMp3.isChecked() ){
                                                extra_config += 2 ;
                                            }
                                            mCarBaseInfo.setExtraConfig( "" + extra_config );
                                            // 如果是车辆修改，修改车辆列表数据
                                            if( mIsComeFromActDetailInfo ){

                                                // In edit mode the shared list entry is rewritten
                                                // here, at validation time, before the request is
                                                // sent. The caller's list reads the same objects.
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setLicence_pro( mCarBaseInfo.getLicence_pro() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setLicence_code( mCarBaseInfo.getLicence_code() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setLicence_number( mCarBaseInfo.getLicence_number() );

                                                // The level names are trimmed to drop the padding
                                                // that the dialog added.
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setBrand( level1_str.trim() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setType( level2_str.trim() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setVer( level3_str.trim() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setGearbox( mCarBaseInfo.getGearBox() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setCapacity( mCarBaseInfo.getCapacity() );
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setReg_time( mCarBaseInfo.getRegisterTime() );// 购车时间
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setLoad(mCarBaseInfo.getLoad());
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setRoad_life( mCarBaseInfo.getRoad_life() ); // 行驶里程
                                                ActOwnerCarsList.mAllCarsItemList.get( mPosition ).setExtra_config( mCarBaseInfo.getExtraConfig() );// 是否有GPS或者媒体
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return t_return_str ;
    }

    /*
    * 查询汽车品牌，品牌1级对应的是汽车品牌，品牌二级对应的是汽车类型，品牌三级对应的是汽车版本
    *
    * 参数：
    *   1、brandlevel： 表明查询 汽车品牌哪一级
    *   2、param：  第二级品牌传入的是第一级品牌 id， 第三级品牌传入的是类型 id。 第一级品牌这里不需要传入
    *
    * */
    private void loadCarBrandByLevel( final int brandlevel , final String param){
        // A call made while another brand request is running is ignored, not queued. The flag is
        // cleared on the main thread when the reply or error message is handled.
        if( !mIsDownloading )
        {
            mIsDownloading = true ;
            Thread thread = new Thread( new Runnable() {
                @Override
                public void run() {
                    // The message is built on the worker thread. Its what is set per level and
                    // replaced with the timeout type if any exception occurs.
                    Message t_msg = new Message() ;
                    try{
                        HttpParams httpParams = new BasicHttpParams();
                        // Timeouts are 1000 ms to obtain a pooled connection, 3000 ms to connect
                        // and 20000 ms between reads on the socket.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        List<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        HttpPost t_httppost = null ;
                        // The level picks the endpoint and the form parameter: level 1 sends none,
                        // level 2 sends brandId and level 3 sends typeId.
                        switch (brandlevel){
                            case CAR_BRAND_LEVEL_1:
                                t_msg.what = HandlerMsgType.GET_CAR_BRAND_LEVEL_1 ;
                                t_httppost = new HttpPost("https://www.carrental.example/app.php/NV/doGetBrandList") ;
                                break;
                            case CAR_BRAND_LEVEL_2:
                                t_msg.what = HandlerMsgType.GET_CAR_BRAND_LEVEL_2 ;
                                t_httppost = new HttpPost("https://www.carrental.example/app.php/NV/doGetCarTypeListByBrandId/");
                                t_nameValuePair.add( new BasicNameValuePair("brandId", param ) ) ;
                                break;
                            case CAR_BRAND_LEVEL_3:
                                t_msg.what = HandlerMsgType.GET_CAR_BRAND_LEVEL_3 ;
                                t_httppost = new HttpPost("https://www.carrental.example/app.php/NV/doGetCarVersionListByCarTypeId");
                                t_nameValuePair.add(new BasicNameValuePair("typeId", param ) ) ;
                                break;
                            default:
                                break;
                        }
                        t_httppost.setEntity( new UrlEncodedFormEntity(t_nameValuePair) ) ;
                        HttpResponse t_response = t_client.execute(t_httppost) ;
                        BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                        // The whole response body is read into one string; it is parsed as a JSON
                        // array later, on the main thread.
                        String result_str = CustomHandleJson.getStringFromBufferReader( t_reader ).toString();
                        // 通过 Handler msg 的 obj 属性传递取回的数据
                        t_msg.obj = result_str ;
                    }catch (SocketTimeoutException e ){
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }catch (Exception e){
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }
                    // mHandler is null after onDestroy; the result is then only logged.
                    if( mHandler != null ){
                        mHandler.sendMessage( t_msg ) ;
                    }else {
                        CustomLog.error(LOG_TAG , "mHandler is null 111" );
                    }
                }
            } );
            thread.start();
        }
    }

    /*
    * 座位数 SeatCount Map 的添加
    *
    * 参数：
    *   type： 表明获取座位数 Map 还是里程数 Map。
    * */
    private void loadSeatCountOrMileageMap( final int type ){
        // Maps the request kind to its HandlerMsgType and path. The request is a POST with an
        // empty form body to the fixed host plus that path.
        int what = 0 ;
        String url = "" ;
        switch ( type ){
            case GET_SEAT_COUNT_MAP:
                what = HandlerMsgType.GET_SEAT_COUNT_MAP ;
                url = "/app.php/NV/doGetSeatList/" ;
                break;
            case GET_MILEAGE_MAP:
                what = HandlerMsgType.GET_MILEAGE_MAP ;
                url = "/app.php/NV/doGetMileageList/" ;
                break;
            default:
                break;
        }

        final int msg_what = what ;
        final String request_url  = url ;

        // Without a network connection the form cannot load its lists, so the activity shows a
        // toast and closes.
        if( NetWorkInfo.getInstance().isNetWorkConnected( this ) == false ){
            Toast.makeText( this ,"网络连接已断开，请先连接网络！" , Toast.LENGTH_SHORT).show();
            finish();
        }else{

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);
                    List<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    HttpPost t_httppost = null ;
                    t_httppost = new HttpPost("https://www.carrental.example" + request_url  );
                    Message t_msg = new Message() ;
                    try{
                        t_httppost.setEntity(new UrlEncodedFormEntity( t_nameValuePair ) );
                        HttpResponse t_response = t_client.execute(t_httppost) ;
                        BufferedReader t_reader = new BufferedReader( new InputStreamReader( t_response.getEntity().getContent() )) ;
                        String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString() ;
                        // what is set only after the body is read, so a failure leaves just the
                        // timeout type set in the catch blocks.
                        t_msg.what = msg_what ;
                        t_msg.obj = result_str ;
                    }catch (SocketTimeoutException e ){
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }catch (Exception e ){
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }
                    if( mHandler != null ){
                        mHandler.sendMessage( t_msg );
                    }else {
                        CustomLog.error(LOG_TAG , "mHandler is null 222");
                    }
                }
            });
            thread.start();
        }
    }

    /*
    * Post add new car request to server
    * */
    private void postAddNewOrModifyCarRequest() {

        // Without a network connection this only shows a toast; the activity stays open so the
        // user can retry.
        if( NetWorkInfo.getInstance().isNetWorkConnected( this ) == false ){
            Toast.makeText( this , "网络连接已断开，请先连接网络！" , Toast.LENGTH_SHORT).show();
        }else{

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);
                    List<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    HttpPost t_httppost = null ;

                    // 如果动作 Activity 是从车牌信息详情跳转过来的，则重新提交修改后的车牌信息
                    if( mIsComeFromActDetailInfo ){
                        t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doUpdateCarBasicInfo");
                        t_nameValuePair.add(new BasicNameValuePair( "carId" ,  mItemOwnerCar.getCar_id() )) ;
                    }else{
                        t_httppost = new HttpPost("https://www.carrental.example/app.php/CarRegistration/doRegCar");
                    }

                    // The member id and password come from LoginInfo, and the car fields come from
                    // mCarBaseInfo as filled by checkSelectResult. The level 2 id is not sent, and
                    // citycode is a fixed value.
                    t_nameValuePair.add( new BasicNameValuePair( "memberId" , LoginInfo.getInstance().getId()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "epw" , LoginInfo.getInstance().getPassword() ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "licence_pro" , mCarBaseInfo.getLicence_pro() ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "licence_code" , mCarBaseInfo.getLicence_code() ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "licence_number" , mCarBaseInfo.getLicence_number()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "brand_id" , mCarBaseInfo.getCarBarndLevel1()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "car_ver_id" , mCarBaseInfo.getCarBrandLevel3()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "capacity" , mCarBaseInfo.getCapacity()) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "load" , mCarBaseInfo.getLoad()) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "gearbox" , mCarBaseInfo.getGearBox()) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "road_life" , mCarBaseInfo.getRoad_life()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "extra_config" , mCarBaseInfo.getExtraConfig()  ) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "reg_time" , mCarBaseInfo.getRegisterTime()) ) ;
                    t_nameValuePair.add( new BasicNameValuePair( "citycode" , "0755" ) ) ;
                    Message t_msg = new Message() ;
                    try{
                        // The form is encoded as UTF-8 here, so non-ASCII text such as the
                        // province label is sent in that charset.
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair , "UTF-8"));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader t_reader = new BufferedReader(new InputStreamReader( t_response.getEntity().getContent()) );
                        String result_str = CustomHandleJson.getStringFromBufferReader( t_reader).toString() ;
                        t_msg.what = HandlerMsgType.ADD_NEW_CAR_RESPONSE ;
                        t_msg.obj = result_str ;
                    }catch (SocketTimeoutException e ){
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }catch (Exception e ){
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1 ;
                        t_msg.obj = "网络连接超时，请稍后重试" ;
                    }
                    if( mHandler != null ){
                        mHandler.sendMessage( t_msg );
                    }else {
                        CustomLog.error(LOG_TAG , "mHandler is null 333");
                    }
                }
            });
            thread.start();
        }
    }

    /*
    *
    * 处理添加或者修改车牌后服务器相应的数据
    *
    * */
    private  void handleAddNewCarResponse( Object object ){
        // The body is compared with JSON string literals, quotes included, so a successful reply
        // is exactly "T_OK" in double quotes. Only that case sets RESULT_OK and closes the screen.
        // The other known codes show a toast, and an unrecognised body does nothing.
        String result_str = (String)object ;
        if( result_str.equals("\"T_OK\"" )){
            Toast.makeText( this , "车辆基本信息添加成功" , Toast.LENGTH_LONG ).show();
            setResult( Activity.RESULT_OK );
            finish();
        }
        if( result_str.equals("\"T_FAIL\"")){
            Toast.makeText( this , "系统故障，无法添加，请稍后重试" , Toast.LENGTH_LONG ).show();
        }
        if( result_str.equals("\"AUTHENICATION_ERROR\"")){
            Toast.makeText( this , "认证失败，无法添加，请稍后重试" , Toast.LENGTH_LONG ).show();
        }
        if( result_str.equals("\"CAR_VALUE_EXCEED_ERROR\"" )){
            Toast.makeText( this , "车辆价格不能超过 100 W" , Toast.LENGTH_LONG ).show();
        }
        if( result_str.equals("\"LICENCE_EXISTS_ERROR\"")){
            Toast.makeText( this , "该车牌已经注册，不能重复注册" , Toast.LENGTH_LONG ).show();
        }
        if( result_str.equals("\"REG_OVER_LIMIT_ERROR\""))
        {
            Toast.makeText( this , "一小时内不能添加 5 辆以上的车" , Toast.LENGTH_LONG ).show();
        }
    }

    /*
    * 初始化消息处理器 Handler
    *
    * */
    private void initHandler(){

        // A Handler built without a Looper binds to the creating thread's looper. Because that is
        // the main thread from onCreate, every list update and view change below runs there.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch ( msg.what ){
                    // On any network error the brand lock is released. If a startup load is still
                    // pending, the form cannot be completed and the activity finishes.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText( ActAddOrModifyCar.this , (String)msg.obj , Toast.LENGTH_SHORT ).show();
                        mIsDownloading = false ;
                        // 品牌、座位数或里程数未加载完成，表单无法填写
                        if( mThreadSafeCounter > 0 ){
                            finish();
                        }
                        break;

                    case HandlerMsgType.GET_CAR_BRAND_LEVEL_1:
                        String result_str = (String)msg.obj ;
                        try{
                            // A JSONException is only printed; the flag reset and counter
                            // decrement below still run.
                            JSONArray jsonArray = new JSONArray( result_str ) ;
                            mCarInfoListAndMap.setCarBrandLevel1(jsonArray);
                        }catch ( JSONException e ){
                            e.printStackTrace();
                        }
                        mIsDownloading = false ;
                        decreaseCounter();
                        break;

                    case HandlerMsgType.GET_CAR_BRAND_LEVEL_2:
                        result_str = (String)msg.obj ;
                        try{
                            JSONArray jsonArray = new JSONArray( result_str ) ;
                            mCarInfoListAndMap.setCarBrandLevel2( jsonArray );
                        }catch ( JSONException e ){
                            e.printStackTrace();
                        }
                        mIsDownloading = false ;
                        // The type row becomes visible once the level 2 list has arrived, so its
                        // picker has data to show.
                        mLinearType.setVisibility( View.VISIBLE );
                        break;

                    case HandlerMsgType.GET_CAR_BRAND_LEVEL_3:
                        result_str = (String)msg.obj ;
                        try{
                            JSONArray jsonArray = new JSONArray( result_str ) ;
                            mCarInfoListAndMap.setCarBrandLevel3( jsonArray );
                        }catch ( JSONException e ){
                            e.printStackTrace();
                        }
                        mIsDownloading = false ;
                        // Likewise, the version row is shown only after the level 3 list for the
                        // chosen type arrives.
                        mLinearVersion.setVisibility( View.VISIBLE );
                        break;

                    case HandlerMsgType.ADD_NEW_CAR_RESPONSE:
                        handleAddNewCarResponse( msg.obj );
                        break;

                    case HandlerMsgType.GET_SEAT_COUNT_MAP: // 座位数 seatMap
                        result_str = (String)msg.obj ;
                        try{
                            JSONArray jsonArray = new JSONArray( result_str ) ;
                            mCarInfoListAndMap.setSeatCountArr( jsonArray );
                        }catch ( JSONException e ){
                            e.printStackTrace();
                        }
                        // The seat picker is enabled only now that its list exists.
                        mBtnSeatCount.setEnabled( true );
                        decreaseCounter();
                        break;

                    case HandlerMsgType.GET_MILEAGE_MAP:
                        result_str = (String)msg.obj ;
                        try{
                            JSONArray jsonArray = new JSONArray( result_str ) ;
                            mCarInfoListAndMap.setMileageArr( jsonArray );
                        }catch ( JSONException e ){
                            e.printStackTrace();
                        }
                        mBtnMileage.setEnabled( true );
                        decreaseCounter();
                        break;
                    default:
                        break;
                }
            }
        } ;
    }

    /*
    * 用于线程安全的计数
    *
    * */
    private synchronized void  decreaseCounter(){
        // Counts down the startup loads; three successes go 3, 2, 1, 0. Only the exact transition
        // to zero fills the views and attaches the listeners, so that happens once.
        mThreadSafeCounter -- ;
        if( mThreadSafeCounter == 0 ){

            tryToSetViewData();
            setButtonClickListener();
        }
    }

    /*
    *
    * 建立Dialog,进行相应的数据设置
    *
    * 参数：
    *   relativeView:  被点击的按钮，选择后更新其文字
    *   dataArr:  用于填充Dialog的数据列表
    *   type:  品牌级别，NO_ACTION 表示普通列表
    *
    * */
    public void buildDialogThenShow( final View relativeView , final ArrayList<String> dataArr , final int type ){
        // A null list shows nothing. For brand levels each entry is split on '.' and the part
        // after the first dot is listed, so an entry like "12.X" appears as "X".
        if( dataArr != null ){
            // 模式 ListView Dialog
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActAddOrModifyCar.this, R.layout.dialog_list_item );
            if( NO_ACTION != type  ){
                for( int i = 0 ; i < dataArr.size() ; i++ ){
                    arrayAdapter.add( dataArr.get(i).split("\\.")[1]);
                }
            }else{
                for( int i = 0 ; i < dataArr.size() ; i++ ){
                    arrayAdapter.add( dataArr.get(i) );
                }
            }

            final MaterialDialog materialDialog =  new MaterialDialog( this );
            ListView listView = new ListView( this );

            // 设置布局
            listView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final float scale = getResources().getDisplayMetrics().density;
            // Converts 8 dp to pixels with rounding: at density 2.0 this is 8 * 2 + 0.5 = 16.5,
            // truncated to 16.
            int dpAsPixels = (int) (8 * scale + 0.5f);
            listView.setPadding( 0 , dpAsPixels , 0 , dpAsPixels  );

            listView.setDividerHeight( 1 );
            listView.setAdapter(  arrayAdapter );
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String selected_str = "" ;
                    String[] splitArr = null ;
                    // Finds the clicked position. For brand levels selected_str becomes the id
                    // before the dot and the button shows the name; for plain lists both use the
                    // whole entry. The button text gets padding, and the dialog is then dismissed.
                    for( int i = 0 ; i < dataArr.size() ; i++ ){
                        if( i == position )
                        {
                            if( NO_ACTION != type  ) {
                                splitArr = dataArr.get(i).split("\\.");
                                selected_str = splitArr[0];
                            }else{
                                selected_str =  dataArr.get(i);
                            }
                            if( NO_ACTION != type  ) {
                                ((Button) relativeView).setText( splitArr[1] + EMPTY_SPACE_STRING  );
                            }else{
                                ((Button) relativeView).setText(selected_str + EMPTY_SPACE_STRING  );
                            }

                            materialDialog.dismiss();
                        }
                    }

                    // Brand choices cascade. Level 1 resets levels 2 and 3 to the placeholder,
                    // hides their rows, stores the id and name, and fetches level 2 by that id.
                    // Level 2 resets level 3 and fetches it. Level 3 only stores its id and name.
                    switch ( type ){
                        case CAR_BRAND_LEVEL_1: // 一级品牌
                            mBtnCarBrandLevel2.setText( DEFAULT_BTN_STR );
                            mBtnCarBrandLevel3.setText( DEFAULT_BTN_STR );
                            mLinearType.setVisibility( View.GONE );
                            mLinearVersion.setVisibility( View.GONE );

                            mStrBrandLevel1 = splitArr[0] ;
                            level1_str = splitArr[1] + EMPTY_SPACE_STRING  ;
                            // This fetch is skipped if another brand request is still running,
                            // because of the mIsDownloading guard.
                            loadCarBrandByLevel( CAR_BRAND_LEVEL_2 , selected_str );
                            break;
                        case CAR_BRAND_LEVEL_2: // 二级品牌

                            mBtnCarBrandLevel3.setText( DEFAULT_BTN_STR );
                            mLinearVersion.setVisibility( View.GONE );
                            mStrBrandLevel2 = splitArr[0];
                            level2_str = splitArr[1] + EMPTY_SPACE_STRING  ;
                            loadCarBrandByLevel( CAR_BRAND_LEVEL_3 , selected_str );
                            break;
                        case CAR_BRAND_LEVEL_3:
                            mStrBrandLevel3 = splitArr[0];
                            level3_str = splitArr[1] + EMPTY_SPACE_STRING  ;
                            break;
                        default:
                            break;
                    }
                }
            });

            // 添加 和 显示对话框 dialog
            materialDialog.setTitle( "选择具体类型" ) ;
            // Sets a plain white dialog background.
            materialDialog.setBackground( new ColorDrawable(Color.rgb(255, 255, 255) ) ) ;
            materialDialog.setContentView( listView );
            materialDialog.show();
        }
    }
    /**
     * Back also returns RESULT_OK, so the caller receives the same result code as after a
     * successful save.
     */
    @Override
    public void onBackPressed(){
        setResult(Activity.RESULT_OK);
        finish();
    }
}
