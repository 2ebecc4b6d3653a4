/*
 * Shows a spotlight over one captured element on the current screen and reports through the event
 * bus whether it was found. Both constructors settle on an ActionPayload and start polling on the
 * main looper. Each poll asks the JS bridge to locate the element when the payload's target
 * carries ElementInfo, and otherwise checks native views through ElementCheck. A hit draws the
 * overlay and stops polling, while each miss goes through retryOrGiveUp, which shares retriesLeft,
 * handler and retryTask with startPolling and stopPolling. When the screen is shown, an action
 * menu offers re-capture, a server refresh of the element list, or a return to the power mode
 * menu.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class ElementPreview extends BasePresenter implements ScreenListener {

  private ViewGroup rootView;
  private RelativeLayout overlayLayout;
  /**
   * True from posting the overlay's add until that posted task has run, so another showOverlay
   * call in between does not queue a second add.
   */
  private boolean overlayPending = false;
  /**
   * Attempts left before the failure event; startPolling sets it to 6 and retryOrGiveUp counts it
   * down.
   */
  private int retriesLeft;
  private Handler handler;
  /**
   * The scheduled poll; stopPolling sets it to null, and stopPolling returns early when it is
   * already null.
   */
  private Runnable retryTask;
  private ActionPayload payload;
  private ElementItem element;

  /**
   * Looks the element up by key in the shared ElementStore; if nothing is stored under the key,
   * payload stays null and no polling starts.
   */
  public ElementPreview(PresenterContext context, String elementKey) {
    super(context);
    element = ElementStore.getInstance().getElement(elementKey);
    if (element != null) {
      payload = element.getPayload();
      if ((overlayLayout != null && overlayLayout.getParent() == null) || overlayLayout == null) {
        startPolling();
      }
    }
  }

  /**
   * Takes the given payload as is, with no store lookup, and starts polling.
   */
  public ElementPreview(PresenterContext context, ActionPayload payload) {
    super(context);
    this.payload = payload;
    if ((overlayLayout == null || overlayLayout.getParent() == null) || overlayLayout == null) {
      startPolling();
    }
  }

  /**
   * Bridge path: the callback either draws the overlay at the frame the bridge reports or counts a
   * failed attempt, both on a miss and on any exception while setting up the overlay.
   */
  private void loadElement(ElementInfo elementInfo) {
    // payload.getId() must be a decimal long, or parseLong throws before the lookup starts.
    JsBridgeManager.getInstance().findElement(Long.parseLong(payload.getId()), elementInfo, false, new JsBridgeManager.ElementCallback() {
      @Override
      public void onFound(ElementInfo elementInfo) {
        // state 0 means the element is visible on screen
        if (elementInfo != null && elementInfo.getVisibleState() == View.VISIBLE) {
          try {
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            CaptureTarget target = payload.getTarget();
            // The target gets the fresh ElementInfo and an ElementCheck for the current activity
            // before the overlay is drawn.
            target.setElementInfo(elementInfo);
            target.setElementCheck(new ElementCheck(activity, payload, false, true));
            showOverlay(elementInfo.getFrame());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                sendEvent(BusEvent.element(false, false));
              }
            });
            // Polling ends once the element is shown, so a later attempt cannot run after it; a
            // failure before keeps the task for the retry.
            stopPolling();
          } catch (Exception e) {
            SdkLog.error(e.toString());
            retryOrGiveUp();
          }
          return;
        }
        retryOrGiveUp();
      }

      @Override
      public void onNotFound() {
        retryOrGiveUp();
      }
    });
  }

  /**
   * Turns the view's window position and size into a frame; e.g. a view at (40, 100) measuring 200
   * by 50 gives the frame (40, 100, 240, 150). Any exception leaves nothing drawn.
   */
  private void highlightView(View view) {
    try {
      RectF frame = new RectF();
      int[] location = new int[2];
      view.getLocationInWindow(location);
      frame.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
      showOverlay(frame);
    } catch (Exception ignored) {
    }
  }

  /**
   * Builds a full-screen, clickable RelativeLayout holding a SpotlightView sized to the content
   * view, with its hole at frame. Because the layout is clickable, it takes touches meant for the
   * views under it. Exceptions are swallowed without logging, so a failure shows nothing.
   */
  private void showOverlay(RectF frame) {
    try {
      Activity activity = ConfigManager.getInstance().getCurrentActivity();
      rootView = ViewUtils.getContentView(activity);
      overlayLayout = new RelativeLayout(activity);
      overlayLayout.setTag("WALKME_VIEW");
      overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      Rect rect = new Rect();
      // RectF.round rounds each edge to the nearest int, so 10.4 becomes 10 and 10.6 becomes 11.
      frame.round(rect);
      // overlay
      final SpotlightView spotlight = new SpotlightView(activity, rect, rootView.getWidth(), rootView.getHeight(), null, true);
      overlayLayout.addView(spotlight);
      overlayLayout.setClickable(true);
      if (overlayLayout.getParent() == null && !overlayPending) {
        overlayPending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The view is added on the main looper, and the spotlight fades in only once it is
            // attached.
            rootView.addView(overlayLayout);
            spotlight.fadeIn();
            overlayPending = false;
          }
        });
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Native-view path: ElementCheck looks the payload up in the current activity. FOUND highlights
   * the matched view and stops polling, and any other status counts a failed attempt. An exception
   * stops polling without the failure event that retryOrGiveUp would send.
   */
  private void checkElement() {
    try {
      Activity activity = ConfigManager.getInstance().getCurrentActivity();
      ElementCheck elementCheck = new ElementCheck(activity, payload, false, true);
      int status = elementCheck.getStatus();
      if (status == ElementCheck.FOUND) {
        highlightView(elementCheck.getView());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            sendEvent(BusEvent.element(false, false));
          }
        });
        stopPolling();
      } else {
        retryOrGiveUp();
      }
    } catch (Exception e) {
      SdkLog.error(e.toString());
      stopPolling();
    }
  }

  /**
   * Options 0 to 2 follow the item array: re-capture this payload's id, refresh the element list,
   * or reset the screen and go to PowerModeMenu.
   */
  private void showActionMenu() {
    try {
      Activity activity = ConfigManager.getInstance().getCurrentActivity();
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
      builder.setItems(new String[]{"Re-Capture", "Refresh Element", "Stop Element View"}, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichOne) {
          try {
            // The overlay comes off first so it does not cover the next presenter or a new poll.
            removeOverlay();
            switch (whichOne) {
              case 0:
                switchTo(new ElementCapturePresenter(presenterContext, payload.getId(), true));
                break;
              case 1:
                sendEvent(BusEvent.element(false, true));
                refreshElement();
                break;
              case 2:
                resetScreen();
                switchTo(new PowerModeMenu(presenterContext));
                break;
            }
            // Runs after every choice. For a refresh, polling starts again only from the
            // segmentation callback in refreshElement.
            stopPolling();
            dialogInterface.dismiss();
          } catch (Exception e) {
            SdkLog.error(e.getMessage());
          }
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      showDialog(builder, "Element", payload.getName());
    } catch (Exception e) {
      SdkLog.error(e.getMessage());
    }
  }

  /**
   * Starts a new round: a main-looper handler, the count reset to 6, and a task posted 500 ms
   * ahead. The task reads the target's ElementInfo on each run, so ElementInfo set later moves the
   * next attempt onto the bridge path.
   */
  private synchronized void startPolling() {
    handler = new Handler(Looper.getMainLooper());
    retriesLeft = 6;
    retryTask = new Runnable() {
      @Override
      public void run() {
        try {
          final CaptureTarget target = payload.getTarget();
          ElementInfo elementInfo = target.getElementInfo();
          if (elementInfo != null) {
            loadElement(elementInfo);
          } else {
            checkElement();
          }
        } catch (Exception e) {
          SdkLog.error(e.toString());
        }
      }
    };
    handler.postDelayed(retryTask, 500);
  }

  private void stopPolling() {
    if (retryTask == null) {
      return;
    }
    handler.removeCallbacks(retryTask);
    retryTask = null;
  }

  /**
   * Six attempts in all: the first runs at 500 ms, and each of the first five failures reposts the
   * task 500 ms later. The sixth failure brings the count from 1 to 0, posts the failure event and
   * stops polling, roughly three seconds after start.
   */
  private void retryOrGiveUp() {
    retriesLeft--;
    if (retriesLeft == 0) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          sendEvent(BusEvent.element(true, false));
        }
      });
      stopPolling();
    } else {
      handler.postDelayed(retryTask, 500);
    }
  }

  /**
   * Reloads segmentations from the server, converts the payloads to ElementItems and replaces the
   * store's contents. Polling restarts only if this payload's id is still present, and a failed
   * request shows the unavailable dialog. With no presenterContext, nothing is requested.
   */
  private void refreshElement() {
    if (presenterContext == null) {
      return;
    }
    PromotionService service = new PromotionService();
    service.getSegmentations(presenterContext.getSession().getAppId(), presenterContext.getSession().getAuthToken(), new PromotionService.SegmentationCallback() {

      @Override
      public void onSegmentationsLoaded(List<ActionPayload> payloadList, List<ScreenObject> screenObjectList) {
        List<ElementItem> elementItems = ScreenItem.toElementItems(payloadList);
        ElementStore.getInstance().setElements(elementItems);
        // Look the element up again by payload id in the refreshed store. If it is gone, the
        // unavailable dialog replaces the preview.
        element = ElementStore.getInstance().getElement(payload.getId());
        if (element != null) {
          payload = element.getPayload();
          startPolling();
        } else {
          showElementUnavailable();
        }
      }

      @Override
      public void onSegmentationsFailed() {
        showElementUnavailable();
      }
    });
  }

  /**
   * Removes the overlay only while it is attached, so calling this with no overlay, or with one
   * already detached, does nothing.
   */
  private void removeOverlay() {
    if (overlayLayout != null && overlayLayout.getParent() != null) {
      rootView.removeView(overlayLayout);
    }
  }

  /**
   * The dialog is built here but shown on the main looper, since this runs from the segmentation
   * callback.
   */
  private void showElementUnavailable() {
    Activity activity = ConfigManager.getInstance().getCurrentActivity();
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
    builder.setTitle("Element no longer available");
    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        showDialog(builder);
      }
    });
  }

  /**
   * Returns early if the base class reports the presenter inactive; otherwise registers for bus
   * events and sends the same event that the menu's refresh option sends.
   */
  @Override
  public void start() {
    super.start();
    if (!isActive()) {
      return;
    }
    presenterContext.getEvents().register(this);
    sendEvent(BusEvent.element(false, true));
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void onScreenHidden() {
  }

  /**
   * Each time the screen appears, the action menu opens, even while polling or the overlay is
   * still active.
   */
  @Override
  public void onScreenShown() {
    showActionMenu();
  }

}
