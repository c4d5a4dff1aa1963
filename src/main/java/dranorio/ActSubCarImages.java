/*
 * Lets the user attach a photo to each of five slots for one car, from the gallery or the camera,
 * uploads each photo as soon as it is picked, and shows photos already stored for that car.
 * onCreate takes the car index into the static mPosition, restores saved state and builds mHandler
 * before initAll wires the buttons and starts background downloads of the stored photos. A slot
 * button opens a chooser dialog; the gallery or camera result comes back to onActivityResult,
 * which decodes and crops the image into three Base64 JPEG variants and posts them from a worker
 * thread. Upload and download threads report only through mHandler, which updates the views on the
 * UI thread and writes returned image paths into the car entry at mPosition in
 * ActOwnerCarsList.mAllCarsItemList.
 */
package dranorio;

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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cyralin.base2.R;

import info.hoang8f.widget.FButton;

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
import org.json.JSONException;
import org.json.JSONObject;

import constants.HandlerMsgType;

import superclass.ActSuper;

import util.ActRequestCode;
import util.Base64Camera;
import util.CustomHandleJson;
import util.CustomLog;
import util.ImageUtil;
import util.IntentHelper;
import util.NetWorkInfo;

/**
 * Activity for the five car-photo slots; each slot is keyed by one ActRequestCode value that is
 * reused as request code, slot id and view selector.
 */
public class ActSubCarImages extends ActSuper {	

	private final String LOG_TAG = ActSubCarImages.class.getName();
	/**
	 * These three keys are used only by onSaveInstanceState and tryToRecoverData, so a rename must
	 * be made in both places.
	 */
	private static final String POSITION = "position";//记录position
	private static final String SELECT_TYPE = "select_type";//记录图片来源
	private static final String OUTPUT_FILE_URI = "output_file_uri";//记录拍照图片的路径

    //选择图片来源的方式，是相册还是相机
	private static final int TYPE_SELECT_ALBUM = 0;
    /**
     * Values of mSelectType: 0 matches the first dialog entry, 1 the second.
     */
    private static final int TYPE_SELECT_CAMERA = 1;
    /**
     * One field serves all five slots, so it holds only the most recent dialog choice;
     * onActivityResult reads it to tell a gallery result from a camera result, and it is saved in
     * the Bundle because the activity can be recreated while the other app is in front.
     */
    private int mSelectType;

    //五张照片的类型
    private final String TYPE_IMAGE = "image/*";
    /**
     * These strings go out as the "type" form field and are compared in submitAuthImage to pick
     * the reply message code; any value other than the first four is reported as the side slot.
     */
    private static final String TYPE_FRONTLEFT = "COVER";
    private static final String TYPE_BACKRIGHT = "LBA_PIC";
    private static final String TYPE_FRONTINNER = "FRONT_PIC";
    private static final String TYPE_BACKINNER = "BACK_PIC";
    private static final String TYPE_SIDE = "SIDE_PIC";
    
    //五个界面元素
	private ImageView mFrontLeft; 
	private ImageView mBackRight;
	private ImageView mFrontInner;
	private ImageView mBackInner;
	private ImageView mSide;
	
	/**
	 * Order matters: onItemClick treats index 0 as the gallery and every other index as the
	 * camera.
	 */
	private ArrayList<String> mDialogContentArr;
	
	/**
	 * Created on the main thread in initHandler and cleared in onDestroy; worker threads check it
	 * for null before posting, so a thread that finishes after destruction only logs.
	 */
	private Handler mHandler;
	
    /**
     * Static, so it keeps counting across instances within one process; it is incremented before
     * each capture, so the first capture uses a name ending in pic1.jpg.
     */
    private static int mCounter = 0; //拍照文件命名用的计数器
    private String mFilePath = "";//图片存储的路径
    private final String mSavePicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    /**
     * Set only in the camera branch; the camera app writes the full image to this Uri and
     * previewCapturedImage reads it back, so it is saved in the Bundle to survive recreation.
     */
    private Uri mOutputFileUri = null;
	
	/**
	 * Static index into ActOwnerCarsList.mAllCarsItemList; upload, reply handling and download all
	 * read or write the entry at this index.
	 */
	private static int mPosition; //记录上一个activity设置的位置，用于查找对应位置的车的信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_carimgs);

