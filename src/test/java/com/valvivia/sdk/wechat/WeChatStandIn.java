/*
 * Fakes an installed WeChat inside Robolectric so that WeChatSDK's checks pass. install registers
 * a package under WeChat's name, signed with the signature the SDK itself compares against, and
 * stores an API level and a payment entry class in its metadata. It also adds a launcher activity
 * for openWXApp and a content provider whose query saves its selection arguments in lastQueryArgs
 * for the mini program test. Calling install again replaces the package, which the tests use to
 * change the reported level.
 */
package com.valvivia.sdk.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test stand-in for the WeChat app, which can't run here: package com.tencent.mm, signed with the
 * certificate the SDK checks, reporting an API level, with a launcher activity, a payment entry
 * and the provider that takes mini program launches. It never reports a payment as made.
 */
public final class WeChatStandIn {
    static final String PACKAGE = "com.tencent.mm";
    static String[] lastQueryArgs;

    public static void install(int apiLevel) throws Exception {
        // The private signature constant is read from the SDK by reflection, so the fake's
        // signature is exactly the one the SDK checks.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // WeChatSDK's level queries report the value stored under this metadata key.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Launcher");
        // IfNotPresent lets install run more than once in a test without adding the launcher
        // twice.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        // The provider is registered under the authority the SDK queries when launching a mini
        // program.
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only records the arguments; no rows are returned.
            lastQueryArgs = selectionArgs;
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
