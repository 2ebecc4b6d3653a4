/*
 * Shows a promotion step as a full-size WebView inside a SpotlightOverlayView. The constructor
 * styles the overlay, builds the WebView, loads the step's URL and registers on the EventBus for
 * PROMOTION_DESTROYED. When a finished page matches the URL widget's dismiss pattern, it reports a
 * CTA click to the listener and posts a dismiss event, at most once per view. A
 * PROMOTION_DESTROYED event for this promotion's id tears down the WebView and unregisters from
 * the bus.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class PromotionWebView extends SpotlightOverlayView implements EventBus.BusListener {
    private WebView webView;
    private Widget urlWidget;
    /**
     * Held weakly so this view does not keep the listener alive; destroyWebView clears it.
     */
    private WeakReference<CtaEvent.CtaListener> listener;
    /**
     * Latch set after the first dismiss match, so later finished pages do not fire the CTA again.
     */
    private boolean promotionShown;
    private PromotionStep step;

    public PromotionWebView(Context context, PromotionStep promotion, ViewStyle viewStyle,
                            Widget promotionWidget, CtaEvent.CtaListener listener) {
        super(context, promotion, false);

        try {
            step = promotion;
            promotionShown = false;
            urlWidget = promotionWidget;
            this.listener = new WeakReference<>(listener);

            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            ComponentViewFactory.applyStyle(this, lp, viewStyle);
            setClickable(true);
            setupWebView(context);
            loadPromotionUrl();
            EventBus.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            this.setWasCreatedSuccessfully(false);
            SdkLog.error("Failed to create promotion");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Context context) {
        if (webView == null) {
            webView = new WebView(context);
            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (promotionShown) return;
                    SdkLog.debug("did finish loading url " + url);
                    if (urlWidget != null) {
                        String dismissUrlRegex = urlWidget.getDismissUrlRegex();
                        // String.matches needs the pattern to match the whole URL, not only part
                        // of it.
                        if (dismissUrlRegex != null && url.matches(dismissUrlRegex)) {
                            long promoId = step.getPromotionId();
                            if(listener != null && listener.get() != null){
                                listener.get().onCtaClicked(new CtaEvent(urlWidget.getAction(), "abbi://ok", promoId));
                            }
                            EventBus.getInstance().post("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                            promotionShown = true;
                        }
                    }
                }
            };
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(client);
            webView.setWebChromeClient(new WebChromeClient());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);
            // Built only once; calling this again while webView exists adds nothing.
            addView(webView);
        }
    }

    private void loadPromotionUrl() {
        String url = getUrl();
        if (url != null) {
            if (!url.contains("http")) {
                url = "http://" + url;
            }

            webView.loadUrl(url);
        }
    }

    /**
     * Loads a blank page and pauses before removing and destroying the view. The finally block
     * nulls the fields and unregisters even when a step throws, so a repeated call finds webView
     * null and returns.
     */
    private void destroyWebView() {
        if (webView != null) {
            try {
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();
                removeView(webView);
                webView.destroy();
            } catch (Exception ex) {
                SdkLog.error(ex.getMessage());
            } finally {
                webView = null;
                listener = null;
                EventBus.getInstance().unregister(this);
            }
        }
    }

    /**
     * The widget's value wins. Otherwise the first "url" widget found across canvas groups is
     * used, in the map's iteration order, and its dismiss expression is watched.
     */
    private String getUrl() {
        String url = null;
        if (urlWidget != null) {
            url = urlWidget.getValue();
        } else {
            Collection<WidgetGroup> canvas = step.getCanvas().values();
            for (WidgetGroup group : canvas) {
                // a back-cover group has no widgets
                if (group.getWidgets() == null) {
                    continue;
                }
                for (Widget widget : group.getWidgets()) {
                    if (widget.getType().equals("url")) {
                        url = widget.getValue();
                        urlWidget = widget;
                        // This break leaves only the widget loop; the check below stops the group
                        // loop once a value is found. If a url widget's value is null, the search
                        // goes on into later groups, and urlWidget points to the last url widget
                        // seen.
                        break;
                    }
                }

                if (url != null) {
                    break;
                }
            }
        }

        return url;
    }

    @Override
    public void onBusEvent(final String event, Bundle extras) {
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(event) && extras != null) {
            // A missing "promotion_id" reads as 0.
            long promotionId = extras.getLong("promotion_id");
            // Destroy events for other promotions are ignored.
            if (promotionId == step.getPromotionId()) {
                destroyWebView();
            }

        }
    }
}
