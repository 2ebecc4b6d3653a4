/*
 * Builds the Android views that display a promotion's widgets. createView parses each widget's
 * style JSON through ViewStyleParser, picks an image, GIF, rectangle, button, text, group or web
 * view by the widget's type string, then sizes and places it inside the holder's RelativeLayout
 * params. Groups call createView again for each child and then place each child again against the
 * outer holder. Widget text passes through replaceMarkedSegments, which swaps marker-delimited
 * segments for TextDecoder output, and plain text also passes through resolveStringResource, which
 * maps a bracketed name to an app string resource. Images come from AssetCache, which downloads
 * and stores them on a miss, and applyStyle and applyPosition turn the style's size, offsets and
 * alignments into a background and margins.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds the Android views for promotion components from a Widget and the ViewStyle
 * parsed from its style JSON. Every view returned from createView or createCloseButton is tagged
 * "WALKME_VIEW".
 */
public class ComponentViewFactory {

    /**
     * Opens a segment that replaceMarkedSegments swaps for decoded text; the segment body runs
     * from just after this marker to the first END_MARKER in the string.
     */
    private static String START_MARKER = "__wmes__";

    private static String END_MARKER = "__wmee__";

    /**
     * Maps the pair getFontStyle() + "_" + getFontWeight() to a Typeface style, in either
     * order, so "italic_bold" and "bold_italic" both give BOLD_ITALIC. Any other pair gives
     * NORMAL, including one with a null side, which concatenates as "null".
     */
    private static int resolveTypefaceStyle(ViewStyle viewStyle) {

        int typefaceStyle;

        // Style and weight are joined with "_" and matched as one string, so "bold" style with
        // "bold" weight gives "bold_bold", which matches no case and yields NORMAL.
        switch (viewStyle.getFontStyle() + "_" + viewStyle.getFontWeight()) {

            case "bold_italic":
            case "italic_bold":
                typefaceStyle = Typeface.BOLD_ITALIC;
                break;
            case "bold_none":
            case "none_bold":
                typefaceStyle = Typeface.BOLD;
                break;
            case "italic_none":
            case "none_italic":
                typefaceStyle = Typeface.ITALIC;
                break;
            default:
                typefaceStyle = Typeface.NORMAL;
                break;

        }

        return typefaceStyle;

    }

    /**
     * Builds the close icon as an 80 by 80 bitmap from the CLOSE_BUTTON asset, right-aligned in a
     * RelativeLayout parent with 20-pixel top and right margins, carrying the close CTA, CTA id -1
     * and the promotion's id. It is made clickable only when a listener is given. Any exception is
     * logged and null is returned, so callers must cope with a missing button.
     */
    public static CtaImageView createCloseButton(WMPromotionObject promotion, CtaEvent.CtaListener ctaListener) {
        try {

            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

            // LayoutParams margins are raw pixels, so this inset is not scaled for screen density.
            iconLayoutParams.topMargin = 20;
            iconLayoutParams.rightMargin = 20;
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            final CtaImageView view =
                createImageView(AbbiCore.resolveApp().getApplicationContext(),
                    iconLayoutParams,
                    ImageKeys.CLOSE_BUTTON,
                    80,
                    80,
                    0);

            view.setCta("abbi://close");
            view.setContentDescription("Close");
            view.setCtaId(-1L);
            view.setPromotionId(promotion.getPromotionId());

            if (ctaListener != null) {
                view.setClickable(true);
                view.setCtaListener(ctaListener);
            }

            view.setTag("WALKME_VIEW");

            return view;

        } catch (Exception e) {

            SdkLog.error("Failed creating 'X' button. message: %s. promotion: %s. ", e.getMessage(), promotion.toString());

        }

        return null;

    }

