package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress tracker view class.
 */
public class ProgressTrackerView extends View {
    /**
     * Minimal tracker cell width in pixels.
     */
    private static final int STEP_SPACING = ViewUtils.dpToPx(12);
    /**
     * Selected cell width in pixels.
     */
    private static final int STEP_WIDTH = ViewUtils.dpToPx(34);
    /**
     * Progress bar height in pixels.
     */
    private static final int BAR_HEIGHT = ViewUtils.dpToPx(20);
    /**
     * Color separator height in pixels.
     */
    private static final int SEPARATOR_HEIGHT = ViewUtils.dpToPx(10);
    /**
     * Selected cell arrow height in pixels.
     */
    private static final int ARROW_HEIGHT = ViewUtils.dpToPx(7);
    /**
     * Progress bar text size in pixels.
     */
    private static final int TEXT_SIZE = ViewUtils.dpToPx(15);

    /**
     * Y offset for progress bar.
     */
    private int barTop;
    /**
     * Y coordinate for cell separators.
     */
    private float separatorY;
    /**
     * Current X coordinate for selected step.
     */
    private float currentStepX;
    /**
     * Current X coordinate for cell layout.
     */
    private float cellStartX;
    /**
     * Label hidden flag.
     */
    private boolean hideLabels;
    /**
     * Last step number.
     */
    private int lastStep;
    /**
     * Total count of progress bar cells.
     */
    private int stepCount;
    /**
     * Current selected progress bar cell index.
     */
    private int currentStep;
    /**
     * Cell width.
     */
    private float cellWidth;
    /**
     * Leftover view width at the end of the progress bar.
     */
    private float overflow;
    /**
     * Flag to notify if view cannot fit whole screen width.
     */
    private boolean compact;
    /**
     * Flow color scheme setting.
     */
    private int colorScheme;
    /**
     * Cell Paint object.
     */
    private Paint cellPaint;
    /**
     * Progress bar text Paint object.
     */
    private Paint textPaint;
    /**
     * Current cell Paint object.
     */
    private Paint currentStepPaint;
    /**
     * Selected cell Paint object.
     */
    private Paint selectedPaint;
    /**
     * Tracker cell separator Paint object.
     */
    private Paint separatorPaint;
    /**
     * Tracker cell bounding boxes in the view.
     */
    private ArrayList<RectF> cellRects;
    /**
     * Tracker cell colors list.
     */
    private ArrayList<Integer> cellColors;
    /**
     * Raw steps data from last provided request.
     */
    private List<PromotionStep> steps;