        //获取从intent传递过来的position参数
        Object position_obj = IntentHelper.getObjectForKey("car_owner_specific_info");
        // With no value for the key, mPosition keeps whatever the static field already held, 0 on
        // first use in the process.
        if(null != position_obj) {
            mPosition = (int) position_obj;
        }
        
        // Runs after the intent lookup, so a saved index overrides the intent value when the
        // activity is recreated.
        tryToRecoverData(savedInstanceState);
		
		// Must come before initAll, because initAll starts download threads that post to mHandler.
		initHandler();
		
		initAll();
    }
    /**在activity销毁或者横竖屏切换时，能够获取上个界面的信息*/
	private void tryToRecoverData(Bundle savedInstanceState) {
		// The Bundle is null on a fresh start, leaving the fields as set above.
		if(savedInstanceState != null){
			mPosition = savedInstanceState.getInt(POSITION);
			mSelectType = savedInstanceState.getInt(SELECT_TYPE);
			mOutputFileUri = savedInstanceState.getParcelable(OUTPUT_FILE_URI);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores exactly the three values tryToRecoverData reads back.
		outState.putInt(POSITION, mPosition);
		outState.putInt(SELECT_TYPE, mSelectType);
		outState.putParcelable(OUTPUT_FILE_URI, mOutputFileUri);
	}

    //清理message以及handler
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (null != mHandler) {
            // Passing null removes every pending message and callback, so queued results never
            // reach views of a destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        // Worker threads still running test this for null and log instead of posting.
        mHandler = null;
    }

    private void initAll() {
        // Shared by all five slot buttons; built once per activity.
        mDialogContentArr = new ArrayList<>();
        mDialogContentArr.add("相册");
        mDialogContentArr.add("相机");

        mFrontLeft = (ImageView) findViewById(R.id.submit_carimg_imgfrontleft);
        mBackRight = (ImageView) findViewById(R.id.submit_carimg_imgbackright);
        mFrontInner = (ImageView) findViewById(R.id.submit_carimg_imgdirection);
        mBackInner = (ImageView) findViewById(R.id.submit_carimg_imgbackinner);
        mSide = (ImageView) findViewById(R.id.submit_carimg_imgside);

        // The FButton cast succeeds only if the layout view is that class; it is then used through
        // the plain Button API.
        Button btnComplete = (FButton) findViewById(R.id.submit_carimg_commit);

        ImageButton btnSubFrontLeft = (ImageButton) findViewById(R.id.submit_carimg_frontleft);
        ImageButton btnSubBackRight = (ImageButton) findViewById(R.id.submit_carimg_backright);
        ImageButton btnSubFrontInner = (ImageButton) findViewById(R.id.submit_carimg_direction);
        ImageButton btnSubBackInner = (ImageButton) findViewById(R.id.submit_carimg_backinner);
        ImageButton btnSubSide = (ImageButton) findViewById(R.id.submit_carimg_side);

        // One listener for six buttons; each slot passes its own request code, which comes back in
        // onActivityResult to say which slot the image belongs to.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.submit_carimg_frontleft:
                        //选择相册或者相机
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.SUB_CARIMG_FRONTLEFT);
                        break;

                    case R.id.submit_carimg_backright:
                        //选择相册或者相机
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.SUB_CARIMG_BACKRIGHT);
                        break;

                    case R.id.submit_carimg_direction:
                        //选择相册或者相机
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.SUB_CARIMG_DIRECTION);
                        break;

                    case R.id.submit_carimg_backinner:
                        //选择相册或者相机
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.SUB_CARIMG_BACKINNER);
                        break;

                    case R.id.submit_carimg_side:
                        //选择相册或者相机
                        buildDialogThenShow(mDialogContentArr, ActRequestCode.SUB_CARIMG_SIDE);
                        break;

                    // Only closes the screen with RESULT_OK; each photo was already uploaded when
                    // it was picked, so nothing is sent here.
                    case R.id.submit_carimg_commit:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default: break;
                }
            }
        };
        btnSubFrontLeft.setOnClickListener(clickListener);
        btnSubBackRight.setOnClickListener(clickListener);
        btnSubFrontInner.setOnClickListener(clickListener);
        btnSubBackInner.setOnClickListener(clickListener);
        btnSubSide.setOnClickListener(clickListener);
        btnComplete.setOnClickListener(clickListener);

        //下载已经上传的图片
        tryToDownLoadSubmmittedPic();
    }

    ///@brief 构建对话框，以及对话框的结果事件
	public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode){
		// Builds the chooser as a plain list inside a MaterialDialog; requestCode is captured by
		// the item listener below.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for(String str : dataArr){
			arrayAdapter.add(str);
		}
		final MaterialDialog materialDialog = new MaterialDialog(this);

		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		//pading
		float scale = getResources().getDisplayMetrics().density;
		// Converts 8 dp to pixels with rounding: at density 1.33, 8 × 1.33 = 10.64, plus 0.5 is
		// 11.14, truncated to 11, where truncation alone would give 10.
		int dpAsPixels = (int) (8*scale + 0.5f);
		listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Index 0 is the first entry added in initAll; any other index takes the camera
				// path.
				if (position == 0) {
					// Set before the other activity starts because onActivityResult reads it to
					// choose the handling path.
					mSelectType = TYPE_SELECT_ALBUM;

					//调用相册
					final Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
					t_intent.setType(TYPE_IMAGE);
					// The picked image comes back as a content Uri in the result Intent's data,
					// read in selectedAlbumImage.
					startActivityForResult(t_intent, requestCode);

				} else {
					mSelectType = TYPE_SELECT_CAMERA;

					//调用相机
					mCounter++;
					// The counter makes each capture's name distinct within a process, for example
					// the second capture ends in pic2.jpg.
					mFilePath = mSavePicPath + "pic" + mCounter + ".jpg";
					File t_file = new File(mFilePath);
					// A failure here is only logged; the Uri is still built and handed to the
					// camera.
					try {
						t_file.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error when createNewFile()");
					}
					mOutputFileUri = Uri.fromFile(t_file);
					final Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera writes the image to this file, so the camera
					// branch of onActivityResult reads the file and ignores the result Intent.
					t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(t_intent, requestCode);
				}
                // Dismissed after the launch so the dialog is gone when the user returns.
                materialDialog.dismiss();
			}
		});

		materialDialog.setTitle("请选择操作方式");
		materialDialog.setContentView(listView);
		materialDialog.show();
	}

	///@brief 对话框选择相机或者相册后结果的事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled or failed pick is only logged; the slot keeps its current image and nothing
        // is uploaded.
        if(RESULT_OK != resultCode){
        	Log.e(LOG_TAG, "No Select ActivityResult resultCode error, resultCode = " + resultCode);
        } else {
        	// Each case ties a request code to its server type string; note that the DIRECTION
        	// code pairs with FRONT_PIC and with the mFrontInner view.
        	switch(requestCode){
        	case ActRequestCode.SUB_CARIMG_FRONTLEFT:
    	        // Relies on mSelectType from the latest dialog choice, restored from the Bundle if
    	        // the activity was recreated.
    	        if (mSelectType == TYPE_SELECT_ALBUM) {
    	        	//选择相册图片的情况的处理事件
    	            selectedAlbumImage(ActRequestCode.SUB_CARIMG_FRONTLEFT, data, TYPE_FRONTLEFT);
    	        } else {
    	        	//选择相机拍照的情况
    	            previewCapturedImage(ActRequestCode.SUB_CARIMG_FRONTLEFT, TYPE_FRONTLEFT);
    	        }
        		break;
        	case ActRequestCode.SUB_CARIMG_BACKRIGHT:
    	        if (mSelectType == TYPE_SELECT_ALBUM) {
    	        	//选择相册图片的情况的处理事件
    	            selectedAlbumImage(ActRequestCode.SUB_CARIMG_BACKRIGHT, data, TYPE_BACKRIGHT);
    	        } else {
    	        	//选择相机拍照的情况
    	            previewCapturedImage(ActRequestCode.SUB_CARIMG_BACKRIGHT, TYPE_BACKRIGHT);
    	        }
        		break;
        	case ActRequestCode.SUB_CARIMG_DIRECTION:
    	        if (mSelectType == TYPE_SELECT_ALBUM) {
    	        	//选择相册图片的情况的处理事件
    	            selectedAlbumImage(ActRequestCode.SUB_CARIMG_DIRECTION, data, TYPE_FRONTINNER);
    	        } else {
    	        	//选择相机拍照的情况
    	            previewCapturedImage(ActRequestCode.SUB_CARIMG_DIRECTION, TYPE_FRONTINNER);
    	        }
        		break;
        	case ActRequestCode.SUB_CARIMG_BACKINNER:
    	        if (mSelectType == TYPE_SELECT_ALBUM) {
    	        	//选择相册图片的情况的处理事件
    	            selectedAlbumImage(ActRequestCode.SUB_CARIMG_BACKINNER, data, TYPE_BACKINNER);
    	        } else {
    	        	//选择相机拍照的情况
    	            previewCapturedImage(ActRequestCode.SUB_CARIMG_BACKINNER, TYPE_BACKINNER);
    	        }
        		break;
        	case ActRequestCode.SUB_CARIMG_SIDE:
    	        if (mSelectType == TYPE_SELECT_ALBUM) {
    	        	//选择相册图片的情况的处理事件
    	            selectedAlbumImage(ActRequestCode.SUB_CARIMG_SIDE, data, TYPE_SIDE);
    	        } else {
    	        	//选择相机拍照的情况
    	            previewCapturedImage(ActRequestCode.SUB_CARIMG_SIDE, TYPE_SIDE);
    	        }
        		break;
        	default: break;
        	}
        }
    }
    
    /**
     * 该activity结束之前做的动作，直接结束就行
     */
	@Override
	public void onBackPressed(){
		// Back behaves exactly like the commit button, so the caller always receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

    //选择相册的图片之后的事件
    private void selectedAlbumImage(int position, Intent data, String type){
    	// Any exception, such as null result data or a file that fails to decode, is logged and
    	// leaves the slot unchanged with no upload.
    	try{
            Uri t_uri = data.getData();
            // ImageUtil turns the content Uri into a file path so BitmapFactory.decodeFile can
            // read it.
            String img_path = ImageUtil.getRealPathFromUri(this, t_uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // inSampleSize 4 decodes at a quarter of the width and height, 1/16 of the pixels, so
            // a 4000×3000 photo becomes 1000×750; inJustDecodeBounds is false by the time
            // decodeFile runs, so real pixels are returned.
            options.inSampleSize = 4;
            options.inJustDecodeBounds = false;
            Bitmap t_bitmap_src = BitmapFactory.decodeFile(img_path, options);
            // Images taller than wide go through ImageUtil.rotateBitmap90, so the crops below
            // start from the rotated bitmap.
            if(t_bitmap_src.getWidth() < t_bitmap_src.getHeight()){
            	t_bitmap_src = ImageUtil.rotateBitmap90(t_bitmap_src);
            }
            
            // Three variants are cut from the same source: list at 5:4 sized to 200×160, pc at 5:4
            // sized to 800×450, app at 16:9 sized to 800×450; 200/160 = 1.25 = 5/4 and 800/450 ≈
            // 1.78 = 16/9.
            Bitmap t_bitmap_list = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
            t_bitmap_list = ImageUtil.adjustBitmapSize(t_bitmap_list, 200, 160);
            Bitmap t_bitmap_pc = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
            t_bitmap_pc = ImageUtil.adjustBitmapSize(t_bitmap_pc, 800, 450);
            Bitmap t_bitmap_app = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 16, 9);
            t_bitmap_app = ImageUtil.adjustBitmapSize(t_bitmap_app, 800, 450);

            // Each variant is JPEG-encoded at quality 60 in memory and turned into a Base64 string
            // to fit a URL-encoded form field.
            ByteArrayOutputStream t_stream_list = new ByteArrayOutputStream();   
            t_bitmap_list.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_list);   
            
            byte[] t_byte_arr = t_stream_list.toByteArray();
            String t_image_list = Base64Camera.encodeBytes(t_byte_arr);   
            
            ByteArrayOutputStream t_stream_pc = new ByteArrayOutputStream();   
            t_bitmap_pc.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_pc);
            
            byte[] t_byte_pc = t_stream_pc.toByteArray();
            String t_image_pc = Base64Camera.encodeBytes(t_byte_pc);   
            
            ByteArrayOutputStream t_stream_app = new ByteArrayOutputStream();   
            t_bitmap_app.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_app);   
            
            byte[] t_byte_app = t_stream_app.toByteArray();
            String t_image_app = Base64Camera.encodeBytes(t_byte_app);   
            
            // The app variant is shown in the slot right away, even when submitAuthImage declines
            // to send because the network is down.
            submitAuthImage(t_image_pc, t_image_list, t_image_app, type);
            setBitmapToImageButton(position, t_bitmap_app);                
            }catch(Exception e){
            	Log.e(LOG_TAG, e.toString());
            }
    }
    private void previewCapturedImage(int position, String type) {  
        // The outer catch handles a null mOutputFileUri or a null decoded bitmap; the inner catch
        // covers file writing and encoding.
        try {
        	BitmapFactory.Options t_options = new BitmapFactory.Options();
        	t_options.inJustDecodeBounds = true;
        	t_options.inSampleSize = 4;
        	t_options.inJustDecodeBounds = false;
        	// Reads the file the camera wrote through mOutputFileUri, which survives recreation
        	// via the Bundle.
        	Bitmap t_bitmap_src = BitmapFactory.decodeFile(mOutputFileUri.getPath(), t_options);
        	if (t_bitmap_src.getWidth() < t_bitmap_src.getHeight()) {
        		t_bitmap_src = ImageUtil.rotateBitmap90(t_bitmap_src);
        	}
        	File pic_file = new File(mFilePath);
        	pic_file.mkdirs();        
        	mFilePath = mFilePath + "pic" + mCounter + ".jpg";
        	// The captured file is overwritten by the subsampled, possibly rotated bitmap at
        	// quality 45, so the copy left on disk is smaller than the camera's original.
        	File t_save_file = new File(mOutputFileUri.getPath()); // 缩略图保存路径
        	try {
        		FileOutputStream t_out = new FileOutputStream(t_save_file);
        		t_bitmap_src.compress(Bitmap.CompressFormat.JPEG, 45, t_out);
        		// The stream is flushed and closed before encoding; if writing throws, the inner
        		// catch skips both upload and display.
        		t_out.flush();
        		t_out.close();

        		// Same three crops, sizes and quality as the gallery path, so both paths send the
        		// same form fields.
        		Bitmap t_bitmap_list = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
        		t_bitmap_list = ImageUtil.adjustBitmapSize(t_bitmap_list, 200, 160);
        		Bitmap t_bitmap_pc = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
        		t_bitmap_pc = ImageUtil.adjustBitmapSize(t_bitmap_pc, 800, 450);
        		Bitmap t_bitmap_app = ImageUtil.cropToRectWithScaleParam(t_bitmap_src, 16, 9);
        		t_bitmap_app = ImageUtil.adjustBitmapSize(t_bitmap_app, 800, 450);

                ByteArrayOutputStream t_stream_list = new ByteArrayOutputStream();   
                t_bitmap_list.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_list);   
                
                String t_image_list = Base64Camera.encodeBytes(t_stream_list.toByteArray());   
                
                ByteArrayOutputStream t_stream_pc = new ByteArrayOutputStream();   
                t_bitmap_pc.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_pc);
                
                String t_image_pc = Base64Camera.encodeBytes(t_stream_pc.toByteArray());   
                
                ByteArrayOutputStream t_stream_app = new ByteArrayOutputStream();   
                t_bitmap_app.compress(Bitmap.CompressFormat.JPEG, 60, t_stream_app);   
                
                String t_image_app = Base64Camera.encodeBytes(t_stream_app.toByteArray());  
                
                submitAuthImage(t_image_pc, t_image_list, t_image_app, type);
                setBitmapToImageButton(position, t_bitmap_app);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }catch(NullPointerException e) {
        	e.printStackTrace();
        }
    }  
    //把bitmap存在上面的各个图片view上
	private void setBitmapToImageButton(int position, Bitmap bitmap) {
		// Maps a slot's request code to its view; an unknown code leaves every view as it is.
		switch(position){
		case ActRequestCode.SUB_CARIMG_FRONTLEFT: mFrontLeft.setImageBitmap(bitmap); break;
		case ActRequestCode.SUB_CARIMG_BACKRIGHT: mBackRight.setImageBitmap(bitmap); break;
		case ActRequestCode.SUB_CARIMG_DIRECTION: mFrontInner.setImageBitmap(bitmap); break;
		case ActRequestCode.SUB_CARIMG_BACKINNER: mBackInner.setImageBitmap(bitmap); break;
		case ActRequestCode.SUB_CARIMG_SIDE: mSide.setImageBitmap(bitmap); break;
		default: break;
		}
	}

	///@brief 提交图片至后台
	private void submitAuthImage(final String t_image_pc, final String t_image_list, final String t_image_app, final String type){
        // Offline, the user gets a toast and nothing is sent, with no retry later.
        if(!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            // A new thread per upload with no cancellation; its only route back is a Message to
            // mHandler.
            Thread t_thread = new Thread(new Runnable() {
                public void run() {
                    // Every branch below sets what and obj before the message is posted.
                    Message t_msg = new Message();
                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        // Timeouts in milliseconds: 1 s to get a pooled connection, 3 s to
                        // connect, 20 s between reads; a read timeout lands in the
                        // SocketTimeoutException branch.
                        ConnManagerParams.setTimeout(httpParams, 1000); // 从连接池中取链接的时间
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 连接时间
                        HttpConnectionParams.setSoTimeout(httpParams, 20000); // 数据传输的时间
                        HttpClient t_client = new DefaultHttpClient(httpParams);

                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();

                        // Reads the shared car list from this worker thread, using the carId of
                        // the entry at mPosition.
                        t_nameValuePair.add(new BasicNameValuePair("carId", ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
                        t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
                        t_nameValuePair.add(new BasicNameValuePair("pc_img", t_image_pc));
                        t_nameValuePair.add(new BasicNameValuePair("list_img", t_image_list));
                        t_nameValuePair.add(new BasicNameValuePair("app_img", t_image_app));
                        t_nameValuePair.add(new BasicNameValuePair("type", type));

                        HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/File/doCarFileUpload");
                        // UrlEncodedFormEntity percent-encodes the Base64 text, so '+', '/' and
                        // '=' reach the server intact.
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        // Only HTTP 200 has its body read; any other status is reported with the
                        // generic failure text, which the handler shows as a toast.
                        if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
                            InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                            BufferedReader t_bReader = new BufferedReader(t_inReader);

                            // The whole reply body is read into one string; parsing is left to the
                            // handler on the UI thread.
                            String result_str = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();

                            //根据类型判断是哪张照片的上传返回的结果
                            if(type.equals(TYPE_FRONTLEFT)){
                                // The type string sent decides the message code, and the handler
                                // uses that code to pick which car field to update.
                                t_msg.what = HandlerMsgType.SUB_CARIMG_FRONT_LEFT; //左前的图片
                            }else if(type.equals(TYPE_BACKRIGHT)){
                                t_msg.what = HandlerMsgType.SUB_CARIMG_BACK_RIGHT; //右后的图片
                            }else if(type.equals(TYPE_FRONTINNER)){
                                t_msg.what = HandlerMsgType.SUB_CARIMG_FRONTINNER; //正中
                            }else if(type.equals(TYPE_BACKINNER)){
                                t_msg.what = HandlerMsgType.SUB_CARIMG_BACK_INNER;
                            }else{
                                t_msg.what = HandlerMsgType.SUB_CARIMG_SIDE;
                            }
                            // The raw reply text travels as obj and is parsed by getJsonObject in
                            // the handler.
                            t_msg.obj = result_str;
                        } else {
                            Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
                            t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            t_msg.obj = "操作失败，请稍后重试";
                        }
                    } catch(SocketTimeoutException e) {
                        // Timeout and other failures share one message code; only the toast text
                        // differs.
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch (Exception e) {
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "操作失败，请稍后重试";
                    }

                    // mHandler is null after onDestroy; the result is then logged and dropped.
                    if (null != mHandler) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 222");
                    }
                }
            });
            t_thread.start();
        }
    }
	
	//处理上传结果以及下载到的图片
	private void initHandler(){
		// The no-argument Handler binds to the looper of the creating thread; it is created in
		// onCreate, so handleMessage runs on the UI thread and may touch views.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
                    // For this code obj is always a String written by a worker thread, shown as a
                    // toast.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(ActSubCarImages.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case HandlerMsgType.SUB_CARIMG_FRONT_LEFT: {
                        // Upload replies: the app_pic path is prefixed with the site root and
                        // stored on the car entry; only the front-left slot also stores list_pic.
                        JSONObject jsonObject = getJsonObject((String) msg.obj);
                        String value_str = CustomHandleJson.getJsonString(jsonObject, "app_pic", LOG_TAG); //预览时使用
                        // These stored URLs are what tryToDownLoadSubmmittedPic reads the next
                        // time this screen opens for the same car.
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setCover_app("http://www.carrental.example" + value_str);

                        value_str = CustomHandleJson.getJsonString(jsonObject, "list_pic", LOG_TAG);
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setCover_list("http://www.carrental.example" + value_str);
                    }
                    break;
                    case HandlerMsgType.SUB_CARIMG_BACK_RIGHT: {
                        JSONObject jsonObject = getJsonObject((String) msg.obj);
                        String value_str = CustomHandleJson.getJsonString(jsonObject, "app_pic", LOG_TAG);
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setLba_pic_app("http://www.carrental.example" + value_str);
                    }
                    break;
                    case HandlerMsgType.SUB_CARIMG_FRONTINNER: {
                        JSONObject jsonObject = getJsonObject((String) msg.obj);
                        String value_str = CustomHandleJson.getJsonString(jsonObject, "app_pic", LOG_TAG);
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setFront_pic_app("http://www.carrental.example" + value_str);
                    }
                    break;
                    case HandlerMsgType.SUB_CARIMG_BACK_INNER: {
                        JSONObject jsonObject = getJsonObject((String) msg.obj);
                        String value_str = CustomHandleJson.getJsonString(jsonObject, "app_pic", LOG_TAG);
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setBack_pic_app("http://www.carrental.example" + value_str);
                    }
                    break;
                    case HandlerMsgType.SUB_CARIMG_SIDE: {
                        JSONObject jsonObject = getJsonObject((String) msg.obj);
                        String value_str = CustomHandleJson.getJsonString(jsonObject, "app_pic", LOG_TAG);
                        ActOwnerCarsList.mAllCarsItemList.get(mPosition).setSide_pic_app("http://www.carrental.example" + value_str);
                    }
                    break;
                    // Download replies: obj is the Bitmap decoded in getSubmitAuthPic and is set
                    // on the matching slot view as is, null included.
                    case HandlerMsgType.GET_CARIMG_FRONT_LEFT: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        mFrontLeft.setImageBitmap(bitmap);
                    }
                    break;
                    case HandlerMsgType.GET_CARIMG_BACK_RIGHT: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        mBackRight.setImageBitmap(bitmap);
                    }
                    break;
                    case HandlerMsgType.GET_CARIMG_FRONTINNER: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        mFrontInner.setImageBitmap(bitmap);
                    }
                    break;
                    case HandlerMsgType.GET_CARIMG_BACK_INNER: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        mBackInner.setImageBitmap(bitmap);
                    }
                    break;
                    case HandlerMsgType.GET_CARIMG_SIDE: {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        mSide.setImageBitmap(bitmap);
                    }
                    break;
                    default:
                        break;
                }
			}
		};
	}
	
	//解析上传后返回的json
	private JSONObject getJsonObject(String jsonstring) {
		// Returns null both for the server's parameter-error reply and for text that is not a
		// valid JSON object.
		JSONObject t_detail = null;
		// The comparison includes the literal double quotes, matching a reply that is a bare JSON
		// string.
		if (jsonstring.equals("\"SUB_CARIMG_PARAMETER_ERROR\"")) {
			Log.e(LOG_TAG, "sub parameter error");
		} else {
			try {
				t_detail = new JSONObject(jsonstring);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return t_detail;
	}
	
	//下载图片
	private void tryToDownLoadSubmmittedPic(){
		// Entry at mPosition; a null entry skips all five slots and leaves the layout's default
		// images.
		if(ActOwnerCarsList.mAllCarsItemList.get(mPosition) != null) {

            // For each slot, a null, empty or bare site-root value shows the placeholder; e.g. an
            // app_pic of "" was stored as root + "" and so lands here.
            String value_str = ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCover_app(); //左前
            if (null == value_str) {
                value_str = "";
            }
            if (value_str.equals("http://www.carrental.example") || value_str.equals("")) {
                mFrontLeft.setImageResource(R.mipmap.sub_carimg_frontleft);
            } else {
                // Starts one download thread per stored slot; up to five run at once, finish in
                // any order, and each reply carries its own slot code.
                getSubmitAuthPic(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCover_app(), HandlerMsgType.GET_CARIMG_FRONT_LEFT);
            }

            value_str = ActOwnerCarsList.mAllCarsItemList.get(mPosition).getLba_pic_app(); //右后
            if (null == value_str) {
                value_str = "";
            }
            if (value_str.equals("http://www.carrental.example") || value_str.equals("")) {
                mBackRight.setImageResource(R.mipmap.sub_carimg_backright);
            } else {
                getSubmitAuthPic(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getLba_pic_app(), HandlerMsgType.GET_CARIMG_BACK_RIGHT);
            }

            value_str = ActOwnerCarsList.mAllCarsItemList.get(mPosition).getFront_pic_app(); //正中
            if (null == value_str) {
                value_str = "";
            }
            if (value_str.equals("http://www.carrental.example") || value_str.equals("")) {
                mFrontInner.setImageResource(R.mipmap.sub_carimg_frontinner);
            } else {
                getSubmitAuthPic(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getFront_pic_app(), HandlerMsgType.GET_CARIMG_FRONTINNER);
            }

            value_str = ActOwnerCarsList.mAllCarsItemList.get(mPosition).getBack_pic_app(); //后内
            if (null == value_str) {
                value_str = "";
            }
            if (value_str.equals("http://www.carrental.example") || value_str.equals("")) {
                mBackInner.setImageResource(R.mipmap.sub_carimg_backinner);
            } else {
                getSubmitAuthPic(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getBack_pic_app(), HandlerMsgType.GET_CARIMG_BACK_INNER);
            }

            value_str = ActOwnerCarsList.mAllCarsItemList.get(mPosition).getSide_pic_app(); //侧
            if (null == value_str) {
                value_str = "";
            }
            if (value_str.equals("http://www.carrental.example") || value_str.equals("")) {
                mSide.setImageResource(R.mipmap.sub_carimg_side);
            } else {
                getSubmitAuthPic(ActOwnerCarsList.mAllCarsItemList.get(mPosition).getSide_pic_app(), HandlerMsgType.GET_CARIMG_SIDE);
            }
        }
	}
    ///@brief 获取已经提交的5张照片
    private void getSubmitAuthPic(final String img_url, final int type){
        // Offline, each slot with a stored URL shows its own toast, so up to five can appear.
        if(!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // If a non-timeout exception is caught, what stays at its default 0, which the
                    // handler acts on only if a HandlerMsgType case has that value.
                    Message t_msg = new Message();
                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000); // 从连接池中取链接的时间
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 连接时间
                        HttpConnectionParams.setSoTimeout(httpParams, 20000); // 数据传输的时间
                        HttpClient t_client = new DefaultHttpClient(httpParams);

                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
                        t_nameValuePair.add(new BasicNameValuePair("phone", null));
                        // 接收地址
                        HttpPost t_httppost = new HttpPost(img_url);
                        // 传参数
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        // 发送请求
                        HttpResponse t_response = t_client.execute(t_httppost);
                        // 得到应答的图片数据
                        HttpEntity t_httpEntity = t_response.getEntity();
                        // The status code is not checked; whatever body arrives goes to
                        // decodeStream, which returns null when the bytes are not a decodable
                        // image.
                        InputStream t_inStream = t_httpEntity.getContent();

                        Bitmap bitmap = BitmapFactory.decodeStream(t_inStream);
                        // what is the caller's GET_* code, which tells the handler which view gets
                        // the bitmap.
                        t_msg.what = type;
                        t_msg.obj = bitmap;
                    } catch(SocketTimeoutException e) {
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        t_msg.obj = "网络连接超时，请稍后重试";
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if (null != mHandler) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 111");
                    }
                }
            });
            thread.start();
        }
    }
}