    /**
     * Create an ImageView and bind it to the given bitmap, rounding its corners when a radius is given.
     */
    private static CtaImageView createImageView(Context context,
                                                ViewGroup.LayoutParams params,
                                                String assetName,
                                                int newWidth,
                                                int newHeight,
                                                int rx) {

        CtaImageView imageView = new CtaImageView(context);

        Bitmap bitmap;

        // The asset name is the cache key, here an image URL or an ImageKeys name; on a miss the
        // bitmap is fetched by that name and stored, so later calls for the same name skip the
        // download.
        if (AssetCache.getInstance().containsAsset(assetName)) {
            bitmap = AssetCache.getInstance().getAsset(assetName);
        } else {
            bitmap = AssetCache.downloadBitmap(assetName);
            AssetCache.getInstance().storeAsset(assetName, bitmap, true);
        }

        // Two positive sizes stretch the bitmap to exactly that size without keeping its aspect
        // ratio, as the close button's 80 by 80 does. createView passes MATCH_PARENT, which is -1,
        // for both sizes, so neither branch matches and its images keep their downloaded pixel
        // size.
        if (newWidth > 0 && newHeight > 0) {

            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        } else if (newHeight > 0 && newWidth == ViewGroup.LayoutParams.MATCH_PARENT) {

            // Scale to height, keep aspect-ratio
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            // The ratio is source height over target height and the width is divided by it: a 400
            // by 200 bitmap with newHeight 100 gives ratio 2.0 and a 200 by 100 result.
            double ratio = (double) height / (double) newHeight;

            bitmap = Bitmap.createScaledBitmap(bitmap, (int)((double)width / ratio), newHeight, true);

        }

        // Create a new bitmap with rounded corners.
        if (rx > 0) {
            // rx is the corner radius in bitmap pixels. createView passes viewStyle.getBorderRadius()
            // here.
            bitmap = roundCorners(bitmap, rx);
        }

        imageView.setImageBitmap(bitmap);
        imageView.setLayoutParams(params);

        return imageView;

    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with corners of radius rx cut away to
     * transparency. An opaque rounded rectangle is painted first as a mask, then the bitmap is
     * drawn over it with SRC_IN so only pixels inside the mask remain; the mask's grey never shows
     * in the result.
     */
    private static Bitmap roundCorners(Bitmap bitmap, int rx) {

        Bitmap output = Bitmap.createBitmap(
            bitmap.getWidth(), bitmap
                .getHeight(),
            Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, rx, rx, paint);

        // SRC_IN keeps the bitmap's pixels only where the mask already has alpha, which is why the
        // mask must be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;

    }

    /**
     * Creates one view for a widget from its type string, styled and placed against
     * holderLayoutParams, or returns null. "mask" and any unknown type give null, and any
     * exception in a branch, such as a color Color.parseColor rejects or a failed GIF task, is
     * logged by the catch and also gives null. isRelatedResources only decides whether a
     * plain-text view is clickable.
     */
    @SuppressWarnings("deprecation")
    public static View createView(Context context,
                                  WMPromotionObject promotion,
                                  Widget componentProperty,
                                  RelativeLayout.LayoutParams holderLayoutParams,
                                  boolean isRelatedResources,
                                  CtaEvent.CtaListener ctaListener) {

        try {

            View view = null;

            ViewStyle viewStyle = ViewStyleParser.parseStyle(componentProperty.getStyle());

            switch (componentProperty.getType()) {

                // Image view, or an animated view for GIF sources.
                case "img": {

                    // applyPosition writes the final width, height and margins into this params
                    // object in place, replacing the WRAP_CONTENT sizes.
                    RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                    String url = componentProperty.getImageUrl();
                    // Any URL ending in "gif" (case-sensitive) goes through ImageDownloadTask. A null
                    // result falls back to a static image from the same URL. getBorderRadius() is used
                    // as the corner radius here.
                    if (!url.endsWith("gif")) {

                        view = createImageView(context,
                            imageViewLayoutParams,
                            url,
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            viewStyle.getBorderRadius());

                        ((AppCompatImageView)view).setScaleType(viewStyle.getScaleType());
                        // createImageView already attached these params to the view, so the size
                        // and margins applyPosition writes into them need no second
                        // setLayoutParams.
                        applyPosition(view, imageViewLayoutParams, holderLayoutParams, viewStyle);

                    } else {

                        // AsyncTask.get() blocks the calling thread until the download task
                        // finishes; if the task throws or the wait is interrupted, the exception
                        // reaches the outer catch and createView returns null.
                        GifView gif = new ImageDownloadTask().execute(url).get();

                        if (gif != null) {

                            view = gif;
                            view.setLayoutParams(imageViewLayoutParams);

                            applyPosition(view, imageViewLayoutParams, holderLayoutParams, viewStyle);

                        } else {

                            view = createImageView(context,
                                imageViewLayoutParams,
                                url,
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                viewStyle.getBorderRadius());

                            ((AppCompatImageView)view).setScaleType(viewStyle.getScaleType());
                            applyPosition(view, imageViewLayoutParams, holderLayoutParams, viewStyle);

                        }

                    }

                    break;

                }

                case "rect": {

                    // A rect shows only the background applyStyle builds; it becomes a tappable
                    // CTA only when the widget has a non-empty CTA.
                    CtaRectView ctaView = new CtaRectView(context);

                    view = ctaView;
                    applyStyle(view, holderLayoutParams, viewStyle);

                    if (!TextUtils.isEmpty(componentProperty.getCta())) {

                        ctaView.setCta(componentProperty.getCta());
                        ctaView.setCtaId(componentProperty.getCtaId());
                        ctaView.setPromotionId(componentProperty.getPromotionId());

                        if (ctaListener != null) {
                            ctaView.setClickable(true);
                            ctaView.setCtaListener(ctaListener);
                        }

                    }

                    break;
                }

                case "btn": {

                    // The Holo button bar style gives the button its starting look; applyStyle
                    // later replaces its background.
                    CtaButton button = new CtaButton(context, null, android.R.style.Holo_ButtonBar);

                    view = button;

                    if (!TextUtils.isEmpty(componentProperty.getHtml())) {


                        // HTML text carries its own formatting, so applyFont is skipped here,
                        // while the style's size and color below are still set on the button.
                        button.setText(new SpannableStringBuilder(buildHtmlText(componentProperty)));

                    } else {
                        applyFont(context, button, viewStyle);
                        // Text is trimmed before markers are replaced, so spaces around a "[name]"
                        // resource reference do not stop it from resolving.
                        String text = replaceMarkedSegments(componentProperty.getText().trim());
                        button.setText(resolveStringResource(context, text));
                    }

                    // The size is set in raw pixels, and a size of 0 leaves the button's default
                    // text size.
                    if (viewStyle.getFontSize() != 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewStyle.getFontSize());
                    }

                    if (!TextUtils.isEmpty(viewStyle.getColor())) {
                        // The text color comes from getColor(). It must be a value
                        // Color.parseColor accepts, or no button is returned.
                        button.setTextColor(Color.parseColor(viewStyle.getColor().trim()));
                    }

                    // Styling runs after text, font and size are set, because applyPosition
                    // measures the view to find its wrap size.
                    applyStyle(view, holderLayoutParams, viewStyle);

                    if (!TextUtils.isEmpty(componentProperty.getCta())) {

                        button.setCta(componentProperty.getCta());
                        button.setCtaId(componentProperty.getCtaId());
                        button.setPromotionId(componentProperty.getPromotionId());

                        // Buttons are clickable by default, so unlike the rect case only the
                        // listener is set.
                        if (ctaListener != null) {
                            button.setCtaListener(ctaListener);
                        }

                    }


                    // Clearing the transformation method turns off any all-caps transform from the
                    // button style, so the text shows in its own case.
                    button.setTransformationMethod(null);

                    // Apply base styles
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    break;

                }

                case "text": {

                    TextView text = new TextView(context);

                    view = text;

                    if (!TextUtils.isEmpty(componentProperty.getHtml())) {

                        CharSequence textWithHTML = buildHtmlText(componentProperty);
                        SpannableStringBuilder textSpannable = new SpannableStringBuilder(textWithHTML);

                        // Every URLSpan in the parsed HTML gets a LinkSpanHandler built from the
                        // context, the span and the spannable, with the link's URL as its CTA, CTA
                        // id -1, the promotion's id, and the listener when one is given.
                        for (final URLSpan span : textSpannable.getSpans(0, textWithHTML.length(), URLSpan.class)) {

                            LinkSpanHandler linkSpanHandler = new LinkSpanHandler(context, span, textSpannable);

                            linkSpanHandler.setCtaId(-1L);
                            linkSpanHandler.setCta(span.getURL());
                            linkSpanHandler.setPromotionId(promotion.getPromotionId());

                            if (ctaListener != null) {
                                linkSpanHandler.setCtaListener(ctaListener);
                            }

                        }

                        // This branch fills its parent with LinearLayout params and never calls
                        // applyStyle, so the style's size, position, border and background do not
                        // reach HTML text.
                        text.setLayoutParams(new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

                        text.setText(textSpannable);
                        text.setMovementMethod(LinkMovementMethod.getInstance());

                    } else {

                        text.setGravity(Gravity.CENTER);
                        text.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
                        text.setSingleLine(false);
                        // setLines(5) fixes both minimum and maximum at 5 lines, and
                        // setMaxLines(10) then raises the maximum, so the view is 5 to 10 lines
                        // tall.
                        text.setLines(5);
                        text.setMaxLines(10);
                        text.setEnabled(false);

                        if (isRelatedResources) {
                            text.setClickable(false);
                        } else {
                            text.setClickable(true);
                        }

                        applyFont(context, text, viewStyle);

                        // The custom font file name is read from getFontFamily(), as in
                        // applyFont. If loading fails, the typeface applyFont set is kept.
                        String fontFile = viewStyle.getFontFamily();
                        try {

                            // Set text custom font, if exists
                            if (!TextUtils.isEmpty(fontFile)) {
                                text.setTypeface(Typeface.createFromAsset(context.getAssets(), fontFile));
                            }

                        } catch (Exception e) {
                            // Bad Font file exception
                            SdkLog.info("==ERR Failed to apply custom font [" + fontFile + "] ==> Default Font" + e.getLocalizedMessage());
                        }

                        // Markers are replaced before the bracket check, so a decoded segment can
                        // itself form a "[name]" resource reference; unlike the button text, this
                        // text is not trimmed.
                        String rawText = componentProperty.getText();
                        rawText = replaceMarkedSegments(rawText);
                        String resolvedText = resolveStringResource(context, rawText);
                        text.setText(resolvedText);

                        // Set without the button's zero check, so a font size of 0 is applied as
                        // it is.
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewStyle.getFontSize());

                        // The color is applied only when its string is longer than two characters,
                        // so "#fff" is used while an empty string or "#0" is skipped.
                        String vAlign = viewStyle.getColor();

                        if (vAlign != null && vAlign.length() > 2) {
                            text.setTextColor(Color.parseColor(viewStyle.getColor()));
                        }

                        applyStyle(view, holderLayoutParams, viewStyle);

                        // With no background color in the style, the background is set to
                        // transparent after applyStyle has run.
                        if (viewStyle.getBackgroundColor() == null) {
                            text.setBackgroundColor(Color.TRANSPARENT);
                        }

                    }

                    // Apply base styles
                    text.setPaintFlags(text.getPaintFlags()
                        | Paint.SUBPIXEL_TEXT_FLAG
                        | Paint.ANTI_ALIAS_FLAG);

                    break;

                }

                case "mask": {

                    // If "Mask-Only-View",
                    // don't create any view at all.
                    return null;

                }

                case "group": {

                    RelativeLayout groupLayout = new RelativeLayout(context);
                    view = groupLayout;

                    applyStyle(view, holderLayoutParams, viewStyle);

                    for (Widget property : componentProperty.getChildren()) {

                        // The child's style is parsed here as well as inside the recursive call,
                        // because the group places the child again below.
                        ViewStyle memberViewStyle = ViewStyleParser.parseStyle(property.getStyle());

                        // The child's holder is the group's own layout params, which applyStyle
                        // set on the group just above.
                        View groupMember = createView(context,
                            promotion,
                            property,
                            (RelativeLayout.LayoutParams)groupLayout.getLayoutParams(),
                            isRelatedResources,
                            ctaListener);

                        // A mask child or a child that failed gives no view and is skipped.
                        if (groupMember == null) {
                            continue;
                        }

                        // This gives the child fresh params placed against the outer holder,
                        // replacing the ones the recursive call set against the group.
                        applyStyle(groupMember, holderLayoutParams, memberViewStyle);

                        groupLayout.addView(groupMember);

                    }

                    break;

                }

                case "url": {

                    // For a walkthrough, the survey is its current step. The cast throws unless
                    // that object is a PromotionStep, and createView then returns null.
                    WMPromotionObject survey = promotion.isWalkthrough() ? ((PromotionFlow)promotion).getCurrentStep() : promotion;

                    view = new PromotionWebView(
                        context,
                        (PromotionStep)survey,
                        viewStyle,
                        componentProperty,
                        ctaListener);

                    applyStyle(view, holderLayoutParams, viewStyle);

                    break;

                }

                default:
                    break;

            }

            if (view != null) {
                // Set Promotion tag
                view.setTag("WALKME_VIEW");
            }

            return view;

        } catch (Exception e) {
            SdkLog.printException(e);
            return null;
        }

    }

