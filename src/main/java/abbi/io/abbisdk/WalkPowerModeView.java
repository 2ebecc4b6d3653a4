/*
 * Shows details of one captured step in a card that slides down over a dimmed overlay: the
 * campaign name, screen filter, step number, tooltip text and an edit-state badge. The constructor
 * builds the whole view tree once through setMainLayout, with the card starting 300 dp above its
 * rest position. bindStep fills the text views from a CaptureRequest. openEditor and closeEditor
 * slide this view vertically while fading the overlay in or out over 300 ms. The overlay is not a
 * child of this view; openEditor attaches it to the configured root view, and a tap on the overlay
 * or on the close button both end in closeEditor.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WalkPowerModeView extends RelativeLayout {

    private Context context;
    /**
     * A single drawable shared by every bind; bindStep recolors it per edit state and sets it on
     * the badge again.
     */
    private GradientDrawable badgeBackground;

    private LinearLayout mainLayout;
    private RelativeLayout backgroundLayout;
    private ImageButton closeButton;
    /**
     * May be null; both editor methods check it before calling.
     */
    private VisibilityListener listener = null;
    private TextView stepLabel;
    private TextView badgeView;
    private TextView walkThruView;
    private TextView screenView;
    private TextView stepTextView;

    /**
     * The listener is stored after the view tree is built, which is harmless because nothing
     * during construction calls it.
     */
    public WalkPowerModeView(Context context, VisibilityListener listener) {
        super(context);
        this.context = context;
        setMainLayout(context);
        this.listener = listener;
    }

    /**
     * Scans the step's components in order and, for each tooltip or promotion component, looks up
     * its widget group by canvas id. It returns the first non-empty value of a widget keyed
     * "text", so a tooltip without text falls through to later components. When nothing matches,
     * the result is "". It is also "" when any exception occurs, such as a null step, a null group
     * or a null widget key; the exception is logged first.
     */
    private String findTooltipText(CaptureRequest request){

        String tooltipText = "";

        try {
            for (OverlayComponent component: request.getStep().getComponents()){
                if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_TOOLTIP || component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_PROMOTION){
                    int canvasId = component.getCanvasId();
                    WidgetGroup group = request.getStep().getCanvas().get(canvasId);
                    for (Widget widget: group.getWidgets()){
                        if (widget.getKey().equals("text")){
                            String text =  widget.getValue();
                            if (!TextUtils.isEmpty(text)){
                                return text;
                            }

                        }
                    }

                }

            }
        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }

        return tooltipText;
    }

    private void onCloseClicked(){
        closeEditor();
    }

    /**
     * Also stores stepLabel, badgeView and badgeBackground in fields for bindStep. The badge
     * starts with no text, and bindStep decides whether it is shown.
     */
    private LinearLayout createHeaderLayout(){
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setBackgroundColor(Color.parseColor(Defaults.CARD_BACKGROUND));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(headerLayout, ViewUtils.dpToPx(20), ViewUtils.dpToPx(25), ViewUtils.dpToPx(20), ViewUtils.dpToPx(10));
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout stepLabelLayout = new LinearLayout(context);
        stepLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
        stepLabelLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        stepLabel =  new TextView(context);
        stepLabel.setTextColor(Color.BLACK);
        stepLabel.setTextSize(24);

        LinearLayout.LayoutParams stepLabelLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With weight 1 the label takes all leftover width in the horizontal row, pushing the
        // badge to the far end.
        stepLabelLayoutParams.weight = 1;
        stepLabel.setLayoutParams(stepLabelLayoutParams);
        stepLabelLayout.addView(stepLabel);

        badgeBackground = new GradientDrawable();
        // GradientDrawable takes the radius in raw pixels, so unlike the paddings this is not
        // scaled by density.
        badgeBackground.setCornerRadius(10);
        badgeBackground.setColor(Color.parseColor(Defaults.accentColor));

        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        badgeParams.gravity = Gravity.CENTER;
        badgeView= new TextView(context);

        ViewUtils.setBackground(badgeView,badgeBackground);
        badgeView.setLayoutParams(badgeParams);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextSize(15);
        badgeView.setPadding(ViewUtils.dpToPx(10), ViewUtils.dpToPx(5), ViewUtils.dpToPx(10), ViewUtils.dpToPx(5));
        badgeView.setClickable(false);
        badgeView.setFocusableInTouchMode(false);
        badgeView.setFocusable(false);
        badgeView.setTypeface(null, Typeface.BOLD);

        stepLabelLayout.addView(badgeView);

        headerLayout.addView(stepLabelLayout);
        return headerLayout;
    }

    /**
     * Returns a vertical container whose first line pairs the label with walkThruView.
     * setMainLayout later appends the divider and the screen row to this same container, so it
     * ends up holding all three.
     */
    private LinearLayout createWalkThruRow(){

        LinearLayout walkThruRow = new LinearLayout(context);
        walkThruRow.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams walkThruRowParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        walkThruRowParams.topMargin = ViewUtils.dpToPx(23);

        walkThruRow.setLayoutParams(walkThruRowParams);

        LinearLayout walkThruRowRightLayout = new  LinearLayout(context);
        walkThruRowRightLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams walkthrowRowRightParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        walkThruRowRightLayout.setLayoutParams(walkthrowRowRightParams);

        TextView walkThruLabel =  new TextView(context);
        walkThruLabel.setText("Walk-Thru:");
        walkThruLabel.setTextColor(Color.parseColor(Defaults.LABEL_TEXT));
        walkThruLabel.setTextSize(15);

        LinearLayout.LayoutParams walkThruLabelRowRightParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        walkThruLabelRowRightParams.weight = 1;
        walkThruLabel.setLayoutParams(walkThruLabelRowRightParams);

        walkThruRowRightLayout.addView(walkThruLabel);

        walkThruView = new TextView(context);
        walkThruView.setTextColor(Color.BLACK);
        walkThruView.setTextSize(15);

        LinearLayout.LayoutParams walkThruRowRightLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        walkThruView.setLayoutParams(walkThruRowRightLayoutParams);

        walkThruRowRightLayout.addView(walkThruView);

        walkThruRow.addView(walkThruRowRightLayout);

        return walkThruRow;
    }


    /**
     * A 3 dp strip with a 10 dp top margin, used between the walk-thru line and the screen row.
     */
    private RelativeLayout createDividerLayout(){

        RelativeLayout dividerLayout = new RelativeLayout(context);
        dividerLayout.setBackgroundColor(Color.parseColor(Defaults.DIVIDER));
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(3));
        dividerParams.topMargin = ViewUtils.dpToPx(10);
        dividerLayout.setLayoutParams(dividerParams);

        return  dividerLayout;
    }


    /**
     * The label's weight pushes screenView to the right end; the 18 dp bottom margin separates the
     * header block from the step text card below it.
     */
    private LinearLayout createScreenRow(){
        LinearLayout screenRow = new LinearLayout(context);
        screenRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams screenRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenRowParams.bottomMargin = ViewUtils.dpToPx(18);
        screenRowParams.topMargin = ViewUtils.dpToPx(7);
        screenRow.setLayoutParams(screenRowParams);

        TextView screenLabel =  new TextView(context);
        screenLabel.setText("Screen:");
        screenLabel.setTextColor(Color.parseColor(Defaults.LABEL_TEXT));
        screenLabel.setTextSize(15);

        LinearLayout.LayoutParams screenLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenLabelParams.weight = 1;
        screenLabel.setLayoutParams(screenLabelParams);

        screenRow.addView(screenLabel);

        screenView = new TextView(context);
        screenView.setTextColor(Color.BLACK);
        screenView.setTextSize(15);

        LinearLayout.LayoutParams screenViewParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        screenView.setLayoutParams(screenViewParams);

        screenRow.addView(screenView);

        return screenRow;
    }



    /**
     * White card raised 7 dp that holds the fixed heading and stepTextView, which bindStep fills
     * with the tooltip text.
     */
    private LinearLayout createStepTextLayout(){
        LinearLayout stepTextLayout = new LinearLayout(context);
        stepTextLayout.setBackgroundColor(Color.WHITE);
        stepTextLayout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setPaddingRelative(stepTextLayout, ViewUtils.dpToPx(20), ViewUtils.dpToPx(10), ViewUtils.dpToPx(20), ViewUtils.dpToPx(10));
        ViewCompat.setElevation(stepTextLayout, ViewUtils.dpToPx(7));
        LinearLayout.LayoutParams stepTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        stepTextLayout.setLayoutParams(stepTextLayoutParams);

        TextView stepTextLabel =  new TextView(context);
        stepTextLabel.setText("Step text:");
        stepTextLabel.setTextColor(Color.BLACK);
        stepTextLabel.setTextSize(15);

        LinearLayout.LayoutParams stepTextLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        stepTextLabelParams.bottomMargin = ViewUtils.dpToPx(10);

        stepTextLabel.setLayoutParams(stepTextLabelParams);

        stepTextLayout.addView(stepTextLabel);

        stepTextView = new TextView(context);
        stepTextView.setTextColor(Color.BLACK);
        stepTextView.setTextSize(18);

        LinearLayout.LayoutParams stepTextViewParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        stepTextView.setLayoutParams(stepTextViewParams);

        stepTextLayout.addView(stepTextView);

        return stepTextLayout;
    }


    /**
     * Places a 47 dp button at the right, below the view that has the square-layout id
     * (mainLayout). The negative 22 dp top margin pulls it up so it straddles the card's bottom
     * edge.
     */
    private void createCloseButton(){

        closeButton = new ImageButton(context);

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(47),ViewUtils.dpToPx(47));
        closeParams.setMargins(0, -ViewUtils.dpToPx(22), ViewUtils.dpToPx(22), 0);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.BELOW, R.id.abbi_walk_power_mode_square_layout);
        closeButton.setLayoutParams(closeParams);
        closeButton.setBackground(null);
        // setElevation exists only from API 21, so older devices get the button without elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            closeButton.setElevation(ViewUtils.dpToPx(10));
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        int size = ViewUtils.dpToPx(40);
        gradientDrawable.setSize(size, size);
        gradientDrawable.setColor(Color.parseColor(Defaults.BUTTON_BACKGROUND));
        ViewUtils.setBackground(closeButton,gradientDrawable);

        // A cached close icon is preferred; without one, the bundled drawable is used.
        Bitmap  closeImage = AssetCache.getInstance().getAsset(ImageKeys.CLOSE_ICON);

        if (closeImage != null) {
            closeButton.setImageBitmap(closeImage);
        } else {
            closeButton.setImageResource(R.drawable.abbi_close);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

    }

    /**
     * Builds a full-size dimming layer that starts invisible and is only attached to the root view
     * by openEditor.
     */
    private void createBackgroundLayout(){
        //create background

        backgroundLayout =  new RelativeLayout(context);
        backgroundLayout.setBackgroundColor(Color.parseColor(Defaults.OVERLAY_BACKGROUND));
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(backgroundParams);
        backgroundLayout.setVisibility(INVISIBLE);
        // Being clickable makes the layer consume taps, so views beneath it do not receive them
        // while it is shown; a tap closes the editor instead.
        backgroundLayout.setClickable(true);
        backgroundLayout.setFocusable(true);
        backgroundLayout.setId(R.id.abbi_walk_power_mode_edit_background_layout);
        ViewCompat.setTranslationZ(backgroundLayout, 4);

        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkLog.debug("click on background in edit");
                onCloseClicked();
            }
        });
    }

    /**
     * Order of assembly: the walk-thru container receives the divider before the screen row, so
     * the divider sits between the two lines, and then goes into the header. The card is the
     * header followed by the step text card. The close button is created before it is added next
     * to the card, and the overlay is created here but left unattached.
     */
    private void setMainLayout(Context context){

        mainLayout = new LinearLayout(context);
        mainLayout.setId(R.id.abbi_walk_power_mode_square_layout);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        ViewCompat.setElevation(mainLayout, ViewUtils.dpToPx(10));

        // header
        LinearLayout header = createHeaderLayout();
        // add all settings
        LinearLayout walkThruBlock =  createWalkThruRow();
        walkThruBlock.addView(createDividerLayout());

        header.addView(walkThruBlock);
        walkThruBlock.addView(createScreenRow());

        mainLayout.addView(header);

        LinearLayout stepTextLayout = createStepTextLayout();
        mainLayout.addView(stepTextLayout);

        createCloseButton();

        createBackgroundLayout();

        this.addView(mainLayout);
        this.addView(closeButton);
        // Starting 300 dp above its rest position, so the first openEditor slides the view down
        // into place.
        this.setTranslationY(-ViewUtils.dpToPx(300));

    }

    /**
     * Notifies the listener with false before animating, so the callback reports the request, not
     * the finished close. This view then slides to minus the card's measured height while the
     * overlay fades from 1 to 0. For a 600 px card the target translationY is -600; before layout
     * the height is 0, so the target is 0. If setting up the animation throws, only the overlay is
     * hidden and this view keeps its state.
     */
    public void closeEditor(){

        if (this.listener != null){
            listener.onVisibilityChanged(false);
        }

        try {

            // alpha animation
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 1.0f, 0.0f);
            alphaAnimation.setDuration(300);

            // translate animation
            ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(this, "translationY", -mainLayout.getHeight());
            translationAnimation.setDuration(300);

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.play(translationAnimation).with(alphaAnimation);

            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    SdkLog.debug("onAnimationEnd close edit");
                    // Runs only when the animation ends, not on cancel. GONE also takes the view
                    // out of layout until openEditor sets it VISIBLE again.
                    ViewUtils.hide(backgroundLayout);
                    WalkPowerModeView.this.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });

            animationSet.start();

        }catch (Exception e){
            SdkLog.error(e.getMessage());
            //edit dialog is still open so we have hide layout view

            ViewUtils.hide(backgroundLayout);
        }
    }



    /**
     * Fills the text fields from the request, in order. All steps share one try block, so an
     * exception part way leaves the earlier fields updated and the later ones showing the previous
     * step.
     */
    public void bindStep(CaptureRequest request){

        try {

            // set walk thru
            walkThruView.setText(request.getCampaignName());

            // check source

            PromotionEnums.PromotionSource source = request.getSource();
            // Linked sources get the parent promotion's name appended; if that lookup fails, the
            // plain campaign name set above remains.
            if (source ==  PromotionEnums.PromotionSource.LINKED_PROMOTION || source ==  PromotionEnums.PromotionSource.CONNECT_TO_CAMPAIGN){

                try {
                    String parent = ElementStore.getInstance().getPromotionById(request.getSourceId()).getName();
                    String name = request.getCampaignName() + " (linked from "+parent+")";
                    walkThruView.setText(name);

                } catch (Exception e){
                    SdkLog.error(e.getMessage());
                }

            }

            screenView.setText(request.getStep().getFilterView());
            // The index is zero-based, so index 0 is shown as "Step 1".
            stepLabel.setText("Step " +(request.getStepIndex() +1));

            // Edit state 0 hides the badge, 1 shows "Modified Step" in the accent color, and 2 or
            // 3 show "New Step" in the new-step color. The drawable is set again after each
            // recolor.
            String badgeText = null;

            // find the tooltip string

            String label = findTooltipText(request);
            stepTextView.setText(label);

            // find the badge
            switch (request.getStep().getEditState()){
                case 0:
                    badgeView.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    badgeText = " Modified Step ";
                    badgeBackground.setColor(Color.parseColor(Defaults.accentColor));
                    ViewUtils.setBackground(badgeView, badgeBackground);
                    break;
                case 2:
                case 3:
                    badgeText = " New Step ";
                    badgeBackground.setColor(Color.parseColor(Defaults.NEW_STEP));
                    ViewUtils.setBackground(badgeView, badgeBackground);
                    break;
            }

            // Only states 1 to 3 set text. State 0 leaves the badge invisible, and any other value
            // leaves the badge's text, color and visibility as the previous bind left them.
            if (badgeText != null){
                badgeView.setText(badgeText);
                badgeView.setVisibility(VISIBLE);
            }

        }catch (Exception e){
            SdkLog.error(e.getMessage());
        }

    }

    /**
     * Tells the listener first, attaches the overlay to the root view and fades it in. It also
     * slides this view to the offset ViewUtils.getScreenTop derives from the root view. On failure the
     * overlay is hidden again.
     */
    public void openEditor(){

        // The listener hears true even if the animation setup below then throws.
        if (this.listener != null){
            listener.onVisibilityChanged(true);
        }
        try {


            // alpha animation
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundLayout, "alpha", 0.0f, 1.0f);
            alphaAnimation.setDuration(300);

            // translate animation
            ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(this, "translationY", ViewUtils.getScreenTop(ConfigManager.getInstance().getRootView()));
            translationAnimation.setDuration(300);

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.play(translationAnimation).with(alphaAnimation);

            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    SdkLog.debug("onAnimationStart open edit");
                    // Visibility is restored at animation start because closeEditor leaves this
                    // view GONE.
                    WalkPowerModeView.this.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });


            // The overlay is attached and set to alpha 0 before it becomes visible, so it does not
            // show at full opacity before the fade's first frame.
            ViewUtils.applyOverlay(ConfigManager.getInstance().getRootView(), backgroundLayout, true);

            backgroundLayout.setAlpha(0);

            backgroundLayout.setVisibility(View.VISIBLE);

            // start animations
            animationSet.start();

        }catch (Exception e){
            SdkLog.error(e.getMessage());
            ViewUtils.hide(backgroundLayout);
        }


    }

    /**
     * Called with true from openEditor and false from closeEditor, each time before the animation
     * runs.
     */
    public interface VisibilityListener {

            void onVisibilityChanged(boolean visible);

    }

}
