/*
 * Shows and adds the photos for one rental order, as insurance-claim photos when mTypeStr equals
 * PHOTO_INSUERE and as car photos otherwise. On create it takes the order JSON and photo type from
 * IntentHelper, or from saved state, and fetches the existing photos on a background thread. It
 * shows them in a grid whose last cell adds a photo. Tapping that cell offers album or camera, and
 * the result arrives in onActivityResult, is decoded at reduced size and uploaded as Base64 on
 * another thread. Worker threads report only through mHandler on the main thread, and a successful
 * upload clears the grid and fetches the list again.
 */
package order.renter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import constants.HandlerMsgType;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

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
import org.json.JSONObject;

import superclass.ActSuper;

import util.ActRequestCode;
import util.Base64Camera;
import util.CustomHandleJson;
import util.CustomLog;
import util.ImageUtil;
import util.IntentHelper;
import util.LoginInfo;
import util.ResultCode;

/**
 * 拍摄车辆保险单
 *
 */
public class ActTakeCarPhoto extends ActSuper{

    private final String LOG_TAG = ActTakeCarPhoto.class.getName();
    /**
     * The two photo-type keys. Only PHOTO_INSUERE is compared against, so any other value of
     * mTypeStr, PHOTO_CAR included, picks the car title and car endpoints.
     */
    public static final String PHOTO_CAR = "photo_car";
    public static final String PHOTO_INSUERE = "photo_insure";

    private AdaPhotoItem mAdapter;
    /**
     * Both pickers are launched with the same request code, so mSelectType records which one ran
     * and onActivityResult reads it to choose how to load the result.
     */
    private static final int TYPE_SELECT_ALBUM = 0;
    private static final int TYPE_SELECT_CAMERAM = 1;

    /**
     * Created on the main thread in onCreate and set to null in onDestroy; worker threads check it
     * for null before sending, so replies that arrive after destroy are only logged.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_take_sure_photo);

        // The handler must exist before initAll starts the fetch thread, or that thread's reply
        // would be dropped.
        initHandler();
        initAll(saveInstanceState);
    }

    /**
     * Values from the bundle override those read from IntentHelper in initAll. If the saved JSON
     * fails to parse, mJsonObject keeps its IntentHelper value, and on a null bundle nothing
     * changes.
     */
    private void tryToRecoverData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                mJsonObject = new JSONObject(savedInstanceState.getString("json_data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTypeStr = savedInstanceState.getString("photo_title");
            mOutputFileUri = savedInstanceState.getParcelable("output_uri");
            mFilePath = savedInstanceState.getString("file_path");
            mSelectType = savedInstanceState.getInt("select_type");
        }
    }

    /**
     * A camera result can come back to a recreated activity, which then needs mOutputFileUri and
     * mSelectType to find the picture. These keys must match those read in tryToRecoverData.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("json_data", mJsonObject.toString());
        outState.putString("photo_title", mTypeStr);
        outState.putParcelable("output_uri", mOutputFileUri);
        outState.putString("file_path", mFilePath);
        outState.putInt("select_type", mSelectType);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(null != mHandler){
            // Drops queued messages so no handleMessage call touches the adapter after the
            // activity is gone.
            mHandler.removeCallbacksAndMessages(null);
        }else{
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;
    }

    private void initAll(Bundle saveInstanceState){

        mAdapter = new AdaPhotoItem(this);
        GridView gridView = (GridView) findViewById(R.id.photo_insure_grid);
        gridView.setAdapter(mAdapter);

        FButton btnSubmit = (FButton) findViewById(R.id.photo_insure_submit);
        TextView titleText = (TextView) findViewById(R.id.photo_insure_title);

        // mTypeStr must be non-null after recovery, since the equals call below is made on it.
        mJsonObject = (JSONObject) IntentHelper.getObjectForKey("renterorder_to_takephoto");
        mTypeStr = (String) IntentHelper.getObjectForKey("photo_title");
        tryToRecoverData(saveInstanceState);
        if(mTypeStr.equals(PHOTO_INSUERE)){
            titleText.setText("拍摄出险照片");
        }else{
            titleText.setText("拍摄车辆照片");
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Only the last cell reacts, which is the "last_pic_flag" add cell that
                // handleGetResult always appends last; taps on photo cells do nothing.
                if(mAdapter.getCount()-1 == position){
                    //最后一个Item
                    ArrayList<String> arrlist = new ArrayList<String>();
                    arrlist.add("相册");
                    arrlist.add("相机");
                    // Order matters: buildDialogThenShow treats position 0 as the album and any
                    // other position as the camera.
                    buildDialogThenShow(arrlist, ActRequestCode.PHOTO_INSURE);
                }
            }
        });
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.photo_insure_submit:
                        // Submit only closes the screen, because each photo is uploaded as soon as
                        // it is picked.
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        btnSubmit.setOnClickListener(onClickListener);

        getInsurePhoto();
    }
    /**
     * Shows the choices in a MaterialDialog list. Both choices start an activity for requestCode,
     * so the result is routed by mSelectType, which is set before the launch.
     */
    public void buildDialogThenShow(ArrayList<String> dataArr,final int requestCode){


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ActTakeCarPhoto.this,
                android.R.layout.simple_list_item_1);
        for(String item:dataArr){
            arrayAdapter.add(item);
        }
        final MaterialDialog mMaterialDialog = new MaterialDialog(ActTakeCarPhoto.this);
        ListView listView = new ListView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView.setLayoutParams(layoutParams);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels, with +0.5 rounding to the nearest pixel: at density 2.0 this is
        // 8*2+0.5 = 16.5, cast to 16 px.
        int dpAsPixels = (int) (8 * scale + 0.5f);
        listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
        listView.setDividerHeight(1);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (0 == position) {
                    mSelectType = TYPE_SELECT_ALBUM;
                    Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
                    t_intent.setType(TYPE_IMAGE);
                    startActivityForResult(t_intent, requestCode);

                } else {
                    mSelectType = TYPE_SELECT_CAMERAM;

                    // mCounter is static and incremented first, so the first capture in the
                    // process names its file pic1.jpg and later ones keep counting up across
                    // activity instances.
                    ++mCounter;
                    mFilePath = mSavePicPath + "pic"+mCounter+".jpg";
                    File t_file = new File(mFilePath);
                    try {
                        // The empty file gives the camera app a target; if creating it fails, this
                        // is only logged and the camera is still launched.
                        t_file.createNewFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error when createNewFile()");
                        e.printStackTrace();
                    }
                    // Kept in a field because previewCapturedImage reads the picture from this URI
                    // rather than from the returned intent.
                    mOutputFileUri = Uri.fromFile(t_file);

                    Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    startActivityForResult(t_intent, requestCode);

                }

