/*
 * Robolectric tests of WeChatSDK's sharing (request type 2), its image helpers and size limits,
 * buildTransaction and WxShareLog. Each test boots AppActivity and installs the fake WeChat. The
 * picture helper writes PNGs to the cache folder, message builds the share JSON, and received
 * decodes what WeChatSDK sent from the next started activity. The tests cover each media type,
 * optional fields, failure cases, the accepted size ranges, image shrinking and the zipped log
 * archive.
 */
package com.valvivia.sdk.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatSDKShareTest {
    private Context context;

    @Before
    public void launch() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        context = RuntimeEnvironment.getApplication();
        WeChatStandIn.install(570425345);
    }

    /**
     * Writes a square PNG of the given side length and returns its path. A plain fill compresses
     * to a tiny file, while noisy mode colors every pixel from a Random with a fixed seed, so the
     * file is large but identical on each run.
     */
    private String picture(String name, int size, boolean noisy) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        Random random = new Random(7);
        for (int y = 0; noisy && y < size; y++) {
            for (int x = 0; x < size; x++) {
                // ORing in 0xff000000 keeps each random pixel fully opaque.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt());
            }
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Counts this process's open descriptors that resolve to the file by canonicalizing each link
     * under /proc/self/fd, which only exists on Linux-like systems.
     */
    private static long openFiles(String path) throws Exception {
        String target = new File(path).getCanonicalPath();
        long count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(target)) count++;
        }
        return count;
    }

    /**
     * For example, message(1, "", ",\"text\":\"hello\"") yields a scene 1 share with transaction
     * t1, "thumbImagePath":"", "mediaType":1 and "text":"hello". A null thumb drops the key
     * entirely, while "" sends an empty path. media is appended as is, so it must start with a
     * comma.
     */
    private static String message(int mediaType, String thumb, String media) {
        return "{\"type\":2,\"scene\":1,\"transaction\":\"t" + mediaType + "\",\"title\":\"Title\",\"description\":\"Desc\","
                + (thumb == null ? "" : "\"thumbImagePath\":\"" + thumb + "\",") + "\"mediaType\":" + mediaType + media + "}";
    }

    /**
     * Decodes the extras of the next started activity back into a share request; if nothing was
     * started, it fails on the null intent.
     */
    private SendMessageToWX.Req received() {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras());
        return req;
    }

    @Test
    public void eachMediaTypeReachesWeChat() throws Exception {
        String image = picture("image.png", 16, false);
        // Each media fragment pairs by index with types: 1 text, 2 image, 5 webpage and 6 file, as
        // the casts below show.
        String[] media = {",\"text\":\"hello\"", ",\"imagePath\":\"" + image + "\"", ",\"url\":\"https://example.org/\"", ",\"filePath\":\"" + image + "\""};
        int[] types = {1, 2, 5, 6};
        List<SendMessageToWX.Req> sent = new ArrayList<>();
        // Counting before and after one plain decode gives the number of descriptors a single read
        // of the image leaves open, which is the baseline for the later check.
        long before = openFiles(image);
        BitmapFactory.decodeFile(image);
        long decoded = openFiles(image);
        for (int i = 0; i < types.length; i++) {
            // An empty thumbnail path does not stop the share.
            assertTrue(WeChatSDK.sendReq(message(types[i], "", media[i])));
            SendMessageToWX.Req req = received();
            assertEquals(1, req.scene);
            assertEquals("t" + types[i], req.transaction);
            assertEquals("Title", req.message.title);
            assertEquals("Desc", req.message.description);
            sent.add(req);
        }
        // the share keeps no more of the image open than its one decode does
        assertTrue(openFiles(image) - decoded <= decoded - before);
        assertEquals("hello", ((WXTextObject) sent.get(0).message.mediaObject).text);
        byte[] imageData = ((WXImageObject) sent.get(1).message.mediaObject).imageData;
        // The image is passed as bytes that decode back to a 16-pixel-wide bitmap.
        assertEquals(16, BitmapFactory.decodeByteArray(imageData, 0, imageData.length).getWidth());
        assertEquals("https://example.org/", ((WXWebpageObject) sent.get(2).message.mediaObject).webpageUrl);
        // A file share passes the path, not the file's contents.
        assertEquals(image, ((WXFileObject) sent.get(3).message.mediaObject).filePath);
    }

    @Test
    public void thumbnailAndOptionalFields() throws Exception {
        String extras = ",\"text\":\"x\",\"mediaTagName\":\"tag\",\"messageAction\":\"act\",\"messageExt\":\"ext\"";
        // A readable thumbnail becomes thumbData, and the three optional fields are copied onto
        // the message.
        assertTrue(WeChatSDK.sendReq(message(1, picture("thumb.png", 8, false), extras)));
        SendMessageToWX.Req req = received();
        assertNotNull(req.message.thumbData);
        assertArrayEquals(new String[] {"tag", "act", "ext"},
                new String[] {req.message.mediaTagName, req.message.messageAction, req.message.messageExt});
        // An unreadable thumbnail path still sends, only without thumbData, and optional fields
        // left out come back null.
        assertTrue(WeChatSDK.sendReq(message(1, "/no/such/thumb.png", ",\"text\":\"x\"")));
        req = received();
        assertNull(req.message.thumbData);
        assertNull(req.message.mediaTagName);
        // Leaving out thumbImagePath altogether makes the share fail, unlike an empty or
        // unreadable path.
        assertFalse(WeChatSDK.sendReq(message(1, null, ",\"text\":\"x\"")));
    }

    @Test
    public void unknownMediaTypeAndMissingImageFail() {
        assertFalse(WeChatSDK.sendReq(message(3, "", ",\"text\":\"x\"")));
        // An unreadable main image fails the share, whereas an unreadable thumbnail does not.
        assertFalse(WeChatSDK.sendReq(message(2, "", ",\"imagePath\":\"/no/such/image.png\"")));
    }

    @Test
    public void sizeLimitsAcceptOnlyTheirRange() {
        // Both setters accept inclusive ranges starting at 1 (up to 10485760 for images and 32768
        // for thumbnails), tested at each end and one step past it.
        assertFalse(WeChatSDK.setMaxFileSizeOfImage(0));
        assertFalse(WeChatSDK.setMaxFileSizeOfImage(10485761));
        assertTrue(WeChatSDK.setMaxFileSizeOfImage(1));
        assertTrue(WeChatSDK.setMaxFileSizeOfImage(10485760));
        assertFalse(WeChatSDK.setMaxFileSizeOfThumbImage(0));
        assertFalse(WeChatSDK.setMaxFileSizeOfThumbImage(32769));
        assertTrue(WeChatSDK.setMaxFileSizeOfThumbImage(1));
        assertTrue(WeChatSDK.setMaxFileSizeOfThumbImage(32768));
    }

    @Test
    public void getImageKeepsWhatFitsAndShrinksWhatDoesNot() throws Exception {
        // A file named .png that holds text gives the case of a file that exists but cannot be
        // decoded.
        File text = new File(context.getCacheDir(), "text.png");
        Files.writeString(text.toPath(), "not a picture");
        // A null, empty, missing or undecodable path makes getImage return null.
        assertNull(WeChatSDK.getImage(null, 1000));
        assertNull(WeChatSDK.getImage("", 1000));
        assertNull(WeChatSDK.getImage("/no/such/file.png", 1000));
        assertNull(WeChatSDK.getImage(text.getPath(), 1000));
        // A picture already within the limit comes back at its original 16-pixel width.
        assertEquals(16, WeChatSDK.getImage(picture("small.png", 16, false), 10485760).getWidth());
        // An 800-pixel noisy picture cannot fit a limit of 1000, so it must come back with fewer
        // pixels.
        Bitmap shrunk = WeChatSDK.getImage(picture("noise.png", 800, true), 1000);
        assertTrue(shrunk.getWidth() * shrunk.getHeight() < 800 * 800);
    }

    @Test
    public void buildTransactionAppendsTheTime() {
        long before = System.currentTimeMillis();
        // An empty prefix leaves only the time in milliseconds, which must fall between the two
        // clock readings taken around the call.
        long time = Long.parseLong(WeChatSDK.buildTransaction(""));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // Any prefix is followed directly by the 13 timestamp digits, with no separator.
        assertTrue(WeChatSDK.buildTransaction("file").matches("file\\d{13}"));
    }

    @Test
    public void wxShareLogZipsTheLogsAndSharesTheArchive() throws Exception {
        // WxShareLog reads the YHLog/YHSSS folder under the app's files folder, which the test
        // fills with two logs.
        File logs = new File(context.getFilesDir(), "YHLog/YHSSS");
        logs.mkdirs();
        Files.writeString(new File(logs, "a.log").toPath(), "first");
        Files.writeString(new File(logs, "b.log").toPath(), "second");
        // The call zips the folder into YHSSS.zip beside it and then shares that archive.
        WeChatSDK.getInstance().WxShareLog();
        File zip = new File(context.getFilesDir(), "YHLog/YHSSS.zip");
        try (ZipFile archive = new ZipFile(zip)) {
            assertNotNull(archive.getEntry("a.log"));
            assertNotNull(archive.getEntry("b.log"));
        }
        SendMessageToWX.Req req = received();
        // The log goes out at scene 0, titled with the archive name and pointing to the zip's
        // path.
        assertEquals(0, req.scene);
        assertEquals("YHSSS.zip", req.message.title);
        assertEquals(zip.getPath(), ((WXFileObject) req.message.mediaObject).filePath);
    }
}
