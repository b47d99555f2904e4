/*
 * Lets a WebView page upload an image, chosen from the gallery or taken with the camera.
 * setWebView installs a chrome client whose file-chooser callback stores the pending ValueCallback
 * and shows a gallery-or-camera dialog. The chosen branch checks permissions, requests them if
 * missing (first showing an explanation when the system asks for one), then starts the picker or
 * camera for a result. The host Activity must forward onActivityResult and
 * onRequestPermissionsResult here. These resolve the image path and answer the stored callback,
 * while cancel, denial and failure answer it with null so the page's file input is released.
 */
package com.zenrotor.gamesdk.kuaifu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KuaiFu {
    /**
     * Codes 0 and 1 mark activity results; 1001 and 1002 mark permission requests, so
     * onRequestPermissionsResult can tell whether the gallery or the camera flow asked.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 0;// 选择图库
    public static final int REQUEST_CODE_IMAGE_CAPTURE = 1;//拍摄图片
    public static final int P_CODE_PERMISSIONS = 101;
    private static final int REQUEST_CODE_GALLERY_PERMISSION = 1001;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1002;
    /**
     * At most one of these two pending callbacks is expected to be set. Each must be answered
     * once, with a uri or null, before the page can open another chooser.
     */
    private ValueCallback<Uri> mUploadMsg;
    private ValueCallback<Uri[]> mUploadMsgForAndroid5;
    private WebView mWebview;
    private Context context;
    /**
     * Carries the camera's output file uri to ImageUtil.retrievePath, because the camera result
     * intent holds no image data.
     */
    private Intent mSourceIntent;

    private ReWebChomeClient.OpenFileChooserCallBack openFileChooserCallBack = new ReWebChomeClient.OpenFileChooserCallBack() {
        @Override
        public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMsg = uploadMsg;
            showOptions();
        }

        @Override
        public boolean openFileChooserCallBackAndroid5(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Storing the callback before the dialog appears matters, because every later exit
            // (cancel, denial, result) reads it back from this field.
            mUploadMsgForAndroid5 = filePathCallback;
            showOptions();
            return true;
        }
    };

    /**
     * The context is later cast to Activity for permission requests and startActivityForResult, so
     * it must be an Activity.
     */
    public KuaiFu(Context context) {
        this.context = context;
    }

    /**
     * 检查是否已获得所有必需权限
     *
     * @param permissions 权限数组
     * @return 是否已获得所有权限
     */
    private boolean checkPermissions(String[] permissions) {
        // Stops at the first permission not granted; an empty array counts as all granted.
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        return allPermissionsGranted;
    }

    /**
     * 创建图片文件
     *
     * @return 创建的文件对象
     * @throws IOException 文件创建异常
     */
    private File createImageFile() throws IOException {
        // 使用时间戳避免文件名冲突
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // With the yyyyMMdd_HHmmss timestamp as prefix, createTempFile adds its own generated part
        // before ".jpg", so two shots in the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // If getExternalFilesDir returned null, createTempFile falls back to the system default
        // temp directory.
        return File.createTempFile(imageFileName,  /* 前缀 */
                ".jpg",  /* 后缀 */
                storageDir      /* 目录 */);
    }

    /**
     * 确保图片存储目录存在
     */
    private void fixDirPath() {
        String path = ImageUtil.getDirPath();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 获取相机权限列表
     *
     * @return 需要的权限数组
     */
    private String[] getCameraPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);

        // Android 9及以下需要存储权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permissions.toArray(new String[0]);
    }

    /**
     * 获取图片权限列表
     *
     * @return 需要的权限数组
     */
    private String[] getGalleryPermissions() {
        List<String> permissions = new ArrayList<>();

        // API 33 and above ask for the media-images permission; older releases ask for the general
        // external-storage read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.READ_MEDIA_IMAGES");
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permissions.toArray(new String[0]);
    }

    /**
     * 处理相机选择
     */
    private void handleCameraSelection() {
        String[] permissions = getCameraPermissions();

        if (checkPermissions(permissions)) {
            launchCamera();
        } else {
            requestPermissions(permissions, REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    /**
     * 处理图库选择
     */
    private void handleGallerySelection() {
        String[] permissions = getGalleryPermissions();

        if (checkPermissions(permissions)) {
            launchGallery();
        } else {
            requestPermissions(permissions, REQUEST_CODE_GALLERY_PERMISSION);
        }
    }

    /**
     * 处理未知错误
     */
    private void handleGenericError() {
        // Releases the pending callback with null first, so the page is not left waiting while the
        // settings screen is open.
        Toast.makeText(context, "发生未知错误，请检查权限设置", Toast.LENGTH_SHORT).show();
        restoreUploadMsg();
        openAppSettings();
    }

    /**
     * 处理媒体应用不可用
     *
     * @param mediaType 媒体类型描述
     */
    private void handleMediaAppNotFound(String mediaType) {
        Toast.makeText(context, "未找到可用的" + mediaType + "应用", Toast.LENGTH_SHORT).show();
        restoreUploadMsg();
        // 引导用户安装图库应用
        try {
            // Both camera and gallery failures open the store page of a gallery app; a device
            // without a store raises ActivityNotFoundException, which is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.android.gallery3d"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理权限被拒绝的情况
     *
     * @param permissionName 权限名称描述
     */
    private void handlePermissionDenied(String permissionName) {
        Toast.makeText(context, permissionName + "权限被拒绝，功能无法使用", Toast.LENGTH_SHORT).show();
        restoreUploadMsg();

        // 特定设备权限引导
        if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            showOPPOHelpDialog();
        } else {
            openAppSettings();
        }
    }

    /**
     * 启动相机应用
     */
    private void launchCamera() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If no camera activity resolves, the chooser is answered with null.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
                handleMediaAppNotFound("相机");
            } else {
                // An IOException here, or an IllegalArgumentException from getUriForFile when no
                // FileProvider matches the authority, lands in the generic catch and releases the
                // callback.
                File photoFile = createImageFile();
                // 使用FileProvider兼容Android 7.0及以上
                Uri photoUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The camera returns no data; retrievePath finds the photo through this file uri.
                mSourceIntent = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
            }
        } catch (ActivityNotFoundException e) {
            handleMediaAppNotFound("相机");
        } catch (Exception e) {
            handleGenericError();
        }
    }

    /**
     * 启动图库选择器
     */
    private void launchGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            handleMediaAppNotFound("图库");
        } catch (Exception e) {
            handleGenericError();
        }
    }

    /**
     * 打开应用权限设置页面
     */
    private void openAppSettings() {
        // The "package" scheme with this app's package name opens this app's own details page in
        // system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 请求权限
     *
     * @param permissions 需要请求的权限数组
     * @param requestCode 请求码
     */
    private void requestPermissions(String[] permissions, int requestCode) {
        boolean shouldShowRational = false;
        // If any permission needs a rationale, the explanation dialog runs first and issues the
        // same request from its positive button.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                shouldShowRational = true;
                break;
            }
        }

        if (shouldShowRational) {
            showPermissionExplanation(requestCode, permissions);
        } else {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        }
    }

    private void requestResult(String[] permissions, int[] grantResults) {
        // 如果拒绝权限则走此方法
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (PermissionUtil.isOverMarshmallow()) {
                    permissionList.add(permissions[i]);
                }
            }
        }

        if (permissionList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < permissionList.size(); i++) {
                String permission = permissionList.get(i);
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    sb.append(",文件写入");
                } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                    sb.append(",文件读取");
                } else if (Manifest.permission.CAMERA.equals(permission)) {
                    sb.append(",相机");
                }
            }
            String message = "请允许使用\"" + sb.substring(1) + "\"权限, 以正常使用APP的所有功能.";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The else-if answers at most one callback per call, preferring the legacy one.
     */
    private void restoreUploadMsg() {
        if (mUploadMsg != null) {
            mUploadMsg.onReceiveValue(null);
            mUploadMsg = null;
        } else if (mUploadMsgForAndroid5 != null) {
            mUploadMsgForAndroid5.onReceiveValue(null);
            mUploadMsgForAndroid5 = null;
        }
    }

    /**
     * 显示OPPO设备权限开启帮助对话框
     */
    private void showOPPOHelpDialog() {
        new AlertDialog.Builder(context)
                .setTitle("设备提示")
                .setMessage("请前往「手机管家」->「权限隐私」->「权限管理」中开启权限")
                .setPositiveButton("前往设置", (dialog, which) -> openAppSettings())
                .setNegativeButton("取消", null)
                .show();
    }

    private void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setOnCancelListener(new DialogOnCancelListener());
        builder.setTitle("请选择操作");
        // Item index 0 is the album and any other index is the camera; dismissing the dialog goes
        // through DialogOnCancelListener and answers null.
        builder.setItems(new String[]{"相册", "拍照"}, (dialog, which) -> {
            if (which == 0) {
                handleGallerySelection();
            } else {
                handleCameraSelection();
            }
        }).show();
    }

    /**
     * 显示权限使用说明对话框
     *
     * @param requestCode 请求码
     * @param permissions 需要使用的权限
     */
    private void showPermissionExplanation(int requestCode, String[] permissions) {
        String message;
        String title = "需要权限";

        // Any code other than the gallery one gets the camera text.
        if (requestCode == REQUEST_CODE_GALLERY_PERMISSION) {
            message = "需要访问媒体权限以选择图片";
        } else {
            message = "需要相机权限和存储权限来拍照";
        }

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The request keeps the original code, so its result routes back to the same
                    // branch of onRequestPermissionsResult.
                    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
                })
                .setNegativeButton("取消", (dialog, which) -> restoreUploadMsg())
                .setOnCancelListener(new DialogOnCancelListener())
                .show();
    }

    /**
     * 验证权限结果
     *
     * @param grantResults 权限结果数组
     * @return 是否所有权限都被授予
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the held references without answering pending callbacks; the other methods use context
     * and must not be called afterwards.
     */
    public void clean() {
        this.context = null;
        this.mSourceIntent = null;
        this.mUploadMsgForAndroid5 = null;
        this.mUploadMsg = null;

    }

    public WebView getWebview() {
        return this.mWebview;
    }

    public void loadUrl(String url) {
        // Does nothing before setWebView has run or when the url is null or empty.
        if (mWebview != null && !TextUtils.isEmpty(url)) {
            mWebview.loadUrl(url);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both callbacks are answered with null here, then cleared.
        if (resultCode != Activity.RESULT_OK) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
            }
            if (mUploadMsgForAndroid5 != null) {
                mUploadMsgForAndroid5.onReceiveValue(null);
            }
            mUploadMsg = null;
            mUploadMsgForAndroid5 = null;
            return;
        }

        // Only the two chooser request codes are handled; results for other codes are ignored.
        if (requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            try {
                if (mUploadMsgForAndroid5 == null)
                    return;
                // For a camera result, retrievePath gets the output uri stored in mSourceIntent;
                // for a gallery pick it gets the returned data intent.
                String imagePath = ImageUtil.retrievePath(context, mSourceIntent, data);
                // An empty path or a missing file is answered with null below.
                if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                    Uri uri = Uri.fromFile(new File(imagePath));
                    mUploadMsgForAndroid5.onReceiveValue(new Uri[]{uri});
                    mUploadMsgForAndroid5 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the success branch did not run, this answers the pending callback with null;
            // after a success, the Android 5 field is already cleared.
            restoreUploadMsg();
        }
    }

    /**
     * 处理权限请求结果
     *
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 授权结果数组
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the gallery and camera codes are handled here; any other code, including
        // P_CODE_PERMISSIONS, is ignored.
        if (requestCode == REQUEST_CODE_GALLERY_PERMISSION) {
            // 图片选择权限结果处理
            if (verifyPermissions(grantResults)) {
                launchGallery();
            } else {
                handlePermissionDenied("图片访问");
            }
        } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // 相机权限结果处理
            if (verifyPermissions(grantResults)) {
                launchCamera();
            } else {
                handlePermissionDenied("相机和存储");
            }
        }
    }

    /**
     * Must run before loadUrl and before any file input is used, because it installs the chrome
     * client that routes choosers to showOptions. It also ensures the image directory exists and
     * enables JavaScript.
     */
    public void setWebView(WebView webView) {
        mWebview = webView;
        fixDirPath();
        mWebview.setWebViewClient(new ReWebViewClient());
        //以兼容模式加载混合内容
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptEnabled(true);
        mWebview.setWebChromeClient(new ReWebChomeClient(openFileChooserCallBack));
    }

    private void requestPermissionsAndroidM() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CAMERA);

        PermissionUtil.requestPermissions((Activity) context, P_CODE_PERMISSIONS, permissions);
    }

    /**
     * 对话框取消操作监听类
     */
    private class DialogOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            restoreUploadMsg();
        }
    }
}