    /**
     * Turns the component's HTML into styled text after marked segments are replaced. Alignments
     * become relative: "text-align:right" becomes end and "text-align:left" becomes start.
     */
    @SuppressWarnings("deprecation")
    private static CharSequence buildHtmlText(Widget componentProperty) {

        // Markers are replaced before Html.fromHtml parses the text, so a decoded segment can
        // contain markup.
        String htmlEncodedString = replaceMarkedSegments(componentProperty.getHtml());
        // Map the horizontal alignment values to relative start/end values
        htmlEncodedString = htmlEncodedString.replace("text-align:right", "text-align:end");
        htmlEncodedString = htmlEncodedString.replace("text-align:left", "text-align:start");

        // Below API 24, span tags with inline color styles become font tags: <span
        // style="color:#ff0000;">Hi</span> becomes <font color='#ff0000'>Hi</font>. The ;"
        // replacement runs over the whole string, not only inside color attributes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Replace incompatible tags before using Html.fromHtml below API 24
            htmlEncodedString = htmlEncodedString
                .replace("<span", "<font")
                .replace(" style=\"color:", " color='")
                .replace(";\"", "'")
                .replace("</span>", "</font>")
                .replace(" style=\"background-color:", " background-color=");
        }

        return Html.fromHtml(htmlEncodedString);
    }

    /**
     * Turns "[name]" into the app string resource called name. Text not wrapped in brackets comes
     * back unchanged; a bracketed name with no resource, or whose resource is empty, comes back
     * without brackets, so "[greeting]" gives "greeting". Null text throws inside the try and ""
     * is returned.
     */
    private static String resolveStringResource(Context context, String text) {

        try {

            if (!(text.startsWith("[") && text.endsWith("]"))) {
                return text;
            }

            // Every bracket is removed, not only the outer pair, so "[a[b]]" becomes "ab".
            text = text.replace("[", "").replace("]", "");

            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(text, "string", context.getPackageName());

            // Resolve String resource id "text" as a resource!
            if (resourceId > 0) {

                String resourceText = resources.getString(resourceId);

                if (!"".equals(resourceText)) {
                    return resourceText;
                }

            }

            return text;

        } catch (Exception e) {

            SdkLog.error("txt: %s. error: %s", text, e.getMessage());

            return "";

        }

    }

    /**
     * Finds the first START_MARKER and the first END_MARKER, decodes the text between them with
     * TextDecoder.decode, and replaces that whole marked segment with the result, repeating while
     * both markers remain. An empty result becomes a single space, and one wrapped in single
     * quotes loses them, so a decoded 'Hi' is inserted as Hi. Null input throws.
     */
    private static String replaceMarkedSegments(String string) {

        String str = string;

        while (str.contains(START_MARKER) && str.contains(END_MARKER)) {

            int start = str.indexOf(START_MARKER);
            // Both indexes are first occurrences; if the first END_MARKER comes before the first
            // START_MARKER, substring throws and createView's catch handles it.
            int end = str.indexOf(END_MARKER);

            String marker = str.substring(start + START_MARKER.length(), end);
            String text = TextDecoder.decode(marker);
            String pattern = str.substring(start, end + END_MARKER.length());

            if (TextUtils.isEmpty(text)) {
                text = " ";
            } else if (text.startsWith("'") && text.endsWith("'")) {
                text = text.substring(1, text.length() - 1);
            }

            // String.replace swaps every copy of the identical segment at once, not only the one
            // found.
            str = str.replace(pattern, text);
        }

        return str;

    }

    /**
     * Applies the style's typeface style to one of two fonts. With a file from getFontFamily(),
     * it uses the custom font loaded through FontCache. With no file, it uses the default family
     * (null typeface).
     */
    private static void applyFont(Context context, TextView text, ViewStyle viewStyle) {

        String fontFile = viewStyle.getFontFamily();

        try {

            Typeface typeface = null;
            int typefaceStyle = 0;

            // Set text custom font, if exists
            if (!TextUtils.isEmpty(fontFile)) {

                // FontCache loads the font by file name; if it throws, the catch logs it and
                // setTypeface below is skipped, leaving the view's current typeface.
                typeface = FontCache.getInstance().getTypeface(context, fontFile);
                typefaceStyle = resolveTypefaceStyle(viewStyle);

            } else {

                // Set default font to non custom text.
                typefaceStyle = resolveTypefaceStyle(viewStyle);

            }

            text.setTypeface(typeface, typefaceStyle);

            if ("underline".equals(viewStyle.getTextDecoration())) {
                // This sets the paint flags to underline alone; both callers then OR in the
                // subpixel and anti-alias flags, which keeps the underline.
                text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }

        } catch (Exception e) {

            // Bad Font file exception
            SdkLog.info("==ERR Failed to apply custom font [" + fontFile + "] ==> Default Font" + e.getLocalizedMessage());
        }

    }

    /**
     * Gives the view a rectangular background: corner radius getBorderRadius(), fill color
     * getBackgroundColor(), and a border of width getBorderWidth() in color getBorderColor(). The
     * border falls back to white if its color fails to parse. The view then gets fresh WRAP_CONTENT
     * layout params positioned in the holder. A malformed getBackgroundColor() color throws to the
     * caller.
     */
    public static void applyStyle(View view, RelativeLayout.LayoutParams holderLayoutParams, ViewStyle viewStyle) {

        // Round-Corners

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(viewStyle.getBorderRadius() != 0 ? viewStyle.getBorderRadius() : 0);

        // Border

        int borderWidth = viewStyle.getBorderWidth();

        if (borderWidth > 0 && !TextUtils.isEmpty(viewStyle.getBorderColor())) {

            try {
                gd.setStroke(borderWidth, Color.parseColor(viewStyle.getBorderColor()));
            } catch (Exception e) {
                gd.setStroke(borderWidth, Color.WHITE);
            }

        }

        // Apply Background-Color

        if (!TextUtils.isEmpty(viewStyle.getBackgroundColor())) {

            gd.setColor(Color.parseColor(viewStyle.getBackgroundColor()));
            view.setBackgroundColor(Color.parseColor(viewStyle.getBackgroundColor()));

        }

        // Apply view position

        RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        // applyPosition measures the view, so its content must already be set; it writes the size
        // and margins into the fresh params, which are attached next.
        applyPosition(view, viewLayoutParams, holderLayoutParams, viewStyle);

        view.setLayoutParams(viewLayoutParams);

        ViewUtils.setBackground(view, gd);

    }

    /**
     * Computes the view's size and its margins inside a holder of holderLayoutParams.width by
     * holderLayoutParams.height pixels and writes both into viewLayoutParams. Vertically, y is the
     * start, bottom then top override it, and vAlign overrides them when the view is shorter than
     * the holder; horizontally, x is overridden by left, then right, then hAlign when the view is
     * narrower than the holder.
     */
    private static void applyPosition(View view,
                                      RelativeLayout.LayoutParams viewLayoutParams,
                                      RelativeLayout.LayoutParams holderLayoutParams,
                                      ViewStyle viewStyle) {

        int viewWidth;
        int viewHeight;

        // Try to measure the view and then resolve it's dimensions
        try {

            // measure(0, 0) passes UNSPECIFIED specs in both directions, so the view reports its
            // natural content size.
            view.measure(0, 0);

            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();

        } catch (Exception e) {

            // Fall back to the view's current dimensions
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();

        }

        // Only a positive style size wins; otherwise the measured size is written as a fixed pixel
        // size, so WRAP_CONTENT or MATCH_PARENT in the params is replaced.
        if (viewStyle.getWidth() > 0) {

            viewLayoutParams.width = viewWidth = viewStyle.getWidth();

        } else {

            viewLayoutParams.width = viewWidth;

        }

        if (viewStyle.getHeight() > 0) {

            viewLayoutParams.height = viewHeight = viewStyle.getHeight();

        } else {

            viewLayoutParams.height = viewHeight;

        }

        int left = viewStyle.getXPosition();
        int top = viewStyle.getYPosition();

        // Only bottom values of 0 or more take part. With y 0, holder height 1000, view height 100
        // and bottom 20, top is 1000 - 100 + 20 = 920; with y 300 instead, top is 1000 - 300 + 20
        // = 720.
        if (viewStyle.getBottom() >= 0) {
            if (top > 0) {
                top = (holderLayoutParams.height - top) + viewStyle.getBottom();
            } else {
                // Relative bottom position
                top = (holderLayoutParams.height - viewHeight) + viewStyle.getBottom();
            }
        }

        // A top or left of 0 or more replaces whatever the x, y or bottom steps produced.
        if (viewStyle.getTop() >= 0) {
            top = viewStyle.getTop();
        }

        if (viewStyle.getLeft() >= 0) {
            left = viewStyle.getLeft();
        }

        // Left becomes holder width minus view width plus right: holder 1080, view 200 and right
        // 40 give left 920.
        if (viewStyle.getRight() >= 0) {
            left = holderLayoutParams.width - viewWidth + viewStyle.getRight();
        }

        // Vertical alignment, only when the view is shorter than the holder
        if (viewStyle.getVAlign() != null && viewHeight < holderLayoutParams.height) {

            switch (viewStyle.getVAlign()) {
                case "middle":

                    // Center to holder container
                    top = (holderLayoutParams.height / 2) - (viewHeight / 2);
                    // y is added after centering: holder 1000, view 100 and y 20 give top 470.
                    top += viewStyle.getYPosition();

                    break;

                case "top":

                    // Pin to top of container
                    top = 0;
                    top += viewStyle.getYPosition();

                    break;

                case "bottom":

                    // Pin to bottom of container
                    top = holderLayoutParams.height - viewHeight;
                    top += viewStyle.getYPosition();

                    break;
            }

        }

        // Horizontal alignment, only when the view is narrower than the holder
        if (viewStyle.getHAlign() != null && viewWidth < holderLayoutParams.width) {

            String hint = viewStyle.getHAlign();

            switch (hint) {
                case "center":

                    // Center horizontally
                    left = (holderLayoutParams.width / 2) - (viewWidth / 2);
                    // x is added after centering: holder 1080, view 200 and x 0 give left 440.
                    left += viewStyle.getXPosition();

                    break;

                case "left":

                    // Pin to left of container
                    left = 0;

                    left += viewStyle.getXPosition();

                    break;

                case "right":

                    // x is added here too: holder 1080, view 200 and x -40 give left 840.
                    left = holderLayoutParams.width - viewWidth;

                    left += viewStyle.getXPosition();

                    break;

            }

        }

        // The right margin is the holder width left over after the view width and any positive
        // left, or 0 when the view is at least as wide as the holder: holder 1080, width 200 and
        // left 440 give 440.
        int right = (holderLayoutParams.width > viewLayoutParams.width ? holderLayoutParams.width - viewLayoutParams.width - (left > 0 ? left : 0) : 0);
        int bottom = holderLayoutParams.height - viewLayoutParams.height - top;

        // Left and top are clamped to 0 here, while right and bottom are used as computed.
        viewLayoutParams.setMargins(left > 0 ? left : 0, top > 0 ? top : 0, right, bottom);

    }

}
