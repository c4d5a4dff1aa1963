/*
 * Lets the user attach four verification images for one car (ID front, ID back, insurance,
 * licence) and uploads each one as soon as it is picked. A picture button opens a chooser, which
 * starts the gallery or camera with that slot's request code; onActivityResult uses the code and
 * mSelectType to pick selectedAlbumImage or previewCapturedImage, which decode, rotate, display
 * and call submitAuthImage. Worker threads report back through mHandler on the main thread, which
 * shows bitmaps or writes returned URLs into the shared ActOwnerCarsList.mAllCarsItemList entry at
 * mPosition. On creation, URLs already stored in that entry are downloaded by getSubmitAuthPic, so
 * initHandler must run before that step.
 */
package dranorio;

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
import android.view.Window;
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

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import util.ActRequestCode;
import util.Base64Camera;
import util.CustomHandleJson;
import util.CustomLog;
import util.ImageUtil;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActAuthForCar extends Activity {

	private final String LOG_TAG = ActAuthForCar.class.getName();
	
	private ImageView mFront;
	private ImageView mBack;
	private ImageView mSure;
	private ImageView mLicense;
	private Handler mHandler;
	
	private ArrayList<String> mDialogContentArr;
	/**
	 * Index into ActOwnerCarsList.mAllCarsItemList; read by the upload thread, by the download
	 * step and by the handler when it stores returned URLs.
	 */
	private int mPosition; // 标识是哪一辆车
	/**
	 * Set when a chooser row is clicked and read back in onActivityResult; it is saved in the
	 * bundle because the activity may be recreated while the gallery or camera is in front.
	 */
	private int mSelectType; // 是由相册选择的还是相机拍照的标识
	private static final int TYPE_SELECT_ALBUM = 0;
	private static final int TYPE_SELECT_CAMERA = 1;
	
	private String mFilePath = ""; // 拍照保存图片的实际路径名称
	/**
	 * Static, so the count is shared by every instance of this activity in the process; each
	 * camera shot increments it first, so the third shot yields a name ending in pic3.jpg.
	 */
	private static int mCounter = 0; // 拍照保存图片时初始图片名称使用的计数器值，防止每次拍照完毕图片路径及名称覆盖原先的图片路径及名称
	private final String mSavePicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	/**
	 * Handed to the camera as EXTRA_OUTPUT and later decoded by previewCapturedImage; kept in the
	 * bundle so the captured file can still be found after recreation.
	 */
	private Uri mOutputFileUri = null; // 保存照相图片的临时路径、名称的实体类对象
	
	private final String TYPE_IMAGE = "image/*"; // 相册中的所有图片格式
	/**
	 * Sent as the "type" form field and matched again in submitAuthImage to choose which handler
	 * message reports the result.
	 */
	private static final String TYPE_ID_FRONT = "ID_FRONT";
	private static final String TYPE_ID_BACK = "ID_BACK";
	private static final String TYPE_INSURANCE = "INSURANCE";
	private static final String TYPE_LICENCE = "LICENCE";
	
	/**
	 * Bundle keys shared by onSaveInstanceState and tryToRecoverData.
	 */
	private static final String POSITION = "position";
	private static final String SELECT_TYPE = "select_type";
	private static final String OUTPUT_FILE_URI = "output_file_uri";
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_auth_forcar);
		// If nothing is stored under this key, mPosition keeps its default of 0 unless saved state
		// supplies one.
		Object positionObject = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (positionObject != null) {
			mPosition = (Integer)positionObject;
		}
		// Runs after the IntentHelper read, so a restored position overrides it.
		tryToRecoverData(saveInstanceState);
		initAll();
		// The handler must exist before the download threads start, or their results are only
		// logged; initAll must also precede the download step because it binds the ImageViews that
		// receive placeholders.
		initHandler();
		tryToDownLoadSubmmittedPic();
	}
	
	private void tryToRecoverData(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(POSITION);
			mSelectType = savedInstanceState.getInt(SELECT_TYPE);
			mOutputFileUri = savedInstanceState.getParcelable(OUTPUT_FILE_URI);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
		outState.putInt(SELECT_TYPE, mSelectType);
		outState.putParcelable(OUTPUT_FILE_URI, mOutputFileUri);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping pending messages keeps handleMessage from touching views after destruction, and
		// nulling the field makes worker threads skip sending.
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	private void initAll() {
		// Row order matters: the item click handler treats index 0 as gallery and any other index
		// as camera.
		mDialogContentArr = new ArrayList<String>();
		mDialogContentArr.add("相册");
		mDialogContentArr.add("相机");
		mFront = (ImageView)findViewById(R.id.auth_forcar_identity_imgfront);
		mBack = (ImageView)findViewById(R.id.auth_forcar_identity_imgback);
		mSure = (ImageView)findViewById(R.id.auth_forcar_imginsure);
		mLicense = (ImageView)findViewById(R.id.auth_forcar_imglicense);
		Button btnComplete = (FButton)findViewById(R.id.auth_forcar_commit);
		ImageButton btnSubmitFront = (ImageButton)findViewById(R.id.auth_forcar_identity_front);
		ImageButton btnSubmitBack = (ImageButton)findViewById(R.id.auth_forcar_identity_back);
		ImageButton btnSubmitSure = (ImageButton)findViewById(R.id.auth_forcar_insure);
		ImageButton btnSubmitLicense = (ImageButton)findViewById(R.id.auth_forcar_license);
		
		// Each picture button opens the chooser with a request code naming its slot; the commit
		// button only closes the screen, since each image is uploaded as soon as it is chosen.
		View.OnClickListener clickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch(v.getId()) {
						
							case R.id.auth_forcar_identity_front:
								buildDialogThenShow(mDialogContentArr, ActRequestCode.AUTH_FORCAR_FRONT);
								break;
							case R.id.auth_forcar_identity_back:
								buildDialogThenShow(mDialogContentArr, ActRequestCode.AUTH_FORCAR_BACK);
								break;
							case R.id.auth_forcar_insure:
								buildDialogThenShow(mDialogContentArr, ActRequestCode.AUTH_FORCAR_INSURANCE);
								break;
							case R.id.auth_forcar_license:
								buildDialogThenShow(mDialogContentArr, ActRequestCode.AUTH_FORCAR_LICENSE);
								break;
							case R.id.auth_forcar_commit:
								finish();
								break;
						}
					}
				};
				btnSubmitFront.setOnClickListener(clickListener);
				btnSubmitBack.setOnClickListener(clickListener);
				btnSubmitSure.setOnClickListener(clickListener);
				btnSubmitLicense.setOnClickListener(clickListener);
				btnComplete.setOnClickListener(clickListener);
	}
	
	/**
	 * Builds a MaterialDialog holding a list of dataArr; requestCode is passed through to
	 * startActivityForResult so onActivityResult knows which slot the picture belongs to.
	 */
	public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode) {
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for(String str : dataArr) {
			arrayAdapter.add(str);
		}
		final MaterialDialog materialDialog = new MaterialDialog(this);
		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		float scale = getResources().getDisplayMetrics().density;
		// Converts 8dp to pixels with rounding, e.g. density 2.0 gives (int)(16 + 0.5) = 16.
		int dpAsPixels = (int) (8*scale + 0.5f);
		listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Row 0 opens the gallery; every other row is handled as a camera capture.
				if (position == 0) {
					mSelectType = TYPE_SELECT_ALBUM;
					Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
					t_intent.setType(TYPE_IMAGE);
					startActivityForResult(t_intent, requestCode);
				} else {
					mSelectType = TYPE_SELECT_CAMERA;
					// The counter is bumped before the name is built, so each capture in this
					// process gets a new file name.
					mCounter++;
					mFilePath = mSavePicPath + "pic" + mCounter + ".jpg";
					File t_file = new File(mFilePath);
					try {
						// A failure to create the file is only logged; the URI is still built and
						// handed to the camera.
						t_file.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error when createNewFile()");
					}
					mOutputFileUri = Uri.fromFile(t_file);
					Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(t_intent, requestCode);
				}
				materialDialog.dismiss();
			}
		});
		
		materialDialog.setTitle("请选择操作方式");
		materialDialog.setContentView(listView);
		materialDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel or failure nothing is shown or uploaded, and mSelectType keeps its last value.
		if (RESULT_OK != resultCode) {
			Log.e(LOG_TAG, "No Select ActivityResult resultCode error, resultCode = " + resultCode);
			return;
		}

		// The request code picks the slot; gallery results carry their URI in data, while camera
		// results are read from the file at mOutputFileUri.
		switch (requestCode) {
			case ActRequestCode.AUTH_FORCAR_FRONT:
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(ActRequestCode.AUTH_FORCAR_FRONT, data, TYPE_ID_FRONT);
				} else {
					previewCapturedImage(ActRequestCode.AUTH_FORCAR_FRONT, TYPE_ID_FRONT);
				}
				break;
			case ActRequestCode.AUTH_FORCAR_BACK:
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(ActRequestCode.AUTH_FORCAR_BACK, data, TYPE_ID_BACK);
				} else {
					previewCapturedImage(ActRequestCode.AUTH_FORCAR_BACK, TYPE_ID_BACK);
				}
				break;
			case ActRequestCode.AUTH_FORCAR_INSURANCE:
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(ActRequestCode.AUTH_FORCAR_INSURANCE, data, TYPE_INSURANCE);
				} else {
					previewCapturedImage(ActRequestCode.AUTH_FORCAR_INSURANCE, TYPE_INSURANCE);
				}
				break;
			case ActRequestCode.AUTH_FORCAR_LICENSE:
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(ActRequestCode.AUTH_FORCAR_LICENSE, data, TYPE_LICENCE);
				} else {
					previewCapturedImage(ActRequestCode.AUTH_FORCAR_LICENSE, TYPE_LICENCE);
				}
				break;
		}

	}
	
	/**
	 * Resolves the gallery URI to a file path via ImageUtil, decodes it, then uploads and displays
	 * it; any exception, including a null bitmap when decoding fails, is caught and logged, so the
	 * slot stays unchanged.
	 */
	private void selectedAlbumImage(int position, Intent data, String type) {
		try {
			Uri t_uri = data.getData();
			String img_path = ImageUtil.getRealPathFromUri(ActAuthForCar.this, t_uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// inJustDecodeBounds is false again by the time decodeFile runs, so the file is fully
			// decoded at quarter width and height: 4000x3000 becomes 1000x750, one sixteenth of
			// the pixels.
			options.inSampleSize = 4;
			options.inJustDecodeBounds = false;
			Bitmap t_bitmap = BitmapFactory.decodeFile(img_path, options);
			// Images taller than wide, e.g. 750x1000, are passed through ImageUtil.rotateBitmap90
			// so that portrait shots are turned before display and upload.
			if (t_bitmap.getWidth() < t_bitmap.getHeight()) {
				t_bitmap = ImageUtil.rotateBitmap90(t_bitmap);
			}
			// The upload thread starts before the bitmap is shown; both use the same bitmap
			// object.
			submitAuthImage(t_bitmap, type);
			setBitmapToImageButton(position, t_bitmap);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}
	
	/**
	 * Decodes the file the camera wrote at mOutputFileUri with the same quarter-size and rotation
	 * rules as the gallery path; a null URI or bitmap raises a NullPointerException that the outer
	 * catch swallows.
	 */
	private void previewCapturedImage(int position, String type) {
		try {
			BitmapFactory.Options t_options = new BitmapFactory.Options();
			t_options.inJustDecodeBounds = true;
			t_options.inSampleSize = 4;
			t_options.inJustDecodeBounds = false;
			Bitmap t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(), t_options);
			if (t_bitmap.getWidth() < t_bitmap.getHeight()) {
				t_bitmap = ImageUtil.rotateBitmap90(t_bitmap);
			}

			File t_src_file = new File(mFilePath);
			t_src_file.mkdirs();
			mFilePath = mFilePath + "pic" + mCounter + ".jpg";
			// The rotated, downsampled bitmap is written back over the camera's file at JPEG
			// quality 45; the upload compresses its own in-memory copy at quality 90 instead.
			File t_save_file = new File(mOutputFileUri.getPath());
			try {
				FileOutputStream t_out = new FileOutputStream(t_save_file);
				setBitmapToImageButton(position, t_bitmap);
				submitAuthImage(t_bitmap, type);
				t_bitmap.compress(Bitmap.CompressFormat.JPEG, 45, t_out);
				t_out.flush();
				t_out.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a request code to its ImageView; codes outside the four slots are ignored.
	 */
	private void setBitmapToImageButton(int position, Bitmap bitmap) {
		switch(position) {
			case ActRequestCode.AUTH_FORCAR_FRONT:
				mFront.setImageBitmap(bitmap);
				break;
			case ActRequestCode.AUTH_FORCAR_BACK:
				mBack.setImageBitmap(bitmap);
				break;
			case ActRequestCode.AUTH_FORCAR_INSURANCE:
				mSure.setImageBitmap(bitmap);
				break;
			case ActRequestCode.AUTH_FORCAR_LICENSE:
				mLicense.setImageBitmap(bitmap);
				break;
		}
	}
	
	/**
	 * On a worker thread, compresses the bitmap to JPEG at quality 90, Base64-encodes it and posts
	 * it as a form with carId, format, type and img. Timeouts are 1s to get a pooled connection,
	 * 3s to connect and 60s per read. A 200 reply becomes a SUB_* message carrying an image URL;
	 * any other status or exception becomes a toast message.
	 */
	private void submitAuthImage(final Bitmap bitmap, final String type) {

		Thread t_thread = new Thread(new Runnable() {
			public void run() {
				try {
					ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_bitmap_stream);
					byte[] t_byte_arr = t_bitmap_stream.toByteArray();
					String t_image_str = Base64Camera.encodeBytes(t_byte_arr);
					HttpParams httpParams = new BasicHttpParams();
					ConnManagerParams.setTimeout(httpParams, 1 * 1000);
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
					HttpClient t_client = new DefaultHttpClient(httpParams);
					// 下面添加提交的键值对
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("carId",
							ActOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
					t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
					t_nameValuePair.add(new BasicNameValuePair("type", type));
					t_nameValuePair.add(new BasicNameValuePair("img", t_image_str));
					// 目标url
					HttpPost t_httppost = new HttpPost("https://www.carshare.example/app.php/File/doCarOwnerFileUpload");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
						String result_str = CustomHandleJson.getStringFromBufferReader(new BufferedReader(t_inReader)).toString();
				
						Message t_msg = new Message();
						// If type matches none of the four constants, what stays at its default of
						// 0.
						if (type.equals(TYPE_ID_FRONT)) {
							t_msg.what = HandlerMsgType.SUB_AUTHFORCAR_ID_FRONT;
						} else if (type.equals(TYPE_ID_BACK)) {
							t_msg.what = HandlerMsgType.SUB_AUTHFORCAR_ID_BACK;
						} else if (type.equals(TYPE_LICENCE)) {
							t_msg.what = HandlerMsgType.SUB_AUTHFORCAR_LICENCE;
						} else if (type.equals(TYPE_INSURANCE)) {
							t_msg.what = HandlerMsgType.SUB_AUTHFORCAR_INSURANCE;
						}
						// The body is treated as a JSON string: a reply like "\/upload\/a.jpg"
						// with its quotes loses its backslashes and quotes, becoming
						// /upload/a.jpg, and is then prefixed with the site root.
						result_str = result_str.replaceAll("\\\\", "");
						result_str = result_str.replaceAll("\"", "");
						t_msg.obj = "http://www.carshare.example" + result_str;
						if (mHandler != null) {
							mHandler.sendMessage(t_msg);
						} else {
							CustomLog.error(LOG_TAG, "mHandler is null 222");
						}
					} else {
						Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
						if (mHandler != null) {
							mHandler.obtainMessage(HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1, "操作失败，请稍后重试").sendToTarget();
						}
					}
				} catch (SocketTimeoutException e) {
					if (mHandler != null) {
						mHandler.obtainMessage(HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1, "网络连接超时，请稍后重试").sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mHandler != null) {
						mHandler.obtainMessage(HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1, "操作失败，请稍后重试").sendToTarget();
					}
				}
			}
		});
		t_thread.start();
	}
	
	// 得到已经提过的图片
	private void tryToDownLoadSubmmittedPic() {
		
		// Each of the four stored URLs is downloaded only when it is non-empty and not just the
		// bare site root, which is what submitAuthImage would store for an empty reply; otherwise
		// the slot shows its placeholder drawable.
		ItemOwnerCar itemOwnerCar = ActOwnerCarsList.mAllCarsItemList.get(mPosition);
		if (itemOwnerCar != null) {
			if(!itemOwnerCar.getIdcard_pic().equals("") && !itemOwnerCar.getIdcard_pic().equals("http://www.carshare.example")){
				getSubmitAuthPic(itemOwnerCar.getIdcard_pic(), HandlerMsgType.GET_AUTHFORCAR_ID_FRONT);
			} else {
				mFront.setImageResource(R.mipmap.sub_identity_front);
			}
			if (!itemOwnerCar.getIdcard_bpic().equals("") && !itemOwnerCar.getIdcard_bpic().equals("http://www.carshare.example")){
				getSubmitAuthPic(itemOwnerCar.getIdcard_bpic(), HandlerMsgType.GET_AUTHFORCAR_ID_BACK);
			} else {
				mBack.setImageResource(R.mipmap.sub_identity_back);
			}
			if(!itemOwnerCar.getLicence_pic().equals("") && !itemOwnerCar.getLicence_pic().equals("http://www.carshare.example")){
				getSubmitAuthPic(itemOwnerCar.getLicence_pic(), HandlerMsgType.GET_AUTHFORCAR_LICENCE);
			} else {
				mLicense.setImageResource(R.mipmap.sub_identity_licence);
			}
			if(!itemOwnerCar.getInsure_pic().equals("") && !itemOwnerCar.getInsure_pic().equals("http://www.carshare.example")){
				getSubmitAuthPic(itemOwnerCar.getInsure_pic(), HandlerMsgType.GET_AUTHFORCAR_INSURANCE);
			} else {
				mSure.setImageResource(R.mipmap.sub_identity_sure);
			}
		}
	}
	
	// 根据图像Url下载图片
	private void getSubmitAuthPic(final String img_url, final int type) {
		// Connectivity is checked once per call, so with no network this toast can appear up to
		// four times from tryToDownLoadSubmmittedPic.
		if(!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
			Toast.makeText(this, "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
		} else {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Created before the try so that it is sent whatever happens; after a
					// non-timeout exception it still goes out with what 0 and obj null.
					Message t_msg = new Message();
					try {
						HttpParams httpParams = new BasicHttpParams();
						ConnManagerParams.setTimeout(httpParams, 1 * 1000);
						HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
						HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
						HttpClient t_client = new DefaultHttpClient(httpParams);
						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						// An empty form POST to the stored URL; the response body is decoded
						// straight into a Bitmap, which may be null if the body is not an image,
						// and is sent under the caller's GET_* code.
						HttpPost t_httppost = new HttpPost(img_url);
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						HttpResponse t_response = t_client.execute(t_httppost);
						HttpEntity t_httpEntity = t_response.getEntity();
						InputStream t_inStream = t_httpEntity.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(t_inStream);
						t_msg.what = type;
						t_msg.obj = bitmap;
					} catch (SocketTimeoutException e) {
						t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
						t_msg.obj = "网络连接超时，请稍后重试";
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mHandler != null) {
						mHandler.sendMessage(t_msg);
					} else {
						CustomLog.error(LOG_TAG, "mHandler is null 111");
					}
				}
			});
			thread.start();
		}
	}
	
	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it; created in
		// onCreate, it runs handleMessage on the main thread, where views may be updated.
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
						Toast.makeText(ActAuthForCar.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
						break;
					// GET_* cases show the bitmaps downloaded in getSubmitAuthPic, while SUB_*
					// cases save upload URLs into the shared car item so that the next visit to
					// this screen downloads them.
					case HandlerMsgType.GET_AUTHFORCAR_ID_FRONT: // 提交表单返回正面图片
						mFront.setImageBitmap((Bitmap)msg.obj);
						break;
					case HandlerMsgType.GET_AUTHFORCAR_ID_BACK: //提交表单返回反面图片
						mBack.setImageBitmap((Bitmap)msg.obj);
						break;
					case HandlerMsgType.GET_AUTHFORCAR_LICENCE: // 提交表单返回行驶证图片
						mLicense.setImageBitmap((Bitmap)msg.obj);
						break;
					case HandlerMsgType.GET_AUTHFORCAR_INSURANCE: // 提交表单返回保险驾照图片
						mSure.setImageBitmap((Bitmap)msg.obj);
						break;
					// 提交身份证正面照片
					case HandlerMsgType.SUB_AUTHFORCAR_ID_FRONT:
						ActOwnerCarsList.mAllCarsItemList.get(mPosition).setIdcard_pic((String)msg.obj);
						break;
					case HandlerMsgType.SUB_AUTHFORCAR_ID_BACK:
						ActOwnerCarsList.mAllCarsItemList.get(mPosition).setIdcard_bpic((String)msg.obj);
						break;
					case HandlerMsgType.SUB_AUTHFORCAR_LICENCE:
						ActOwnerCarsList.mAllCarsItemList.get(mPosition).setLicence_pic((String)msg.obj);
						break;
					case HandlerMsgType.SUB_AUTHFORCAR_INSURANCE:
						ActOwnerCarsList.mAllCarsItemList.get(mPosition).setInsure_pic((String)msg.obj);
						break;
				
				}
			}
		};
	}
}
