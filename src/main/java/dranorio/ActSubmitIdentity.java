/*
 * Lets a signed-in user supply three verification photos (identity card front, identity card back
 * and a licence) from the album or the camera, shows them, and uploads each one to the server. On
 * start, any photo paths already stored in the LoginInfo singleton are downloaded and shown, and
 * the upload buttons are disabled unless the rent status is "0". Image downloads and uploads run
 * on background threads. Their results come back to the main thread as Messages to mHandler, which
 * updates the image views and the stored paths. mSubTimesCounter counts the documents on file and
 * decides which message the completion dialog shows.
 */
package dranorio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cyralin.base2.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

import constants.HandlerMsgType;

import util.ActRequestCode;
import util.Base64Camera;
import util.CustomHandleJson;
import util.CustomLog;
import util.ImageUtil;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActSubmitIdentity extends Activity {

    private final String LOG_TAG = ActSubmitIdentity.class.getName();

    /**
     * Records which source the user picked in the chooser dialog, so onActivityResult knows
     * whether to read the result Intent (album) or the file the camera wrote (camera).
     */
    private static final int TYPE_SELECT_ALBUM      = 0;
    private static final int TYPE_SELECT_CAMERA     = TYPE_SELECT_ALBUM + 1;

    /**
     * Sent as the "type" form field of an upload, and compared again when the response is mapped
     * to a handler message.
     */
    private static final String TYPE_ID_FRONT       = "ID_FRONT";
    private static final String TYPE_ID_BACK        = "ID_BACK";
    private static final String TYPE_LICENCE        = "LICENCE";

    /**
     * Bundle keys that let the pick source and camera output Uri survive the activity being
     * recreated while the camera or gallery app is in front.
     */
    private static final String SELECT_TYPE         = "select_type";
    private static final String OUTPUT_FILE_URI     = "output_file_uri";

    /**
     * Static, so the counter keeps growing across instances of this activity and each camera
     * capture gets a new file name.
     */
    private static int mCounter                     = 0;
    private String mFilePath                        = "";
    private final String mSavePicPath               = Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES).getAbsolutePath();
    private Uri mOutputFileUri                      = null;

    private final String TYPE_IMAGE                 = "image/*";

    /**
     * Set in the chooser's item listener before the picker starts. Read in onActivityResult after
     * it returns.
     */
    private int mSelectType;

    private ArrayList<String> mDialogContentArr;

    private ImageButton mBtnSubmitFront;
    private ImageButton mBtnSubmitBack;
    private ImageButton mBtnSubmitLicense;
    private ImageView mImgFront;
    private ImageView mImgBack;
    private ImageView mImgLicense;
    private Button mBtnComplete;

    private Handler mHandler;

    /**
     * Number of the three documents known to be on the server. It is raised once per document
     * found at load time and once per first successful upload. showAlertDialog compares it with 3.
     */
    private int mSubTimesCounter                    = 0;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_submit_identitycard);
        // The camera app can cause this activity to be destroyed. Restoring the pick source and
        // output Uri here lets onActivityResult still find the captured file.
        if (saveInstanceState != null) {
            mSelectType = saveInstanceState.getInt(SELECT_TYPE);
            mOutputFileUri = saveInstanceState.getParcelable(OUTPUT_FILE_URI);
        }

        // The handler must exist before initAll, because initAll starts downloads whose threads
        // post to it. tryToLockSubmit runs last because it uses the buttons that initAll looks up.
        initHandler();
        initAll();
        tryToLockSubmit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECT_TYPE, mSelectType);
        outState.putParcelable(OUTPUT_FILE_URI, mOutputFileUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending messages are dropped and the field is nulled. Worker threads check for null
        // before posting, so results that arrive after destroy are logged instead of touching dead
        // views.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initHandler() {
        // Created on the main thread, so handleMessage runs there and can touch views. Each case
        // expects the obj type its sender set: a String for a toast or a path, and a Bitmap for a
        // downloaded image.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        // Shows the error text, or the unrecognised server reply, that a worker
                        // thread put in obj.
                        Toast.makeText(ActSubmitIdentity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case HandlerMsgType.GET_INDENTITY_FRONT:
                        // obj is whatever BitmapFactory.decodeStream returned, which is null when
                        // the body could not be decoded.
                        mImgFront.setImageBitmap((Bitmap) msg.obj);
                        break;
                    case HandlerMsgType.GET_INDENTITY_BACK:
                        mImgBack.setImageBitmap((Bitmap) msg.obj);
                        break;
                    case HandlerMsgType.GET_INDENTITY_LICENSE:
                        mImgLicense.setImageBitmap((Bitmap) msg.obj);
                        break;
                    case HandlerMsgType.SUB_IDENTITY_FRONT:
                        // 该证件首次提交成功，提交数+1
                        if (TextUtils.isEmpty(LoginInfo.getInstance().getIdcard_pic())) {
                            mSubTimesCounter++;
                        }
                        // The server reply, stripped of backslashes and quotes, becomes the stored
                        // front path. It is stored even if a path existed, but the counter only
                        // grows when none did.
                        LoginInfo.getInstance().setIdcard_pic((String) msg.obj);
                        break;
                    case HandlerMsgType.SUB_IDENTITY_BACK:
                        if (TextUtils.isEmpty(LoginInfo.getInstance().getIdcard_bpic())) {
                            mSubTimesCounter++;
                        }
                        LoginInfo.getInstance().setIdcard_bpic((String) msg.obj);
                        break;
                    case HandlerMsgType.SUB_IDENTITY_LICENSE:
                        if (TextUtils.isEmpty(LoginInfo.getInstance().getLicence_pic())) {
                            mSubTimesCounter++;
                        }
                        LoginInfo.getInstance().setLicence_pic((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void tryToLockSubmit() {
        // Any rent status other than "0" makes the page read-only. Previously uploaded images
        // still download and show, but nothing new can be submitted.
        if (! LoginInfo.getInstance().getRent_status().equals("0")) {
            // 冻结submit button
            mBtnSubmitFront.setEnabled(false);
            mBtnSubmitBack.setEnabled(false);
            mBtnSubmitLicense.setEnabled(false);

            // 隐藏完成按钮
            mBtnComplete.setVisibility(View.GONE);
        }
    }

    private void initAll() {
        // The item order matters: the chooser listener treats position 0 as the album and every
        // other position as the camera.
        mDialogContentArr = new ArrayList<>();
        mDialogContentArr.add("相册");
        mDialogContentArr.add("相机");

        mImgFront = (ImageView) findViewById(R.id.submit_identity_imgfront);
        mImgBack = (ImageView) findViewById(R.id.submit_identity_imgback);
        mImgLicense = (ImageView) findViewById(R.id.submit_identity_imglicense);
        mBtnSubmitFront = (ImageButton) findViewById(R.id.submit_identity_front);
        mBtnSubmitBack = (ImageButton) findViewById(R.id.submit_identity_back);
        mBtnSubmitLicense = (ImageButton) findViewById(R.id.submit_identity_license);
        mBtnComplete = (Button) findViewById(R.id.submit_identity_complete);

        // A single listener serves all four buttons and branches on the view id. Each upload
        // button opens the chooser with its own request code, which later routes the result to the
        // matching image view and upload type.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.submit_identity_front:
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.IDENTITY_FRONT);
                        break;
                    case R.id.submit_identity_back:
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.IDENTITY_BACK);
                        break;
                    case R.id.submit_identity_license:
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.IDENTITY_LICENSE);
                        break;
                    case R.id.submit_identity_complete:
                        showAlertDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        mBtnSubmitFront.setOnClickListener(clickListener);
        mBtnSubmitBack.setOnClickListener(clickListener);
        mBtnSubmitLicense.setOnClickListener(clickListener);
        mBtnComplete.setOnClickListener(clickListener);

        // Runs inside initAll because it needs the image views found above to show the placeholder
        // images.
        tryToDownLoadSubmmittedPic();
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With fewer than three documents on file the user is told the submission is incomplete.
        // For example, front and back found at load plus a first licence upload gives 3 and the
        // confirmation text. Either way, OK closes the activity.
        if (mSubTimesCounter < 3) {
            builder.setMessage("您的认证信息不完整，请先提交完整的认证信息，否则无法通过审核哦！");
        } else {
            builder.setMessage("您的认证信息已提交，我们将会在两天内审核您的认证信息，并及时将结果通知给您！");
        }
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActSubmitIdentity.this.finish();
            }
        });
        // The dialog cannot be cancelled, so OK is the only way out and it always finishes the
        // activity.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void tryToDownLoadSubmmittedPic() {
        // 身份证正面照片
        if (LoginInfo.getInstance().getIdcard_pic() != null &&
                ! LoginInfo.getInstance().getIdcard_pic().equals("")) {
            getSubmitAuthPic("http://www.carhire.example" + LoginInfo.getInstance().getIdcard_pic(), HandlerMsgType.GET_INDENTITY_FRONT);
            mSubTimesCounter++;
        } else {
            // With no stored path, a local placeholder image is shown and the counter is not
            // raised.
            mImgFront.setImageResource(R.mipmap.sub_identity_front);
        }

        // 身份证反面照片
        if (LoginInfo.getInstance().getIdcard_bpic() != null &&
                ! LoginInfo.getInstance().getIdcard_bpic().equals("")) {
            getSubmitAuthPic("http://www.carhire.example" + LoginInfo.getInstance().getIdcard_bpic(), HandlerMsgType.GET_INDENTITY_BACK);
            mSubTimesCounter++;
        } else {
            mImgBack.setImageResource(R.mipmap.sub_identity_back);
        }

        // 驾驶证照片
        if (LoginInfo.getInstance().getLicence_pic() != null &&
                ! LoginInfo.getInstance().getLicence_pic().equals("")) {
            getSubmitAuthPic("http://www.carhire.example" + LoginInfo.getInstance().getLicence_pic(), HandlerMsgType.GET_INDENTITY_LICENSE);
            mSubTimesCounter++;
        } else {
            mImgLicense.setImageResource(R.mipmap.sub_identity_licence);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is only logged, so the image view and stored path keep their
        // previous values.
        if (RESULT_OK != resultCode) {
            Log.e(LOG_TAG, "No Select ActivityResult resultCode error, resultCode = " + resultCode);
        } else {
            // The request code chooses the image view and the upload type. mSelectType chooses
            // where to read the image from: the result Intent for the album, or the pre-created
            // file for the camera.
            switch (requestCode) {
                case ActRequestCode.IDENTITY_FRONT:
                    if (mSelectType == TYPE_SELECT_ALBUM) {
                        selectedAlbumImage(ActRequestCode.IDENTITY_FRONT, data, TYPE_ID_FRONT);
                    } else {
                        previewCapturedImage(ActRequestCode.IDENTITY_FRONT, TYPE_ID_FRONT);
                    }
                    break;
                case ActRequestCode.IDENTITY_BACK:
                    if (mSelectType == TYPE_SELECT_ALBUM) {
                        selectedAlbumImage(ActRequestCode.IDENTITY_BACK, data, TYPE_ID_BACK);
                    } else {
                        previewCapturedImage(ActRequestCode.IDENTITY_BACK, TYPE_ID_BACK);
                    }
                    break;
                case ActRequestCode.IDENTITY_LICENSE:
                    if (mSelectType == TYPE_SELECT_ALBUM) {
                        selectedAlbumImage(ActRequestCode.IDENTITY_LICENSE, data, TYPE_LICENCE);
                    } else {
                        previewCapturedImage(ActRequestCode.IDENTITY_LICENSE, TYPE_LICENCE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void previewCapturedImage(int position, String type) {
        try {
            // inJustDecodeBounds is set to false before decoding, so the bitmap is decoded in full
            // at sample size 4. Each side is a quarter of the original, so 4000x3000 becomes
            // 1000x750.
            BitmapFactory.Options t_options = new BitmapFactory.Options();
            t_options.inJustDecodeBounds = true;
            t_options.inSampleSize = 4;
            t_options.inJustDecodeBounds = false;
            // Reads the file the camera was told to write to. If the Uri is null or decoding gives
            // null, the NullPointerException is caught below and nothing is shown or uploaded.
            Bitmap t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(), t_options);
            // Portrait images are passed to ImageUtil.rotateBitmap90. For example, 750x1000 has
            // width less than height, so it is rotated, while 1000x750 is left as is.
            if (t_bitmap.getWidth() < t_bitmap.getHeight()) {
                t_bitmap = ImageUtil.rotateBitmap90(t_bitmap);
            }

            File t_src_file = new File(mFilePath);
            t_src_file.mkdirs();
            mFilePath = mFilePath + "pic" + String.valueOf(mCounter) + ".jpg";
            File t_save_file = new File(mOutputFileUri.getPath());
            try {
                FileOutputStream t_out = new FileOutputStream(t_save_file);
                /* If File type is TYPE_LICENCE, the image is not compressed. */
                if (TYPE_LICENCE != type) {
                    t_bitmap = ImageUtil.compressImage(t_bitmap, 60);
                }
                t_out.flush();
                t_out.close();

                // The preview is set before the upload starts, so the user sees the image even if
                // the upload later fails. Failure is then only reported by toast.
                setBitmapToImageButton(position, t_bitmap);

                // 提交至服务器
                submitAuthImage(t_bitmap, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void selectedAlbumImage(int position, Intent data, String type) {
        try {
            // Resolves the content Uri from the gallery to a file path, because
            // BitmapFactory.decodeFile needs a path. Any failure along the way is caught and
            // logged, and the view is left unchanged.
            Uri t_uri = data.getData();
            String img_path = ImageUtil.getRealPathFromUri(this, t_uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 4;
            options.inJustDecodeBounds = false;
            // Same decoding as the camera path: quarter size on each side, then the
            // portrait-to-landscape rotation.
            Bitmap t_bitmap = BitmapFactory.decodeFile(img_path, options);
            if (t_bitmap.getWidth() < t_bitmap.getHeight()) {
                t_bitmap = ImageUtil.rotateBitmap90(t_bitmap);
            }
            /* If File type is TYPE_LICENCE, the image is not compressed. */
            t_bitmap = TYPE_LICENCE == type ? t_bitmap : ImageUtil.compressImage(t_bitmap, 60);

            // 修改界面
            setBitmapToImageButton(position, t_bitmap);

            // 提交至服务器
            submitAuthImage(t_bitmap, type);
        } catch (Exception e) {
            CustomLog.error(LOG_TAG, e.toString());
        }
    }

    private void setBitmapToImageButton(int position, Bitmap bitmap) {
        // Maps a request code to one of the three image views. Any other code is ignored.
        switch (position) {
            case ActRequestCode.IDENTITY_FRONT:
                mImgFront.setImageBitmap(bitmap);
                break;
            case ActRequestCode.IDENTITY_BACK:
                mImgBack.setImageBitmap(bitmap);
                break;
            case ActRequestCode.IDENTITY_LICENSE:
                mImgLicense.setImageBitmap(bitmap);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the album/camera chooser. requestCode is captured by the item listener and passed to
     * startActivityForResult, so the result comes back tagged with the document it belongs to.
     */
    public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode) {
        ArrayAdapter<String> t_data_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (String arr_str : dataArr) {
            t_data_adapter.add(arr_str);
        }

        final MaterialDialog materialDialog = new MaterialDialog(this);

        final ListView t_listview = new ListView(this);
        t_listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // set dp to px
        float scale = getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels and rounds to nearest. At density 2.0 this gives (int)(16 + 0.5)
        // = 16 px of top and bottom padding.
        int dpAsPixels = (int) (8 * scale + 0.5f);
        t_listview.setPadding(0, dpAsPixels, 0, dpAsPixels);
        t_listview.setDividerHeight(1);
        t_listview.setAdapter(t_data_adapter);
        t_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Any image picker that can answer ACTION_GET_CONTENT with an image is
                    // accepted, and the chosen Uri comes back in the result Intent.
                    mSelectType = TYPE_SELECT_ALBUM;
                    Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
                    t_intent.setType(TYPE_IMAGE);
                    startActivityForResult(t_intent, requestCode);
                } else {
                    mSelectType = TYPE_SELECT_CAMERA;
                    // Builds a new file name from the counter and creates the file first. Its Uri
                    // goes to the camera as EXTRA_OUTPUT and is kept in mOutputFileUri for
                    // previewCapturedImage. A failed create is only logged, and the capture is
                    // still started.
                    mCounter++;
                    mFilePath = mSavePicPath + "pic" + String.valueOf(mCounter) + ".jpg";
                    File t_file = new File(mFilePath);
                    try {
                        t_file.createNewFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error when createNewFile()");
                        e.printStackTrace();
                    }
                    mOutputFileUri = Uri.fromFile(t_file);
                    Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    startActivityForResult(t_intent, requestCode);
                }
                // The chooser closes as soon as an item is tapped, whichever branch ran.
                materialDialog.dismiss();
            }
        });
        materialDialog.setTitle("请选择操作方式");
        materialDialog.setContentView(t_listview);
        materialDialog.show();
    }

    private void submitAuthImage(final Bitmap bitmap, final String type) {
        // 检验网络连接是否正常
        if (! NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread t_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message t_msg = new Message();
                    try {
                        ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
                        // The bitmap is re-encoded as JPEG at quality 90 and the bytes are encoded
                        // with Base64Camera, so the image can travel as the text field "img" in a
                        // URL-encoded form.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_bitmap_stream);
                        byte[] t_byte_arr = t_bitmap_stream.toByteArray();
                        String t_image_str = Base64Camera.encodeBytes(t_byte_arr);

                        HttpParams httpParams = new BasicHttpParams();
                        // The timeouts are 1 s to get a pooled connection, 3 s to connect, and 60
                        // s of socket inactivity. A read timeout lands in the
                        // SocketTimeoutException branch.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 60000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        // The user id from LoginInfo ties the upload to the account. "type" tells
                        // the server which of the three documents this is.
                        t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                        t_nameValuePair.add(new BasicNameValuePair("img", t_image_str));
                        t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
                        t_nameValuePair.add(new BasicNameValuePair("type", type));
                        HttpPost t_httppost = new HttpPost("https://www.carhire.example/app.php/File/doMemberFileUpload");
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        // 网络连接成功
                        if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
                            InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                            BufferedReader t_bReader = new BufferedReader(t_inReader);
                            String result_str = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();
                            // The type string picks the handler case that will store the returned
                            // path. An unrecognised type instead sends the reply text to the toast
                            // case.
                            if (TYPE_ID_FRONT.equals(type)) {
                                t_msg.what = HandlerMsgType.SUB_IDENTITY_FRONT;
                            } else if (TYPE_ID_BACK.equals(type)) {
                                t_msg.what = HandlerMsgType.SUB_IDENTITY_BACK;
                            } else if (TYPE_LICENCE.equals(type)) {
                                t_msg.what = HandlerMsgType.SUB_IDENTITY_LICENSE;
                            } else {
                                // 未知的异常结果
                                t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            }

                            // 服务端返回的结果未经处理，需要删除多余的 \\ 与 "
                            result_str = result_str.replaceAll("\\\\", "");
                            // The first replaceAll uses the regex for one backslash, so a reply
                            // body of "a\/b" in quotes becomes a/b. This cleaned text is what gets
                            // stored as the picture path.
                            result_str = result_str.replaceAll("\"", "");
                            t_msg.obj = result_str;
                        // 网络连接失败
                        } else {
                            Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = "
                                + t_response.getStatusLine().getStatusCode());
                            // Any non-200 status is reported as a generic failure toast, and the
                            // stored path and counter stay unchanged.
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "操作失败，请稍后重试";
                        }
                    } catch (SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "操作失败，请稍后重试";
                    }

                    // 发送状态信息到Handler处理
                    if (null != mHandler) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null");
                    }
                }
            });
            t_thread.start();
        }
    }

    private void getSubmitAuthPic(final String img_url, final int type) {
        // Same offline check as the upload, so while offline previously submitted images are not
        // shown. The counter in tryToDownLoadSubmmittedPic has already been raised before this
        // call.
        if (! NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message t_msg = new Message();
                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 60000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        // The image is fetched with a POST that carries a single form field with a
                        // null value, using the same timeouts as the upload.
                        t_nameValuePair.add(new BasicNameValuePair("phone", null));
                        HttpPost t_httppost = new HttpPost(img_url);
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        HttpEntity t_httpEntity = t_response.getEntity();
                        InputStream t_inStream = t_httpEntity.getContent();
                        // The response body is decoded straight into a Bitmap, and the caller's
                        // message code routes it to the right image view.
                        Bitmap bitmap = BitmapFactory.decodeStream(t_inStream);
                        t_msg.what = type;
                        t_msg.obj = bitmap;
                    } catch (SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 发送状态信息到Handler处理
                    if (null != mHandler) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null");
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the page at once without the completion dialog. Uploads already made are
        // kept in LoginInfo.
        ActSubmitIdentity.this.finish();
    }
}
