/*
 * Feeds Picasso with launcher icons of installed apps. A request's URI string is taken as a
 * package name and looked up through the PackageManager, and the app's icon resource is drawn into
 * a Bitmap at the launcher's large-icon density. Lookups fall back step by step: an unknown
 * package makes load return null, and a missing or zero icon resource yields the system default
 * app icon, which is built once and cached. drawableToBitmap is public and static and does not
 * depend on any instance state.
 */
package com.calsatec.mute.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class AppIconRequestHandler extends RequestHandler {

    private final PackageManager packageManager;
    /**
     * Density the launcher uses for large icons, read once in the constructor; every density-aware
     * drawable lookup here passes it so icons come out at launcher resolution.
     */
    private final int launcherIconDensity;
    /**
     * Default icon built on the first fallback and then reused for all later fallbacks.
     */
    private Bitmap defaultIcon;

    public AppIconRequestHandler(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        launcherIconDensity = activityManager.getLauncherLargeIconDensity();
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Claims every request that carries a URI, with no check on scheme, so any URI reaching
        // this handler is treated as a package name.
        return data.uri != null;
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        try {
            // The whole URI string is used as the package name, so a URI of "com.example.app"
            // resolves that package; LoadedFrom.DISK marks the bitmap as loaded locally.
            return new Result(loadPackageIcon(request.uri.toString()), Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown or uninstalled package returns null instead of a Result, so no bitmap is
            // delivered for the request.
            return null;
        }
    }

    private Bitmap loadPackageIcon(String packageName) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for no extra metadata; NameNotFoundException propagates to load when the
        // package is absent.
        final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        return loadIcon(appInfo);
    }

    private Bitmap getDefaultIcon() {

        if (defaultIcon == null) {

            Drawable iconDrawable = null;

            // API 15 and later can pick the drawable variant for launcherIconDensity; older
            // releases only get the drawable at the default density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                iconDrawable = Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, launcherIconDensity);
            } else {
                iconDrawable = Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon);
            }
            defaultIcon = drawableToBitmap(iconDrawable);
        }

        return defaultIcon;
    }


    /**
     * Returns the app's own icon when its resources load and appInfo.icon is non-zero. A zero id
     * means the app declares no icon; that case, or a failed resource lookup, returns the shared
     * default icon.
     */
    private Bitmap loadIcon(ApplicationInfo appInfo) {

        try {
            Resources resources = packageManager.getResourcesForApplication(appInfo.packageName);

            if (resources != null && appInfo.icon != 0) {
                return loadResourceIcon(resources, appInfo.icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return getDefaultIcon();
    }

    private Bitmap loadResourceIcon(Resources resources, int iconId) {

        Drawable iconDrawable = null;
        try {

            // API 22 and later use the overload that takes a theme, passed as null; API 15 to 21
            // use the two-argument form; earlier releases ignore density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                iconDrawable = resources.getDrawableForDensity(iconId, launcherIconDensity, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                iconDrawable = resources.getDrawableForDensity(iconId, launcherIconDensity);
            } else {
                iconDrawable = resources.getDrawable(iconId);
            }

        } catch (Resources.NotFoundException e) {
            // An icon id that does not resolve in the app's resources falls back to the default
            // icon instead of failing the request.
            return getDefaultIcon();
        }

        return drawableToBitmap(iconDrawable);
    }


    /**
     * A BitmapDrawable's own bitmap is returned as is; any other drawable is rendered into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a plain color, report -1. A 1x1 bitmap
        // keeps createBitmap from throwing on a zero or negative size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds start empty, so they must be set before draw. Here they span the
        // whole bitmap, for example 0,0 to 96,96 for a 96x96 intrinsic icon.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

}
