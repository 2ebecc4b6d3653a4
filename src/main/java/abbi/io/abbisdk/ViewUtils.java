package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Comparator;

/**
 * View and screen helpers shared by the SDK's overlays: sizes and units, positions on screen,
 * the containers of the current activity, labels of views and highlight frames.
 */
public class ViewUtils {

    private static Context app() {
        return ABBI.getApp();
    }

    private static float density() {
        return app().getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density());
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Page units of a web view (CSS pixels) to screen pixels.
     */
    public static int convertDimension(int units) {
        return Math.round(units * density());
    }

    /**
     * Screen pixels to page units of a web view; the inverse of convertDimension.
     */
    public static int toDisplayUnits(int px) {
        return Math.round(px / density());
    }

    public static Point getScreenSize() {
        return ContentDecoder.getScreenSize((WindowManager) app().getSystemService(Context.WINDOW_SERVICE));
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getAvailableHeight(int screenHeight) {
        return screenHeight - getStatusBarHeight(app());
    }

    /**
     * How far below the window top the content starts: the status bar.
     */
    public static int getTopOffset(Context context) {
        return getStatusBarHeight(context);
    }

    public static int applyAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, factor)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The mask paints the container's background.
     */
    public static void applyMaskStyle(ViewGroup container, PromotionMask mask) {
        container.setBackground(mask);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Adds the overlay over the whole root (show) or takes it away.
     */
    public static void applyOverlay(ViewGroup root, View overlay, boolean show) {
        if (root == null || overlay == null) {
            return;
        }
        if (overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        if (show) {
            root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Where the root starts on screen (y), the place a panel slides down to.
     */
    public static float getScreenTop(ViewGroup root) {
        if (root == null) {
            return 0;
        }
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        return location[1];
    }

    public static ViewGroup getContentView(Activity activity) {
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * The window root of the current activity, on which full-screen overlays are put.
     */
    public static View getRootContainer() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    public static View getContainerView(View view) {
        return view.getRootView();
    }

    /**
     * A window y converted to a y inside the content view.
     */
    public static int toContentY(int windowY) {
        ViewGroup content = getContentView(ConfigManager.getInstance().getCurrentActivity());
        if (content == null) {
            return windowY;
        }
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return windowY - location[1];
    }

    public static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    public static int[] getLocationOnScreen(WeakReference<WebView> webView) {
        WebView view = webView.get();
        return view == null ? new int[2] : getLocationOnScreen(view);
    }

    public static RectF getViewFrame(View view) {
        int[] location = getLocationOnScreen(view);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static Rect getViewBounds(View view) {
        int[] location = getLocationOnScreen(view);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static boolean isShown(View view) {
        return view != null && view.isShown() && view.getWindowToken() != null;
    }

    public static View findParentOfType(View view, Class[] types) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            for (Class type : types) {
                if (type != null && type.isInstance(parent)) {
                    return (View) parent;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static Activity getActivityFor(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return ConfigManager.getInstance().getCurrentActivity();
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getOrientation() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        Context context = activity != null ? activity : app();
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Seconds since the epoch.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static float getDistance(float x, float y, MotionEvent event) {
        return (float) Math.hypot(event.getRawX() - x, event.getRawY() - y);
    }

    public static boolean isShortPress(long downTime) {
        return System.currentTimeMillis() - downTime < ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Orders JSON keys numerically when both are numbers, otherwise as text.
     */
    public static Comparator<String> keyComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                try {
                    return Long.compare(Long.parseLong(a), Long.parseLong(b));
                } catch (NumberFormatException e) {
                    return a.compareTo(b);
                }
            }
        };
    }

    public static void injectScript(WebView webView, String script) {
        if (webView != null && script != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * The text a user sees on a view: its text, or its content description.
     */
    public static String getViewLabel(View view) {
        if (view instanceof TextView && ((TextView) view).getText() != null) {
            return ((TextView) view).getText().toString();
        }
        CharSequence description = view.getContentDescription();
        return description == null ? "" : description.toString();
    }

    /**
     * The view's id name, or its class when it has none.
     */
    public static String getViewName(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
            }
        }
        return view.getClass().getSimpleName();
    }

    /**
     * A dialog or popup of the app is in front, so power mode must not capture.
     */
    public static boolean isOverlayBlocked() {
        return ConfigManager.getInstance().getViewRootCount() > 1;
    }

    /**
     * Taps go through to the target, except while power mode edits a campaign.
     */
    public static boolean isTargetTapEnabled() {
        return !SdkStatus.getInstance().isEditMode();
    }

    public static RelativeLayout createViewHighlight(View target, int color, int strokeDp) {
        return createAreaHighlight(getViewFrame(target), color, strokeDp);
    }

    /**
     * A frame (stroke of the given width) around the area, for a full-screen layer.
     */
    public static RelativeLayout createAreaHighlight(RectF area, int color, int strokeDp) {
        RelativeLayout layer = new RelativeLayout(app());
        View frame = new View(app());
        GradientDrawable border = new GradientDrawable();
        border.setStroke(dpToPx(strokeDp) / 4 + 1, color);
        border.setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
        frame.setBackground(border);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.max(1, Math.round(area.width())), Math.max(1, Math.round(area.height())));
        params.leftMargin = Math.round(area.left);
        params.topMargin = Math.round(area.top);
        layer.addView(frame, params);
        return layer;
    }
}