    /**
     * Initialize view and its Paint objects.
     * @param context App context.
     */
    public ProgressTrackerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Get vertical position for text along a base line.
     * @param bounds Bounding box for text.
     * @return Text baseline Y offset.
     */
    private int textBaseline(RectF bounds) {
        return (int) (bounds.centerY()
                - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
    }

    /**
     * Initialize progress bar view.
     * @param context App context.
     */
    private void init(Context context) {
        initPaints();
        // The bar is drawn below the status bar, so every vertical coordinate is offset by its
        // height.
        barTop = ViewUtils.getStatusBarHeight(context);
        // Separators span 5 dp to 15 dp inside the 20 dp bar.
        separatorY = barTop + ViewUtils.dpToPx(5);
        reset();
    }

    /**
     * Draw background for filling progress.
     * @param canvas Canvas to draw in.
     */
    private void drawBackground(Canvas canvas) {
        cellPaint.setColor(Color.parseColor(colorScheme > 0
                ? Defaults.schemeBarColor
                : Defaults.barColor));
        // Besides the shadow, setShadow switches the whole view to a software layer on every call.
        setShadow(cellPaint, 1.0f, 0.0f, 0.0f);
        canvas.drawRect(
                new RectF(0, barTop, getScreenWidth(), barTop + BAR_HEIGHT),
                cellPaint);
    }

    /**
     * Draw arrow on current progress bar cell.
     * @param canvas Drawing canvas.
     * @param startX X offset for arrow.
     * @param endX End of arrow X offset.
     */
    private void drawArrow(Canvas canvas, float startX, float endX) {
        Path arrowPath = new Path();
        arrowPath.setFillType(Path.FillType.EVEN_ODD);
        float baseY = barTop + BAR_HEIGHT;
        float tipY = baseY + ARROW_HEIGHT;
        // The tip is placed from STEP_WIDTH rather than endX. It is centered only because callers
        // pass endX = startX + STEP_WIDTH.
        float center = startX + STEP_WIDTH / 2;
        arrowPath.moveTo(startX, baseY);
        arrowPath.lineTo(center, tipY);
        arrowPath.lineTo(endX, baseY);
        arrowPath.lineTo(startX, baseY);
        arrowPath.close();
        setShadow(currentStepPaint, 2.0f, 0.0f, 2.0f);
        canvas.drawPath(arrowPath, currentStepPaint);
    }

    /**
     * Set shadow on Paint object.
     * @param paint Paint object to set shadow on.
     * @param radius Shadow radius.
     * @param offsetX X offset of shadow.
     * @param offsetY Y offset of shadow.
     */
    private void setShadow(Paint paint, float radius, float offsetX, float offsetY) {
        paint.setShadowLayer(radius, offsetX, offsetY,
                Color.parseColor("#80000000"));
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    /**
     * Check if cell is 'joined' with the preceding one.
     * @param index Progress tracker cell index.
     * @return True if both this step and the preceding one are edited. False otherwise
     */
    private boolean isJoined(int index) {
        // Index 0 is never joined. Both this step and the previous one must be edited.
        return index > 0
                && steps.get(index - 1).isEdited()
                && steps.get(index).isEdited();
    }

    /**
     * Draw progress tracker cells.
     * @param canvas Canvas to draw in.
     */
    private void drawCells(Canvas canvas) {
        try {
            for (int index = 0; index < stepCount; index++) {
                // If cellColors is shorter than stepCount, the paint keeps the previous cell's
                // color.
                if (index < cellColors.size()) {
                    setCellColor(cellColors.get(index));
                }

                // If there are fewer rects than stepCount, get throws. The catch below then skips
                // all remaining cells.
                RectF bounds = cellRects.get(index);
                Paint paint;
                if (index == currentStep) {
                    paint = selectedPaint;
                } else {
                    paint = cellPaint;
                    // drawBackground left a shadow on cellPaint. It is removed so plain cells draw
                    // flat, while selectedPaint keeps its own settings.
                    paint.clearShadowLayer();
                }
                canvas.drawRect(bounds, paint);
            }
        } catch (Exception e) {
            SdkLog.error("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Check if cell requires separator line.
     * @param index Progress tracker cell index.
     * @return True if separator should be drawn. False otherwise.
     */
    private boolean needsSeparator(int index) {
        try {
            // Separators go only between two unedited steps, never at the first cell or at either
            // edge of the current cell. The index != 0 test runs first, so index - 1 is never
            // negative.
            return index != 0
                    && index != currentStep
                    && index != currentStep + 1
                    && !steps.get(index).isEdited()
                    && !steps.get(index - 1).isEdited();
        } catch (Exception e) {
            SdkLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Draw cell separators.
     * @param canvas Canvas to draw in.
     */
    private void drawSeparators(Canvas canvas) {
        try {
            for (int index = 0; index < cellRects.size(); index++) {
                if (!needsSeparator(index)) {
                    continue;
                }
                float startX = cellRects.get(index).left;
                canvas.drawLine(
                        startX,
                        separatorY,
                        startX,
                        separatorY + SEPARATOR_HEIGHT,
                        separatorPaint);
            }
        } catch (Exception e) {
            SdkLog.error("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Update X coordinate for current progress bar cell.
     */
    private void updateCurrentStepX() {
        // The first step is pinned to the left edge when cells are narrower than the step box.
        // Otherwise the box is centered on its cell, e.g. cell 0..60 with STEP_WIDTH 34 gives 30 -
        // 17 = 13.
        currentStepX = currentStep == 0 && cellWidth < STEP_WIDTH
                ? 0
                : cellRects.get(currentStep).centerX() - STEP_WIDTH / 2;
    }

    /**
     * Draw progress bar currently selected cell.
     * @param canvas Canvas to draw in.
     */
    private void drawCurrentStep(Canvas canvas) {
        setCurrentStepColor(currentStepPaint);
        canvas.drawRect(
                currentStepX,
                barTop,
                currentStepX + STEP_WIDTH,
                barTop + BAR_HEIGHT,
                currentStepPaint);
        drawArrow(canvas, currentStepX, currentStepX + STEP_WIDTH);
        if (!hideLabels) {
            drawCurrentStepLabel(canvas);
        }
    }

    /**
     * Update compact indicator based on calculated progress bar width.
     */
    private void checkCompact() {
        compact = false;
        try {
            // Compact mode applies when the current box plus the minimum spacing for every other
            // step exceeds the screen width. Example: 30 steps need 34 + 29 * 12 = 382 dp. It also
            // applies when the step-count label cannot fit in a cell with a 1 px margin on each
            // side.
            float activeOverlayWidth = STEP_WIDTH + (stepCount - 1) * STEP_SPACING;

            if (activeOverlayWidth > getScreenWidth()
                    || textPaint.measureText(Integer.toString(stepCount)) > cellWidth - 2) {
                compact = true;
            }
        } catch (Exception e) {
            SdkLog.error("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            compact = false;
        }
    }

    /**
     * Draw the label of currently selected progress bar step.
     * @param canvas Canvas to draw in.
     */
    private void drawCurrentStepLabel(Canvas canvas) {
        String label = Integer.toString(currentStep + 1);
        RectF selectedRect = cellRects.get(currentStep);
        canvas.drawText(label,
                currentStepX + STEP_WIDTH / 2,
                textBaseline(selectedRect),
                textPaint);
    }

    /**
     * Update cell bounding boxes.
     */
    private void computeCellRects() {
        try {
            float width;
            int screenWidth = getScreenWidth();
            float startX = cellStartX;
            float endX;
            cellRects = new ArrayList<>();
            cellColors = new ArrayList<>();

            for (int index = 0; index < stepCount; index++) {
                // In compact mode only the current cell widens to STEP_WIDTH. The others keep the
                // screen/stepCount width.
                width = (compact && index == currentStep)
                        ? STEP_WIDTH
                        : this.cellWidth;
                endX = startX + width;
                // Cells are clipped at the screen edge. startX follows endX, so any later cells
                // get zero width at the right edge.
                if (endX > screenWidth) {
                    endX = screenWidth;
                }
                // Two consecutive edited steps are drawn with a 1 px gap of background between
                // them.
                startX = isJoined(index) ? startX + 1 : startX;
                RectF bounds = new RectF(startX, barTop, endX, barTop + BAR_HEIGHT);
                cellRects.add(bounds);
                // steps must hold at least stepCount entries. Otherwise the exception is logged
                // and both lists are left partly filled.
                cellColors.add(steps.get(index).getEditState());
                startX = endX;
            }

            // overflow is measured only while it holds the -1 set by reset. Recomputes on each
            // animation frame therefore keep the first value.
            if (compact && overflow == -1) {
                overflow = startX - getScreenWidth();
            }
        } catch (Exception e) {
            SdkLog.error("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draw last cell label. It could be hidden off view, so it is drawn separately.
     * @param canvas Canvas to draw in.
     */
    private void drawStepCountLabel(Canvas canvas) {
        String label = Integer.toString(stepCount);

        // In compact mode the last cell is redrawn as a full STEP_WIDTH box flush with the right
        // edge, so its label fits.
        RectF bounds = compact
                ? drawLastCell(canvas)
                : cellRects.get(cellRects.size() - 1);
        canvas.drawText(label,
                bounds.centerX(),
                textBaseline(bounds),
                textPaint);
    }

    /**
     * Special function to draw the last progress bar cell if it is outside the bounds of the view.
     * @param canvas Canvas to draw in.
     * @return Bounds of the drawn cell.
     */
    private RectF drawLastCell(Canvas canvas) {
        // This recolors currentStepPaint. onDraw then calls drawCurrentStep, which sets the color
        // again, so that order must stay.
        currentStepPaint.setColor(Color.parseColor(colorScheme > 0
                ? Defaults.schemeCurrentStepColor
                : Defaults.currentStepColor));
        int screenWidth = getScreenWidth();
        float start = screenWidth - STEP_WIDTH;
        RectF bounds = new RectF(start, barTop, screenWidth, barTop + BAR_HEIGHT);
        canvas.drawRect(bounds, currentStepPaint);
        return bounds;
    }

    /**
     * Animate progression of the selected progress tracker cell
     */
    private void animateToStep() {
        try {
            PropertyValuesHolder currentStepXHolder = PropertyValuesHolder
                    .ofFloat("currentStepStartX",
                            currentStepX,
                            cellRects.get(currentStep).centerX() - STEP_WIDTH / 2);
            PropertyValuesHolder cellStartXHolder = PropertyValuesHolder
                    .ofFloat("cellStartX",
                            this.cellStartX,
                            this.cellStartX - (currentStep - lastStep) * overflow / (stepCount - 1));
            ValueAnimator animator = new ValueAnimator();

            // Only compact mode animates the cell origin. Otherwise the cells stay put and only
            // the selected box slides.
            animator.setValues(compact
                    ? new PropertyValuesHolder[]{ currentStepXHolder, cellStartXHolder }
                    : new PropertyValuesHolder[]{ currentStepXHolder });
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (compact) {
                        // Rects are rebuilt on every frame from the animated origin.
                        ProgressTrackerView.this.cellStartX = (float) animation.getAnimatedValue("cellStartX");
                        computeCellRects();
                    }
                    currentStepX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(selectedPaint);
                    invalidate();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // While the box moves, a current cell with edit state 0 takes the plain bar
                    // color. onAnimationEnd restores the proper selected color.
                    if (currentStep < cellColors.size()
                            && cellColors.get(currentStep) == 0) {
                        selectedPaint.setColor(cellPaint.getColor());
                    }
                }
            });

            animator.start();
        } catch (Exception e) {
            SdkLog.error("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    /**
     * Get device screen width.
     * @return Device screen width in pixels.
     */
    private int getScreenWidth() {
        try {
            return ViewUtils.getScreenSize().x;
        } catch (Exception e) {
            SdkLog.error("Could not get screen width: " + e.getLocalizedMessage());
            // A failed lookup returns 0 width, which makes cellWidth 0 in setProgress.
            return 0;
        }
    }

    /**
     * Initialize all Paint objects in view.
     */
    private void initPaints() {
        initCellPaint();
        initCurrentPaint();
        initSelectedPaint();
        initSeparatorPaint();
        initTextPaint();
    }

    /**
     * Initialize default progress tracker cell Paint object.
     */
    private void initCellPaint() {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(1);
    }

    /**
     * Initialize current step cell Paint object.
     */
    private void initCurrentPaint() {
        currentStepPaint = new Paint();
        currentStepPaint.setStyle(Paint.Style.FILL);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setStrokeWidth(1);
        currentStepPaint.setColor(Color.parseColor(Defaults.currentStepColor));
        // This shadow lasts only until the first drawArrow call, which replaces it with radius 2
        // and y offset 2.
        setShadow(currentStepPaint, 5.0f, 0.0f, 0.0f);
    }

    /**
     * Initialize selected cell Paint object.
     */
    private void initSelectedPaint() {
        selectedPaint = new Paint();
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(1);
        selectedPaint.setColor(Color.parseColor(Defaults.currentStepColor));
    }

    /**
     * Initialize color stripe separator Paint object.
     */
    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(Defaults.textColor));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1);
    }

    /**
     * Initialize progress bar text Paint object.
     */
    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(Defaults.textColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Set the color for the progress tracker cells.
     * @param edit Edit status of the step.
     */
    private void setCellColor(int edit) {
        Paint paint;
        String color;
        if (colorScheme > 0) {
            // Edit states map as follows: 0 is plain, 1 is edited, and 2 and 3 are errors. Any
            // other value leaves the paint's previous color. Without a color scheme, every cell
            // uses barColor whatever its state.
            switch(edit) {
                case 0:
                    paint = cellPaint;
                    color = Defaults.schemeBarColor;
                    break;
                case 1:
                    paint = cellPaint;
                    color = Defaults.editedColor;
                    break;
                case 2:
                case 3:
                    paint = cellPaint;
                    color = Defaults.errorColor;
                    break;
                default:
                    return;
            }
        } else {
            paint = cellPaint;
            color = Defaults.barColor;
        }
        paint.setColor(Color.parseColor(color));
    }

    /**
     * Set the color for the currently selected step.
     * @param paint Paint object to set color.
     */
    private void setCurrentStepColor(Paint paint) {
        String color;
        // The bounds check covers setProgress calls that failed before cellColors was filled.
        if (colorScheme > 0 && currentStep < cellColors.size()) {
            switch (cellColors.get(currentStep)) {
                case 0:
                    color = Defaults.schemeCurrentStepColor;
                    break;
                case 1:
                    color = Defaults.editedColor;
                    break;
                case 2:
                case 3:
                    color = Defaults.errorColor;
                    break;
                default:
                    // Unknown edit states keep whatever color the paint already had.
                    return;
            }
        } else {
            color = Defaults.currentStepColor;
        }
        paint.setColor(Color.parseColor(color));
    }

    /**
     * Reset progress tracker state.
     */
    public void reset() {
        cellStartX = 0;
        // The -1 values mean not set yet. lastStep -1 stops the first setProgress from animating,
        // and overflow -1 tells computeCellRects to measure.
        currentStepX = -1;
        overflow = -1;
        lastStep = -1;
        compact = false;
    }

    /**
     * Set progress data to the progress tracker view.
     * @param request Capture request object that contains the data
     */
    public void setProgress(CaptureRequest request) {
        try {
            stepCount = request.getStepCount();
            currentStep = request.getCurrentStep();
            steps = request.getSteps();
            colorScheme = request.getColorScheme();
            // Every progress update shows the labels again.
            hideLabels = false;
            // Integer division leaves the remainder as bar background at the right end, e.g. 1080
            // / 7 = 154 with 2 px left over. A stepCount of 0 throws here, is caught and logged,
            // and leaves the fields set above already updated.
            cellWidth = (getScreenWidth() / stepCount);

            checkCompact();
            computeCellRects();

            // The first update records the step without animating.
            if (lastStep == -1) {
                lastStep = currentStep;
            }
            // Only a change of step animates. Otherwise the box jumps straight to its position.
            if (lastStep != currentStep) {
                animateToStep();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(selectedPaint);
                updateCurrentStepX();
            }
        } catch (Exception e) {
            SdkLog.error("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    /**
     * Switch labels visibility state.
     */
    public void toggleLabels() {
        hideLabels = !hideLabels;
        invalidate();
    }

    /**
     * Make labels visible again now.
     */
    public void showLabels() {
        hideLabels = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setProgress has supplied a positive step count.
        if (stepCount <= 0) {
            return;
        }

        // Drawing order: background, cells, separators, last-step label, then the current box and
        // arrow on top.
        drawBackground(canvas);
        drawCells(canvas);
        drawSeparators(canvas);
        drawStepCountLabel(canvas);
        drawCurrentStep(canvas);
    }
}
