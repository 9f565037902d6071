/*
 * Bridges the game layer and the WeChat Open SDK through one static IWXAPI, which initialize must
 * create before any other call, since every wrapper dereferences it. Outgoing requests arrive as
 * JSON strings in sendReq, are dispatched on their integer "type" to builders for login, message
 * sharing, payment and mini program launch, and each builder fills an SDK request object and sends
 * it. A message share gets its title, description and thumbnail first, then a media object chosen
 * by reflection from "mediaType". Images are decoded from files and JPEG-recompressed under
 * adjustable byte limits. Requests and responses coming back from WeChat are serialized with Gson
 * and handed to native callbacks on the GL thread.
 */
package com.valvivia.sdk.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valvivia.qpgame.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.cocos2dx.javascript.AppActivity;

public class WeChatSDK implements IWXAPIEventHandler {
    private static final String TAG = "WeChatSDK";
    /**
     * Assigned only by initialize and null until then.
     */
    private static IWXAPI wx_api;
    /**
     * Built in the static initializer with HTML escaping off, so characters such as < > & = reach
     * the native side unescaped.
     */
    private static final Gson gson;
    /**
     * 10485760 bytes is 10 MiB; the thumbnail cap below, 32768, is 32 KiB.
     */
    private static final int MAX_FILE_SIZE_FILE = 10485760;
    private static final int MAX_FILE_SIZE_IMAGE = 10485760;
    private static final int MAX_FILE_SIZE_THUMB_IMAGE = 32768;
    /**
     * Current limits used by getImage callers; the setters only allow them to move within the
     * fixed caps above.
     */
    private static int maxFileSizeOfImage = MAX_FILE_SIZE_IMAGE;
    private static int maxFileSizeOfThumbImage = MAX_FILE_SIZE_THUMB_IMAGE;
    /**
     * When true, getImage recompresses each decoded image to fit the requested size; otherwise it
     * returns the raw decode.
     */
    private static boolean isCompress = true;

    /**
     * Implemented natively; receives the SDK request type and the whole request object as JSON.
     */
    public static native void nativeOnReq(int reqType, String reqInfoStr);

    public static native void nativeOnResp(int respType, String respInfoStr);

    /**
     * The instance exists so fillMessageReq can reach this class for reflection and so instance
     * methods such as handleIntent and WxShareLog can be called.
     */
    public static final WeChatSDK getInstance() {
        return WeChatSDK.WeChatSDKSingletonHolder.INSTANCE;
    }

    private WeChatSDK() {
    }

    public static void initialize(Context appContext) {
        wx_api = WXAPIFactory.createWXAPI(appContext, null);
    }