                mMaterialDialog.dismiss();
            }
        });
        mMaterialDialog.setTitle("请选择操作方式");
        mMaterialDialog.setContentView(listView);
        mMaterialDialog.show();
    }
    private static int mCounter = 0;
    private final String mSavePicPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getAbsolutePath();
    private final String TYPE_IMAGE = "image/*";
    private Uri mOutputFileUri = null;

    private String mFilePath = "";
    private int mSelectType;
    private JSONObject mJsonObject;
    private String mTypeStr;
    /**
     * Decodes the file the camera wrote to mOutputFileUri, at a quarter of each side (a 4000x3000
     * shot gives a 1000x750 bitmap), and hands it to submitAuthImage.
     */
    private void previewCapturedImage() {


        // A null mOutputFileUri, for example when it was not restored, throws NullPointerException
        // on getPath; it is caught below and nothing is uploaded.
        try {
            BitmapFactory.Options t_options = new BitmapFactory.Options();
            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            t_options.inJustDecodeBounds = true;
            t_options.inSampleSize = 4;
            t_options.inJustDecodeBounds = false;
            final Bitmap t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(),
                    t_options);
            File t_src_file = new File(mFilePath);
            t_src_file.mkdirs();
            mFilePath = mFilePath + "pic"+mCounter+".jpg";

            File t_save_file = new File(mOutputFileUri.getPath());
            try {
                FileOutputStream t_out = new FileOutputStream(t_save_file);
                t_out.flush();
                t_out.close();
                // The upload starts only if opening and closing the stream above succeeds; any
                // exception there is printed and no upload happens.
                submitAuthImage(t_bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * ImageUtil turns the picked content URI into a file path, which is decoded at a quarter of
     * each side and uploaded. Any exception, such as one caused by a null data intent, is only
     * logged.
     */
    private void selectedAlbumImage(Intent data) {

        try {

            final Uri t_uri = data.getData();
            String img_path = null;
            img_path = ImageUtil.getRealPathFromUri(ActTakeCarPhoto.this, t_uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 4;
            // inJustDecodeBounds ends up false, so decodeFile returns pixels and not just sizes.
            options.inJustDecodeBounds = false;
            Bitmap t_bitmap = BitmapFactory.decodeFile(img_path,
                    options);
            // If decoding fails, decodeFile returns null; the upload thread then fails on compress
            // and reports the generic connection message.
            submitAuthImage(t_bitmap);

        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.toString());

        }
    }
    /**
     * On a background thread, posts the user id and the order's order_sn to the fetch endpoint
     * chosen by mTypeStr. The raw response body goes to the handler as PHOTO_GET whatever the HTTP
     * status is, and any exception is sent as CONNECT_NETWORK_TIMEOUT_1 with a message to show.
     */
    private void getInsurePhoto(){
        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Message t_msg = new Message();
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    // Waits 1 s for a pooled connection, 3 s to connect and 20 s between reads of
                    // the response.
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);

                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("order_sn",
                            CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));

                    HttpPost t_httppost = null;

                    if(mTypeStr.equals(PHOTO_INSUERE)){
                        t_httppost = new HttpPost("https://www.app-server.example/app.php/File/doGetInsurancePhoto");
                    }else{
                        t_httppost = new HttpPost("https://www.app-server.example/app.php/File/doGetCollectCarPhoto");
                    }

                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);

                    BufferedReader t_reader = new BufferedReader(
                            new InputStreamReader(t_response.getEntity().getContent()));

                    String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
                    t_msg.what = HandlerMsgType.PHOTO_GET;
                    t_msg.obj = result_str;

                } catch (SocketTimeoutException e) {
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }catch (Exception e) {
                    e.printStackTrace();
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }

                // onDestroy may have nulled mHandler while this thread was running.
                if(null != mHandler){
                    mHandler.sendMessage(t_msg);
                }else{
                    CustomLog.error(LOG_TAG, "mHandler is null 111");
                }
            }
        });
        t_thread.start();
    }
    /**
     * 提交上传图像，HTTP POST
     */
    private void submitAuthImage(Bitmap bitmap) {

        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Message t_msg = new Message();
                try {
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);

                    // The whole image is built in memory and sent as one URL-encoded form field.
                    ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_bitmap_stream);
                    byte[] t_byte_arr = t_bitmap_stream.toByteArray();
                    String t_image_str = Base64Camera.encodeBytes(t_byte_arr);
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("img", t_image_str));
                    t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
                    t_nameValuePair.add(new BasicNameValuePair("order_sn",
                            CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));

                    HttpPost t_httppost = null;

                    if(mTypeStr.equals(PHOTO_INSUERE)){
                        t_httppost = new HttpPost("https://www.app-server.example/app.php/File/doInsurancePhoto");
                    }else{
                        t_httppost = new HttpPost("https://www.app-server.example/app.php/File/doCollectCarPhoto");
                    }

                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    // Only a status equal to ResultCode.REQUEST_RESULT_OK is read; any other
                    // status is sent as an error message that includes the code.
                    if (ResultCode.REQUEST_RESULT_OK == t_response.getStatusLine().getStatusCode()) {
                        InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                        BufferedReader t_bReader = new BufferedReader(t_inReader);
                        String result_str = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();
                        t_msg.what = HandlerMsgType.PHOTO_SUBMIT;
                        // Strips backslashes and double quotes, so a body of "ok" in quotes
                        // becomes ok. The PHOTO_SUBMIT branch of the handler does not read obj.
                        result_str = result_str.replaceAll("\\\\","");
                        result_str = result_str.replaceAll("\"","");
                        t_msg.obj = result_str;
                    } else {
                        Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = "
                                + t_response.getStatusLine().getStatusCode());
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接错误，错误代码为 " + t_response.getStatusLine().getStatusCode();
                    }

                } catch (SocketTimeoutException e) {
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }catch (Exception e) {
                    e.printStackTrace();
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }

                if(null != mHandler){
                    mHandler.sendMessage(t_msg);
                }else{
                    CustomLog.error(LOG_TAG, "mHandler is null 222");
                }
            }
        });
        t_thread.start();

    }

    private void initHandler(){

        // Built on the main thread with no Looper argument, so it is bound to the main looper and
        // every adapter change below runs on the UI thread.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        String errorStr = (String) msg.obj;
                        Toast.makeText(ActTakeCarPhoto.this, errorStr, Toast.LENGTH_SHORT).show();
                        break;
                    case HandlerMsgType.PHOTO_GET:
                        String result = (String) msg.obj;
                        handleGetResult(result);
                        break;
                    case HandlerMsgType.PHOTO_SUBMIT:
                        // Clearing before the new fetch keeps the grid to one copy of the server
                        // list; addDataList only appends, so without the clear every photo and the
                        // add cell would appear twice.
                        mAdapter.removeAllItem();
                        mAdapter.notifyDataSetChanged();
                        getInsurePhoto();
                        break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * The exact text "NORESULT", with its quotes, means no photos, and the grid then gets only the
     * add cell. Otherwise the body is read as an array of objects whose pic path is joined to the
     * server host, and the add cell goes last. For example, an array with one pic "/a.jpg" gives
     * two items: host + "/a.jpg" and "last_pic_flag". On a parse error nothing is added, so the
     * grid has no add cell.
     */
    private void handleGetResult(String result){

        ArrayList<String> list  = new ArrayList<String>();
        if(result.equals("\"NORESULT\"")){
            list.add("last_pic_flag");
            mAdapter.addDataList(list);
            mAdapter.notifyDataSetChanged();
        }else {
            try {

                JSONArray jsonArray = new JSONArray(result);

                for(int index = 0; index < jsonArray.length(); index++){
                    String t_str = CustomHandleJson.getJsonString((JSONObject)jsonArray.get(index), "pic", LOG_TAG);
                    list.add("http://www.app-server.example"+ t_str);
                }
                list.add("last_pic_flag");
                mAdapter.addDataList(list);
                mAdapter.notifyDataSetChanged();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Cancelled picks and other request codes are ignored. The camera branch reads the file
     * through mOutputFileUri and does not use data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case ActRequestCode.PHOTO_INSURE:
                    if (TYPE_SELECT_ALBUM == mSelectType) {

                        selectedAlbumImage(data);
                    } else {
                        previewCapturedImage();
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
