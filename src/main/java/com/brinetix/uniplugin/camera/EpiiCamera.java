/*
 * Wraps the legacy android.hardware.Camera API as a uni-app component whose host view is a
 * CameraPreview surface. It gives JavaScript the preview, photo capture, frame grabbing, flash,
 * zoom, size queries and MediaRecorder video recording. A JS entry point that needs a runtime
 * permission stores its options and callback in fields and requests the permission under its own
 * request code, and onRequestPermissionsResult then replays the matching do* method with those
 * stored values. All methods share the one camera field: each open releases the previous instance,
 * and most operations read it directly, so a successful open must come first. Activity pause
 * releases the camera and resume reopens it from open_options, unless a permission dialog is
 * showing.
 */
package com.brinetix.uniplugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class EpiiCamera extends UniComponent<SurfaceView> {



    /**
     * Index passed to Camera.open. Each open and size query overwrites it when its options carry
     * cameraId, and the flash, focus, rotation and recording code all read whatever value it last
     * holds.
     */
    int cameraId=1;
    /**
     * Degrees passed to setDisplayOrientation and reused to rotate captured images and recordings;
     * doOpenCamera replaces it on every open, from options or from
     * Tools.getCameraDisplayOrientation.
     */
    int orientation=90;


    /**
     * Filled in doStartRecord from the path option or Tools.getFileName, then returned as path by
     * stopRecord.
     */
    private String tmp_file_path="";//保存录制的视频文件

    /**
     * The open request is kept so the permission result (code 100) and onActivityResume can replay
     * doOpenCamera with the same options. onActivityResume reads it without a null check, so
     * onActivityPause sets stop_by_pause only once it is set.
     */
    public JSONObject open_options=null;
    /**
     * Callback of the last openCamera call, invoked when permission code 100 is answered; the
     * reopen after pause passes null instead, so it reports nothing.
     */
    private UniJSCallback open_callback=null;
    /**
     * Recording request held while permission code 200 is pending; startRecord sets these only
     * when a permission is missing.
     */
    private JSONObject lu_options=null;
    private UniJSCallback lu_callback=null;
    /**
     * Held for permission code 500, and set only when CAMERA was not yet granted.
     */
    private JSONObject GetSupportedPreview_options=null;
    private UniJSCallback GetSupportedPreview_callback=null;
    /**
     * Held for permission code 600, and set only when CAMERA was not yet granted.
     */
    private JSONObject GetSupportedPicture_options=null;
    private UniJSCallback GetSupportedPicture_callback=null;
    /**
     * True while a dialog for code 600 or 200 is up, so the pause that dialog causes does not
     * release the camera; any permission result clears it.
     */
    private boolean beginshouquan;
    /**
     * Created in initComponentHostView; doOpenCamera and release() dereference it, so both need
     * the host view to exist.
     */
    public CameraPreview surface;
    private Context context;
    private MediaRecorder mRecorder;
    /**
     * Holder of surface, captured with the view; doOpenCamera binds the camera preview to it.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * The single open camera, or null after release(); every open path releases the old instance
     * before opening a new one.
     */
    public Camera camera;
    private CallBack callback;
    /**
     * Set by onActivityPause only when open_options exist, and cleared by the resume task after it
     * tries to reopen.
     */
    private boolean stop_by_pause=false;//是否因进入后台而释放了摄像头
    /**
     * Set true in doOpenCamera just before the preview is bound, and false in release().
     */
    public boolean is_opened=false;
    /**
     * openCamera updates it from options; doOpenCamera reads it to decide whether surface becomes
     * its own touch listener.
     */
    public boolean onTouchEnable=true;//是否支持对焦

    @UniJSMethod
    public void flashOpen(){
        // Flash is only touched for cameras Tools.isFront rejects. camera must already be open, or
        // this throws a NullPointerException.
        if(!Tools.isFront(cameraId)) {
            Camera.Parameters parameter = camera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameter);
        }
    }
    /**
     * Same guard as flashOpen, turning the torch off; camera must already be open.
     */
    @UniJSMethod
    public void flashClose(){
        if(!Tools.isFront(cameraId)) {
            Camera.Parameters parameter = camera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameter);
        }
    }

    /**
     * Both constructors only pass through to UniComponent; the view is built later in
     * initComponentHostView and the camera in doOpenCamera.
     */
    public EpiiCamera(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public EpiiCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result ends the dialog, so a later pause may release the camera again.
        beginshouquan=false;
        switch (requestCode) {
            // Codes 100, 500 and 600 each request only CAMERA, so the first grant result decides.
            case 100:
            case 500:
            case 600:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if(requestCode==100) {
                            Log.e("rlr", "onRequestPermissionsResult: "+open_options.toJSONString());
                            doOpenCamera(open_options, open_callback);
                        }else if(requestCode==500) {
                            doGetSupportedPreviewSizesByCameraId(GetSupportedPreview_options, GetSupportedPreview_callback);
                        }else if(requestCode==600){
                            doGetSupportedPictureSizesByCameraId(GetSupportedPicture_options, GetSupportedPicture_callback);
                        }
                    }catch (Exception e) {
                        // 摄像头被占用或参数不被支持时，像直接调用时一样通过回调报告
                        JSONObject res=new JSONObject();
                        res.put("success",false);
                        res.put("msg",e.getMessage());
                        (requestCode==100?open_callback:requestCode==500?GetSupportedPreview_callback:GetSupportedPicture_callback).invoke(res);
                    }
                } else {
                    // Denied, or an empty result: the waiting call gets success false with a
                    // message and the user sees a toast.
                    JSONObject res=new JSONObject();
                    res.put("success",false);
                    res.put("msg","您尚未打开摄像头的权限");
                    if(requestCode==100) {
                        open_callback.invoke(res);
                    }else if(requestCode==500){
                        GetSupportedPreview_callback.invoke(res);
                    }else if(requestCode==600){
                        GetSupportedPicture_callback.invoke(res);
                    }
                    Toast.makeText(getContext(), "您尚未打开摄像头的权限", Toast.LENGTH_SHORT).show();
                }
                break;
            // Recording can ask for up to three permissions at once; every one must be granted,
            // and an empty result counts as refusal.
            case 200:

                JSONObject data=new JSONObject();
                if (grantResults.length > 0) {
                    boolean allRequestPermissionsGranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            allRequestPermissionsGranted = false;
                        }
                    }
                    if (allRequestPermissionsGranted) {
                        // Replays the options saved by startRecord; doStartRecord reports through
                        // lu_callback when it is set.
                        doStartRecord(lu_options,lu_callback);
                    } else {
                        data.put("success",false);
                        data.put("msg","您尚有权限未打开");
                        if(lu_callback!=null)
                            lu_callback.invoke(data);
                        Toast.makeText(getContext(), "您尚有权限未打开", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    data.put("success",false);
                    data.put("msg","您尚有权限未打开");
                    if(lu_callback!=null)
                        lu_callback.invoke(data);
                    Toast.makeText(getContext(), "您尚未打录音权限", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    @UniJSMethod
    public void openCamera(JSONObject options,UniJSCallback callback) {
        // Read before the permission check so the setting applies whether the open runs now or
        // after the grant.
        if(options.containsKey("onTouchEnable")){
            onTouchEnable=options.getBoolean("onTouchEnable");
        }
        try {
            // Stored even when permission is already granted, since onActivityResume replays
            // open_options after a pause.
            open_options=options;
            open_callback=callback;
            // The cast throws if the context is not an Activity, and exceptions from doOpenCamera,
            // such as a busy camera, land in the same catch, which reports them as failure.
            if (ContextCompat.checkSelfPermission((Activity)getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity)getContext(),new String[]{Manifest.permission.CAMERA},100);
            }else{
                doOpenCamera(options,callback);
            }
        }catch (Exception e) {
            JSONObject res=new JSONObject();
            res.put("success",false);
            res.put("msg",e.getMessage());
            callback.invoke(res);
        }
    }
    @UniJSMethod
    public void getSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback){
        try {
            // Missing CAMERA: keep the request and replay it from the permission result under code
            // 500.
            if (ContextCompat.checkSelfPermission((Activity)getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                GetSupportedPreview_options=options;
                GetSupportedPreview_callback=callback;
                ActivityCompat.requestPermissions((Activity)getContext(),new String[]{Manifest.permission.CAMERA},500);
            }else{
                doGetSupportedPreviewSizesByCameraId(options,callback);
            }
        } catch (Exception e) {
            JSONObject re = new JSONObject();
            re.put("success", false);
            re.put("msg", e.getMessage());
            callback.invoke(re);
        }
    }
    /**
     * Opens the chosen camera only to read its preview sizes and leaves it open without a preview,
     * replacing any running one; cameraId keeps the new value for later calls.
     */
    public void doGetSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback){
        cameraId=options.containsKey("cameraId")?options.getIntValue("cameraId"):cameraId;
        if(camera!=null){
            this.release();
        }
        // Camera.open throws if the id is invalid or the device is busy. Both callers catch it and
        // report it through the callback.
        camera= Camera.open(cameraId);
        this.getSupportedPreviewSizes(callback);
    }

    @UniJSMethod
    public void getSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback){
        try {
            if (ContextCompat.checkSelfPermission((Activity)getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                GetSupportedPicture_options=options;
                GetSupportedPicture_callback=callback;
                // Marks the dialog so the activity pause it triggers keeps any open camera.
                beginshouquan=true;
                ActivityCompat.requestPermissions((Activity)getContext(),new String[]{Manifest.permission.CAMERA},600);
            }else{
                doGetSupportedPictureSizesByCameraId(options,callback);
            }
        } catch (Exception e) {
            JSONObject re = new JSONObject();
            re.put("success", false);
            re.put("msg", e.getMessage());
            callback.invoke(re);
        }
    }
    /**
     * Same flow as the preview variant, reporting picture sizes instead.
     */
    public void doGetSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback){
        cameraId=options.containsKey("cameraId")?options.getIntValue("cameraId"):cameraId;
        if(camera!=null){
            this.release();
        }
        camera= Camera.open(cameraId);
        this.getSupportedPictureSizes(callback);
    }


    /**
     * Lists ids 0 to count minus 1, the values openCamera's cameraId expects, e.g. two cameras
     * give ids 0 and 1. Needs no open camera and no permission check.
     */
    @UniJSMethod
    public void getCameras(UniJSCallback callback){
        int numberOfCameras= android.hardware.Camera.getNumberOfCameras();
        JSONObject res=new JSONObject();
        JSONArray jsonArray=new JSONArray();
        for(int i=0;i<numberOfCameras;i++){
            JSONObject item=new JSONObject();
            item.put("id",i);
            android.hardware.Camera.CameraInfo cameraInfo =new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            // Any facing value other than back is reported as front.
            if(cameraInfo.facing== android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK){
                item.put("facing","back");
            }else{
                item.put("facing","front");
            }
            item.put("orientation",cameraInfo.orientation);
            jsonArray.add(item);
        }
        res.put("cameras",jsonArray);
        res.put("success",true);
        callback.invoke(res);
    }
    /**
     * With no open camera the callback is never invoked. value is the highest zoom index from
     * Camera.Parameters, or 1 when zoom is unsupported.
     */
    @UniJSMethod
    public void getMaxZoomFactor(UniJSCallback callback){
        if(camera!=null) {
            Camera.Parameters parameters = camera.getParameters();
            JSONObject jsonObject = new JSONObject();
            if (parameters.isZoomSupported()) {
                jsonObject.put("value", parameters.getMaxZoom());
            } else {
                jsonObject.put("value", 1);
            }
            callback.invoke(jsonObject);
        }
    }
    /**
     * value is a Camera.Parameters zoom index, 0 to getMaxZoom, defaulting to 1; an index outside
     * that range makes setParameters throw to the caller. Does nothing without an open camera.
     */
    @UniJSMethod
    public void setZoomFactor(JSONObject params){
        if(camera!=null) {
            Camera.Parameters parameters = camera.getParameters();
            int zoom=1;
            if(params.containsKey("value")){
                zoom=params.getIntValue("value");
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }

    }
    /**
     * Reads sizes from the already open camera; with none open the callback gets success false and
     * no sizes.
     */
    @UniJSMethod
    public void getSupportedPreviewSizes(UniJSCallback callback){
        JSONObject jsonObject = new JSONObject();
        if(camera!=null) {
            Camera.Parameters parameter = camera.getParameters();
            List<Camera.Size> sizes=parameter.getSupportedPreviewSizes();
            JSONArray jsonArray=new JSONArray();
            for(Camera.Size s:sizes){
                JSONObject j_temp=new JSONObject();
                j_temp.put("width",s.width);
                j_temp.put("height",s.height);
                jsonArray.add(j_temp);
            }
            jsonObject.put("sizes",jsonArray);
            jsonObject.put("success",true);
        }else{
            jsonObject.put("success",false);
        }
        callback.invoke(jsonObject);
    }
    @UniJSMethod
    public void getSupportedPictureSizes(UniJSCallback callback){
        JSONObject jsonObject = new JSONObject();
        if(camera!=null) {
            Camera.Parameters parameter = camera.getParameters();
            List<Camera.Size> sizes=parameter.getSupportedPictureSizes();
            JSONArray jsonArray=new JSONArray();
            for(Camera.Size s:sizes){
                JSONObject j_temp=new JSONObject();
                j_temp.put("width",s.width);
                j_temp.put("height",s.height);
                jsonArray.add(j_temp);
            }
            jsonObject.put("sizes",jsonArray);
            jsonObject.put("success",true);
        }else{
            jsonObject.put("success",false);
        }
        callback.invoke(jsonObject);
    }
    /**
     * Opens cameraId, sets orientation, preview size, picture size and focus, then starts the
     * preview on surfaceHolder. Exceptions from Camera.open or setParameters reach the caller;
     * only an IOException from binding the preview becomes success false.
     */
    public void doOpenCamera(JSONObject options,UniJSCallback callback) {
        Log.e("rlr", "doOpenCamera: "+options.toJSONString());
        cameraId=options.containsKey("cameraId")?options.getIntValue("cameraId"):cameraId;


        // An explicit orientation option wins over the value derived from the activity rotation
        // and camera.
        orientation=options.containsKey("orientation")?options.getIntValue("orientation"): Tools.getCameraDisplayOrientation((Activity)getContext(),cameraId);
        // Releasing first frees the device, since Camera.open fails on a camera this component
        // still holds.
        if(camera!=null){
            this.release();
        }
        camera= Camera.open(cameraId);
        camera.setDisplayOrientation(orientation);
        Camera.Parameters parameters = camera.getParameters();
        // previewWidth also needs previewHeight, and pictureWidth needs pictureHeight; a size the
        // camera does not list makes setParameters throw.
        if(options.containsKey("previewWidth")){
            parameters.setPreviewSize(options.getIntValue("previewWidth"),options.getIntValue("previewHeight"));
        }else{
            // Without explicit sizes, Tools.getCloselyPreSize picks from the supported list using
            // the view's current pixel size, which is 0 before layout.
            Camera.Size preSize=Tools.getCloselyPreSize(surface.getWidth(),surface.getHeight(),parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(preSize.width,preSize.height);
        }
        if(options.containsKey("pictureWidth")){
            parameters.setPictureSize(options.getIntValue("pictureWidth"),options.getIntValue("pictureHeight"));
        }
        // Continuous picture focus is set only for ids Tools.isFront rejects, and only when the
        // device lists that mode.
        if(!Tools.isFront(cameraId)) {
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//连续对焦
            }
        }
        camera.setParameters(parameters);
        JSONObject res=new JSONObject();
        try {

            is_opened=true;
            camera.setPreviewDisplay(this.surfaceHolder);  //SurfaceView
            camera.startPreview();
            // surface acts as its own touch listener, attached only when onTouchEnable is true;
            // release() detaches it.
            if(onTouchEnable) surface.setOnTouchListener(surface);
            Log.e("rlr", "startPreview: ");
            res.put("success",true);
        } catch (IOException e) {
            e.printStackTrace();
            res.put("success",false);

        }
        // callback is null when onActivityResume reopens the camera.
        if(callback!=null)
            callback.invoke(res);
    }

    /**
     * Reopens the camera that onActivityPause released. This runs on the main thread, like the JS
     * calls, so the Camera callbacks bind to the main looper. A camera that can no longer be opened
     * stays released.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if(stop_by_pause){
            Log.e("rlr", "onActivityResume: "+open_options.toJSONString());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        doOpenCamera(open_options,null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Cleared even when the reopen failed, so a later resume does not retry.
                    stop_by_pause=false;
                }
            });
        }
    }


    /**
     * Skipped while a permission dialog is up, because that dialog itself pauses the activity.
     * stop_by_pause stays false when openCamera was never called, e.g. the camera was opened only
     * for a size query, so resume does not reopen it.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if(camera!=null && !beginshouquan){
            stop_by_pause=open_options!=null;
            this.release();
        }
    }

    /**
     * Builds the preview view and links it back to this component. surfaceHolder captured here is
     * the display doOpenCamera binds to, and setKeepScreenOn keeps the display awake while the
     * surface is shown.
     */
    @Override
    protected SurfaceView initComponentHostView(@NonNull Context context) {
        this.context=context;
        surface=new CameraPreview(context);
        surface.epiiCamera=this;
        surfaceHolder=surface.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        callback=new CallBack(this);
        surfaceHolder.addCallback(callback);
        return surface;
    }


    /**
     * Does nothing and never calls back when no camera is open. Picture options are written to the
     * camera before capture and stay in effect afterwards.
     */
    @UniJSMethod
    public void takePicture(JSONObject jsonObject, UniJSCallback uniJSCallback){
        if(camera!=null){
            Camera.Parameters parameters = camera.getParameters();
            // flashMode is applied only for ids Tools.isFront rejects and only when non-empty;
            // unsupported values make setParameters throw.
            if(!Tools.isFront(cameraId)) {
                String flashMode="";
                if(jsonObject.containsKey("flashMode")){
                    flashMode=jsonObject.getString("flashMode");
                }
                if(flashMode.length()>0)
                    parameters.setFlashMode(flashMode);
            }
            if(jsonObject.containsKey("pictureWidth")){
                parameters.setPictureSize(jsonObject.getIntValue("pictureWidth"),jsonObject.getIntValue("pictureHeight"));
            }
            camera.setParameters(parameters);

            // Capture step shared by the direct path and the autofocus path, where it runs from
            // the focus callback.
            Runnable takePictureRunner=new Runnable() {
                @Override
                public void run() {

                    // Only the JPEG callback is passed, so data holds JPEG bytes.
                    camera.takePicture(null,null,new Camera.PictureCallback(){
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // quality comes from the quailty key, passed to Bitmap.compress, which
                            // takes 0 to 100; default 100.
                            int quality=100;
                            if(jsonObject.containsKey("quailty")){
                                quality=jsonObject.getIntValue("quailty");
                            }
                            boolean base64=jsonObject.containsKey("base64")?jsonObject.getBooleanValue("base64"):false;
                            JSONObject res=new JSONObject();
                            try {
                                System.out.println("rlr"+orientation);
                                // Front cameras rotate by orientation plus 180 for odd quarter
                                // turns: 90 becomes 270, and 270 becomes 450 % 360 = 90, while 0
                                // and 180 stay; other cameras use orientation unchanged.
                                Bitmap bitmap = Tools.rotateImage(data,!Tools.isFront(cameraId)?orientation:(orientation%180==0?orientation:orientation+180)%360);
                                if(!base64) {
                                    String path;
                                    if(jsonObject.containsKey("path")){
                                        path=jsonObject.getString("path");
                                    }else {
                                        path = Tools.getFileName(getContext(), "jpg");
                                    }
                                    FileOutputStream fs = new FileOutputStream(path);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                                    fs.close();
                                    res.put("img", path);
                                }else {
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                                    byte[] imgBuffer = byteArrayOutputStream.toByteArray();
                                    // img is the bare Base64 of the JPEG, without a data URI
                                    // prefix.
                                    res.put("img", Base64.getEncoder().encodeToString(imgBuffer));
                                }
                                res.put("success",true);
                            }catch (Exception e){
                                e.printStackTrace();
                                res.put("msg",e.getMessage());
                                res.put("success",false);
                            }
                            uniJSCallback.invoke(res);
                            // The camera stops its preview after taking a picture, so it is
                            // restarted here, after the JS callback.
                            camera.startPreview();  //开启预览
                        }
                    });
                }

            };
            // Autofocus runs unless autoFocus is false, and only for ids Tools.isFront rejects.
            if(!Tools.isFront(cameraId) && (!jsonObject.containsKey("autoFocus") || jsonObject.getBooleanValue("autoFocus"))) {
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // Cancels any focus in progress before switching to auto mode and starting a
                    // fresh pass.
                    camera.cancelAutoFocus();
                    camera.setParameters(parameters);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // The picture is taken whether focus succeeded or not; focus mode
                            // stays auto until the next open sets it again.
                            takePictureRunner.run();
                        }
                    });
                } else {
                    takePictureRunner.run();
                }
            }else{
                takePictureRunner.run();
            }
        }
    }
    /**
     * Starts recording with all defaults and no callback, so its outcome is not reported.
     */
    @UniJSMethod
    public void startRecord(){
        startRecord(new JSONObject(),null);
    }
    @UniJSMethod
    public void startRecord(JSONObject options,UniJSCallback callback){
        try {
            // Only audio and storage permissions are checked here; the camera must already be
            // open.
            String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            List<String> mPermissionList = new ArrayList<>();
            mPermissionList.clear();
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (ContextCompat.checkSelfPermission((Activity)getContext(), PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(PERMISSIONS[i]);
                }
            }
            if(mPermissionList.isEmpty()){
                doStartRecord(options,callback);
            }else {
                // Only the missing permissions are requested, under code 200, while the request
                // waits in lu_options and lu_callback.
                lu_options=options;
                lu_callback=callback;
                beginshouquan=true;
                String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions((Activity)getContext(), permissions, 200);
            }
        }catch (Exception e){
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("success",false);
            jsonObject.put("msg",e.getMessage());
            callback.invoke(jsonObject);
            return;
        }
    }
    /**
     * Configures MediaRecorder on the open camera in the order it requires: sources, then output
     * format, then frame rate, encoders, orientation hint, bit rate, file and size, then prepare
     * and start. A second start is refused while mRecorder is set.
     */
    public void doStartRecord(JSONObject options,UniJSCallback callback){
        JSONObject jsonObject=new JSONObject();
        if(mRecorder!=null){
            jsonObject.put("msg", "已经开启了");
            jsonObject.put("success",false);
            if(callback!=null)
                callback.invoke(jsonObject);
            return;
        }
        // Default bit rate is 1920*1080 = 2,073,600 bits per second.
        int videoEncodingBitRate=options.containsKey("videoEncodingBitRate")?options.getIntValue("videoEncodingBitRate"):1920*1080;
        // 0 means not given: the frame rate then falls back to the 720P profile for ids
        // Tools.isFront rejects, and is left unset for others.
        int videoFrameRate=options.containsKey("videoFrameRate")?options.getIntValue("videoFrameRate"):0;
        boolean enableAudio=options.containsKey("enableAudio")?options.getBoolean("enableAudio"):true;
        // Passed to setAudioSamplingRate, and only when above 0 and audio is enabled.
        int audioFrameRate=options.containsKey("audioFrameRate")?options.getIntValue("audioFrameRate"):0;
        try {
            mRecorder = new MediaRecorder();
            // unlock() must come before setCamera so MediaRecorder can take the camera. The catch
            // locks it again when recording fails to start.
            camera.unlock();
            mRecorder.reset();
            mRecorder.setCamera(camera);
            // Recording shows its preview on the same surface as the camera preview.
            mRecorder.setPreviewDisplay(this.surface.getHolder().getSurface());
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (enableAudio) {
                //在setOutputFormat之前，否则报错
                mRecorder.setAudioSource(options.containsKey("audioSource")?options.getIntValue("audioSource"):MediaRecorder.AudioSource.MIC);

                if (audioFrameRate > 0)
                    mRecorder.setAudioSamplingRate(audioFrameRate);
            }
            //设置输出格式
            mRecorder.setOutputFormat(options.containsKey("outputFormat")?options.getIntValue("outputFormat"):MediaRecorder.OutputFormat.MPEG_4);


            // 这两项需要放在setOutputFormat之后
            if (videoFrameRate > 0) {
                mRecorder.setVideoFrameRate(videoFrameRate);
            }else if (!Tools.isFront(cameraId)){
                // CamcorderProfile.get reads the 720P profile of the first back-facing camera;
                // only its frame rate is used.
                CamcorderProfile camcorderProfiles = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                mRecorder.setVideoFrameRate(camcorderProfiles.videoFrameRate);
            }

            // Set the audio and video encoder
            if (enableAudio) {
                mRecorder.setAudioEncoder(options.containsKey("audioEncoder")?options.getIntValue("audioEncoder"):MediaRecorder.AudioEncoder.AAC);
            }

            mRecorder.setVideoEncoder(options.containsKey("videoEncoder")?options.getIntValue("videoEncoder"):MediaRecorder.VideoEncoder.H264);

            // An orientation option wins; otherwise the same front-camera adjustment as photos
            // applies, e.g. orientation 90 gives a hint of 270.
            mRecorder.setOrientationHint(options.containsKey("orientation")?options.getIntValue("orientation"):Tools.isFront(cameraId)?(orientation%180==0?orientation:orientation+180)%360:orientation);


            mRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            // Set the output file
            if(!options.containsKey("path")) {
                // Uses the path option, or a generated mp4 name.
                tmp_file_path = Tools.getFileName(getContext(), "mp4");
            }else{
                tmp_file_path = options.getString("path");
            }
            mRecorder.setOutputFile(tmp_file_path);

            // The default is 1280x720. An unsupported size makes prepare() or start() throw, which
            // the catch reports; it frees mRecorder, so recording can start again.
            mRecorder.setVideoSize(options.containsKey("videoWidth")?options.getIntValue("videoWidth"):1280,options.containsKey("videoHeight")?options.getIntValue("videoHeight"):720); // 设置分辨率，每个设备支持的大小不一样
            mRecorder.prepare();
            mRecorder.start();   // Recording is now started
            jsonObject.put("success",true);
        }catch (Exception e){
            // Any failure frees the recorder and locks the camera again, so the preview can
            // continue and a later start is not refused.
            mRecorder.release();
            mRecorder=null;
            if(camera!=null)
                camera.lock();
            jsonObject.put("success",false);
            jsonObject.put("msg",e.getMessage());
        }
        if(callback!=null)
            callback.invoke(jsonObject);

    }

    /**
     * mRecorder is released and cleared on both success and failure so recording can start again.
     * stop() throws if almost no data was recorded. callback must not be null.
     */
    @UniJSMethod
    public void stopRecord(UniJSCallback callback){
        JSONObject jsonObject=new JSONObject();
        if(mRecorder!=null) {
            try {
                mRecorder.stop();  // Stop recording
                mRecorder.reset();
                mRecorder.release();
                mRecorder=null;
                jsonObject.put("success", true);
                // path is the file chosen when recording started.
                jsonObject.put("path", tmp_file_path);
                callback.invoke(jsonObject);
            } catch (Exception e) {
                mRecorder.release();
                mRecorder=null;
                jsonObject.put("success", false);
                jsonObject.put("msg", e.getMessage());
                callback.invoke(jsonObject);
            }
        }else{
            jsonObject.put("success", false);
            jsonObject.put("msg", "没有开始录制，或者开始录制失败");
            callback.invoke(jsonObject);
        }
    }
    /**
     * Does nothing when no camera is open. The preview callback is cleared and the preview stopped
     * before release, and camera becomes null so the open paths skip a second release.
     */
    @UniJSMethod
    public void release(){
        if(camera!=null) {
            surface.setOnTouchListener(null);
            is_opened=false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera=null;
            System.gc();
        }
    }
    @UniJSMethod
    public void switchCamera(JSONObject params,UniJSCallback callback){
        JSONObject res=new JSONObject();
        // A missing cameraId, or one equal to the current id, counts as no switch and reports
        // success false with no msg.
        int switchto=params.containsKey("cameraId")?params.getIntValue("cameraId"):cameraId;
        if(cameraId==switchto) {
            res.put("success",false);
            callback.invoke(res);
        }else{
            this.release();
            Log.e("rlr", "switchCamera: "+params.toJSONString());
            try {
                // params go straight to doOpenCamera, so they can set orientation and sizes, but
                // open_options is not updated: a resume after pause replays the options of the
                // last openCamera.
                doOpenCamera(params,callback);
            }catch (Exception e){
                res.put("success",false);
                res.put("msg",e.getMessage());
                callback.invoke(res);
            }
        }
    }
    /**
     * Grabs the next preview frame instead of taking a picture. A one-shot preview callback copies
     * it, then a worker thread converts and rotates it and hands it to callback(); camera must be
     * open.
     */
    @UniJSMethod
    public void getCurrentImage(JSONObject jsonObject,UniJSCallback callback){
        Log.e("rlr", "getCurrentImage: ");
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera c) {
                Log.e("rlr", "onPreviewFrame: ");
                byte[] frame=new byte[bytes.length];
                // Unregistering at once keeps later frames from starting more workers.
                c.setPreviewCallback(null);
                Camera.Size size = c.getParameters().getPreviewSize();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int quality=jsonObject.containsKey("quailty")?jsonObject.getIntValue("quailty"):100;
                        System.arraycopy(bytes, 0, frame, 0, bytes.length);
                        // Preview frames come in NV21, the default preview format. The size is
                        // read before the worker starts, as the camera may be released meanwhile.
                        YuvImage image = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compressToJpeg(new Rect(0, 0, size.width, size.height), quality, stream);
                        // Same front-camera rotation rule as takePicture, e.g. 90 becomes 270.
                        Bitmap b=Tools.rotateImage(stream.toByteArray(),!Tools.isFront(cameraId)?orientation:(orientation%180==0?orientation:orientation+180)%360);
                        // callback() runs on this worker thread, so the JS callback is invoked
                        // from it.
                        callback(b,jsonObject,callback);
                    }
                }).start();
            }
        });
    }
    private void callback(Bitmap bitmap,JSONObject jsonObject,UniJSCallback uniJSCallback){
        boolean base64=jsonObject.containsKey("base64")?jsonObject.getBooleanValue("base64"):false;
        int quality=jsonObject.containsKey("quailty")?jsonObject.getIntValue("quailty"):100;
        JSONObject res=new JSONObject();
        try {
            if(!base64) {
                String path="";
                if(jsonObject.containsKey("path")){
                     path=jsonObject.getString("path");
                }else {
                    path = Tools.getFileName(getContext(), "jpg");
                }
                FileOutputStream fs = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                fs.close();
                res.put("img", "file://" + path);
            }else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                byte[] imgBuffer = byteArrayOutputStream.toByteArray();
                res.put("img", Base64.getEncoder().encodeToString(imgBuffer));
            }
            res.put("success",true);
        }catch (Exception e){
            res.put("success",false);
        }
        uniJSCallback.invoke(res);
    }
}