    /**
     * Lets the SDK call back into onReq or onResp on the given handler for an intent delivered by
     * WeChat.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return wx_api.handleIntent(intent, handler);
    }

    public static boolean registerApp(String appId) {
        return wx_api.registerApp(appId);
    }

    public static boolean isWXAppInstalled() {
        Log.d("WechatSDK", "start check isWXAppInstalled");
        boolean ret = wx_api.isWXAppInstalled();
        Log.d("WechatSDK", String.format("is wechat installed:%b", ret));
        return ret;
    }

    public static boolean isWXAppSupportAPI() {
        // True when the installed WeChat reports an API level at or above a fixed threshold.
        return getWXAppSupportAPI() >= 570425345;
    }

    public static int getWXAppSupportAPI() {
        return wx_api.getWXAppSupportAPI();
    }

    public static boolean openWXApp() {
        return wx_api.openWXApp();
    }

    public static void detach() {
        wx_api.detach();
    }

    /**
     * Accepts 1 through 10485760 only; zero, negatives or anything larger return false and leave
     * the old limit in place.
     */
    public static boolean setMaxFileSizeOfImage(int size) {
        if (size > 0 && size <= MAX_FILE_SIZE_IMAGE) {
            maxFileSizeOfImage = size;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule with an upper bound of 32768, so 40000 is rejected.
     */
    public static boolean setMaxFileSizeOfThumbImage(int size) {
        if (size > 0 && size <= MAX_FILE_SIZE_THUMB_IMAGE) {
            maxFileSizeOfThumbImage = size;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The string must be a JSON object whose integer "type" equals one of four ConstantsAPI
     * commands; malformed JSON, a missing "type" or an unknown type all yield false.
     */
    public static boolean sendReq(String reqInfoStr) {
        Log.i("WeChatSDK", "sendReq: " + reqInfoStr);

        int reqType;
        JsonObject reqInfo;
        try {
            reqInfo = JsonParser.parseString(reqInfoStr).getAsJsonObject();
            // A missing "type" makes get return null, and the resulting NullPointerException is
            // caught below.
            reqType = reqInfo.get("type").getAsInt();
        } catch (Exception e) {
            Log.i("WeChatSDK", "sendReq exeception...");
            LogException(e);
            return false;
        }

        boolean result = false;
        switch (reqType) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                result = sendAuthReq(reqInfo);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                result = sendMessageReq(reqInfo);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                result = sendWechatPayApp(reqInfo);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                // The launch command reaches a builder that always opens the release build of the
                // named mini program.
                result = sendMiniprogramPay(reqInfo);
                break;
            default:
                Log.i("WeChatSDK", "sendReq: unknown type:" + reqType);
        }

        return result;
    }

    /**
     * "scope" and "state" are required strings; a missing or non-string field throws and becomes
     * false.
     */
    private static boolean sendAuthReq(JsonObject reqInfo) {
        Log.i("WeChatSDK", "sendAuthReq");
        boolean result = false;

        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = reqInfo.get("scope").getAsString();
            req.state = reqInfo.get("state").getAsString();
            result = wx_api.sendReq(req);
        } catch (Exception e) {
            LogException(e);
            result = false;
        }

        return result;
    }

    private static boolean sendMessageReq(JsonObject reqInfo) {
        boolean result = false;
        if (null != reqInfo) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            if (fillMessageReq(req, reqInfo)) {
                result = wx_api.sendReq(req);
            }
        }

        return result;
    }

    /**
     * "userName" and "path" are required; any exception while reading them or sending becomes
     * false.
     */
    private static boolean sendMiniprogramPay(JsonObject reqInfo) {
        boolean result = false;
        if (null != reqInfo) {
            try {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = reqInfo.get("userName").getAsString();
                req.path = reqInfo.get("path").getAsString();
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                result = wx_api.sendReq(req);
            } catch (Exception e) {
                LogException(e);
                result = false;
            }
        }

        return result;
    }

    /**
     * All seven fields are required strings, and no exception is caught here, so a missing one
     * throws out of sendReq to its caller.
     */
    private static boolean sendWechatPayApp(JsonObject reqInfo) {
        boolean result = false;
        if (null == reqInfo) {
            result = false;
        } else {
            PayReq req = new PayReq();
            req.appId = reqInfo.get("appId").getAsString();
            req.partnerId = reqInfo.get("partnerId").getAsString();
            req.prepayId = reqInfo.get("prepayId").getAsString();
            req.packageValue = reqInfo.get("packageValue").getAsString();
            req.nonceStr = reqInfo.get("nonceStr").getAsString();
            req.timeStamp = reqInfo.get("timeStamp").getAsString();
            req.sign = reqInfo.get("sign").getAsString();
            result = wx_api.sendReq(req);
        }

        return result;
    }

    /**
     * Order matters: the message object is created before base info and media are written into it,
     * and "scene" and "transaction" are read first. Any exception, including NoSuchMethodException
     * for an unsupported mediaType, returns false.
     */
    private static boolean fillMessageReq(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;

        try {
            if (null == reqInfo) {
                result = false;
            } else {
                req.message = new WXMediaMessage();
                req.scene = reqInfo.get("scene").getAsInt();
                req.transaction = reqInfo.get("transaction").getAsString();
                if (!fillMessageBaseInfoOfReq(req, reqInfo)) {
                    result = false;
                } else {
                    // dispatch to fillMessageMediaObjectOfReq_mediaType_<n> by name
                    int mediaType = reqInfo.get("mediaType").getAsInt();
                    // Only 1, 2, 5 and 6 have methods: 5 resolves to
                    // fillMessageMediaObjectOfReq_mediaType_5 and builds a webpage, while 3 finds
                    // no method and returns false. Renaming those methods or changing their
                    // parameters silently breaks this lookup.
                    Class cls = getInstance().getClass();
                    Method method = cls.getDeclaredMethod("fillMessageMediaObjectOfReq_mediaType_" + mediaType, SendMessageToWX.Req.class, JsonObject.class);
                    // Required because the target methods are private; the null receiver works
                    // because they are static.
                    method.setAccessible(true);
                    result = (Boolean) method.invoke(null, req, reqInfo);
                }
            }
        } catch (Exception e) {
            LogException(e);
            result = false;
        }

        return result;
    }

    /**
     * "title" and "description" are required, and the thumbnail step must succeed before the
     * optional fields are read.
     */
    private static boolean fillMessageBaseInfoOfReq(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;
        if (null == reqInfo) {
            Log.i("WeChatSDK", "sendReq: fillMessageBaseInfoOfReq failed");
        } else {
            try {
                req.message.title = reqInfo.get("title").getAsString();
                req.message.description = reqInfo.get("description").getAsString();
                if (!fillMessageThumbImageOfReq(req, reqInfo)) {
                    Log.i("WeChatSDK", "sendReq: fillMessageThumbImageOfReq failed");
                    result = false;
                } else {
                    // JsonNull is not a primitive, so an explicit null, like an object or array,
                    // is skipped rather than copied.
                    if (reqInfo.has("mediaTagName") && reqInfo.get("mediaTagName").isJsonPrimitive()) {
                        req.message.mediaTagName = reqInfo.get("mediaTagName").getAsString();
                    }

                    if (reqInfo.has("messageAction") && reqInfo.get("messageAction").isJsonPrimitive()) {
                        req.message.messageAction = reqInfo.get("messageAction").getAsString();
                    }

                    if (reqInfo.has("messageExt") && reqInfo.get("messageExt").isJsonPrimitive()) {
                        req.message.messageExt = reqInfo.get("messageExt").getAsString();
                    }

                    result = true;
                }
            } catch (Exception e) {
                LogException(e);
            }
        }

        return result;
    }

    /**
     * Only a missing or non-string "thumbImagePath" fails; a path that does not exist or cannot be
     * decoded yields a null thumb, and the message is sent without one.
     */
    private static boolean fillMessageThumbImageOfReq(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;
        if (null == reqInfo) {
            result = false;
        } else {
            try {
                String thumbImagePath = reqInfo.get("thumbImagePath").getAsString();
                Bitmap thumb = getImage(thumbImagePath, maxFileSizeOfThumbImage);
                if (null == thumb) {
                    Log.w("WeChatSDK", "sendReq: fillMessageThumbImageOfReq thumb is null:" + thumbImagePath);
                    result = true;
                } else {
                    // The bitmap is recycled after encoding, so it must not be used again.
                    req.message.thumbData = bitMapToByteArray(thumb, true);
                    result = true;
                }
            } catch (Exception e) {
                LogException(e);
                result = false;
            }
        }

        return result;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_1(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;

        try {
            // A missing field throws a NullPointerException, not a JsonParseException, so it
            // escapes this catch; the reflective invoke wraps it in an InvocationTargetException
            // that fillMessageReq turns into false.
            String text = reqInfo.get("text").getAsString();
            WXTextObject textObj = new WXTextObject(text);
            req.message.mediaObject = textObj;
            result = true;
        } catch (JsonParseException e) {
            LogException(e);
            result = false;
        }

        return result;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_2(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;

        try {
            String imagePath = reqInfo.get("imagePath").getAsString();

            try {
                // Opening and closing the stream only checks that the file can be read; a missing
                // or unreadable file returns false before any decoding.
                FileInputStream imageStream = new FileInputStream(imagePath);
                imageStream.close();
            } catch (IOException e) {
                LogException(e);
                return result;
            }

            Bitmap imageBmp = getImage(imagePath, maxFileSizeOfImage);
            WXImageObject imageObj = new WXImageObject(imageBmp);
            req.message.mediaObject = imageObj;
            result = true;
        } catch (JsonParseException e) {
            LogException(e);
        }

        return result;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_5(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;

        try {
            String url = reqInfo.get("url").getAsString();
            WXWebpageObject webpage = new WXWebpageObject(url);
            req.message.mediaObject = webpage;
            result = true;
        } catch (JsonParseException e) {
            LogException(e);
            result = false;
        }

        return result;
    }

    private static boolean fillMessageMediaObjectOfReq_mediaType_6(SendMessageToWX.Req req, JsonObject reqInfo) {
        boolean result = false;

        try {
            String filePath = reqInfo.get("filePath").getAsString();
            WXFileObject fileObject = new WXFileObject();
            // The file is not read here; only its path and a 10 MiB content limit are attached.
            fileObject.setContentLengthLimit(MAX_FILE_SIZE_FILE);
            fileObject.setFilePath(filePath);
            req.message.mediaObject = fileObject;
            result = true;
        } catch (JsonParseException e) {
            LogException(e);
            result = false;
        }

        return result;
    }

    /**
     * Zips the "YHSSS" log folder into YHSSS.zip and shares it as a file to a WeChat chat session.
     * The log directory is the app's external files "YHLog" folder when external storage is
     * mounted, otherwise a "YHLog" folder under internal files. The send result is ignored.
     */
    public void WxShareLog() {
        String logDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logDir = AppActivity.getContext().getExternalFilesDir("YHLog").getPath() + File.separator;
        } else {
            logDir = AppActivity.getContext().getFilesDir().getAbsolutePath() + File.separator + "YHLog" + File.separator;
        }

        String fileUri = logDir + "YHSSS.zip";
        ZipUtil.zipFolder("YHSSS", "YHSSS.zip", logDir);
        WXFileObject fileObject = new WXFileObject();
        fileObject.setContentLengthLimit(MAX_FILE_SIZE_FILE);
        fileObject.setFilePath(fileUri);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        msg.title = "YHSSS.zip";
        SendMessageToWX.Req shareReq = new SendMessageToWX.Req();
        shareReq.transaction = buildTransaction("file");
        shareReq.message = msg;
        shareReq.scene = SendMessageToWX.Req.WXSceneSession;
        wx_api.sendReq(shareReq);
    }

    /**
     * Appends the current time in milliseconds to the type, so "file" at 1234 ms gives "file1234"
     * and an empty type gives "1234"; a null type throws.
     */
    public static String buildTransaction(String type) {
        return type.equals("") ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns null for a null or empty path, a missing file, or a file the decoder cannot read.
     */
    public static Bitmap getImage(String imagePath, int maxFileSize) {
        Bitmap image = null;
        if (null == imagePath || imagePath.isEmpty()) return null;
        try {
            File file = new File(imagePath);
            if (!file.exists()) {
                return null;
            }

        } catch (Exception ex) {
            Log.e("WeChatSDK", "无法读取到图片" + ex.getMessage());
            return null;
        }
        if (isCompress) {
            image = compressImage(BitmapFactory.decodeFile(imagePath), maxFileSize);
        } else {
            image = BitmapFactory.decodeFile(imagePath);
        }

        return image;
    }

    /**
     * Returns the original bitmap untouched if a quality-100 JPEG already fits. Otherwise it
     * searches qualities by halving the range for six rounds, stopping early once the encoding
     * lands between 90% and 100% of the limit. With a 32768 limit, quality 50 giving 40000 bytes
     * lowers the top to 50; 25 giving 20000 raises the bottom to 25; 37 giving 30000 is at least
     * 29491.2, so the search stops.
     */
    private static Bitmap compressImage(Bitmap image, int maxFileSize) {
        if (null == image) {
            return null;
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int q = 100;
                image.compress(Bitmap.CompressFormat.JPEG, q, baos);
                Log.d("WeChatSDK", String.format("quality:%d,  %d", q, baos.size()));
                if (baos.size() <= maxFileSize) {
                    return image;
                }

                int quality_u = 100;
                int quality_d = 0;

                // binary search for a JPEG quality giving between 90% and 100% of maxFileSize
                for (int loop = 0; loop < 6; ++loop) {
                    int quality = (quality_u + quality_d) / 2;

                    // Clears the previous attempt so size() measures only this quality.
                    baos.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                    if (baos.size() > maxFileSize) {
                        quality_u = quality;
                    } else {
                        if (baos.size() >= maxFileSize * 0.9D) {
                            break;
                        }

                        quality_d = quality;
                    }
                }

                // After six rounds without an early stop, the buffer holds the last quality tried,
                // which may still exceed the limit or fall under 90% of it.
                ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
                image = BitmapFactory.decodeStream(isBm, null, null);
                if (baos.size() > maxFileSize) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The sample size is the floor of the square root of the size ratio: 4 × limit
                    // gives 2, halving each dimension, while 1.22 × limit gives 1, so that decode
                    // is not downsampled.
                    options.inSampleSize = (int) Math.sqrt((double) baos.size() / maxFileSize);
                    // Rewinds the byte stream to its start so the same JPEG bytes are decoded a
                    // second time.
                    isBm.reset();
                    image = BitmapFactory.decodeStream(isBm, null, options);
                }

                return image;
            } catch (Exception e) {
                LogException(e);
                return null;
            }
        }
    }

    /**
     * Encodes losslessly as PNG, so the quality argument has no effect; null input gives null.
     */
    private static byte[] bitMapToByteArray(Bitmap bm, boolean needRecycle) {
        if (null == bm) {
            return null;
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bm.recycle();
            }

            byte[] result = output.toByteArray();

            try {
                output.close();
            } catch (Exception e) {
                LogException(e);
            }

            return result;
        }
    }

    /**
     * Only prints the stack trace; each caller turns the failure into a false result.
     */
    private static void LogException(Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onReq(final BaseReq req) {
        Log.v("WeChatSDK", "onReq");
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                WeChatSDK.nativeOnReq(req.getType(), WeChatSDK.gson.toJson(req));
            }
        });
    }

    @Override
    public void onResp(final BaseResp resp) {
        Log.v("WeChatSDK", "onReq");
        AppActivity.app.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                WeChatSDK.nativeOnResp(resp.getType(), WeChatSDK.gson.toJson(resp));
            }
        });
    }

    static {
        // Runs at class load, so gson is ready before any callback can fire.
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * The holder's class initialization creates INSTANCE once, on first access, and the JVM
     * guarantees this is thread-safe.
     */
    public static class WeChatSDKSingletonHolder {
        private static final WeChatSDK INSTANCE = new WeChatSDK();
    }
}
