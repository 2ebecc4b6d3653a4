/*
 * Disables further selection as soon as the base handling of a selection leaves the selector with
 * a result, so only the first pick is kept.
 */
package abbi.io.abbisdk;

/**
 * Captures one element: the first selection is the result.
 */
public class ElementCaptureController extends CaptureController {

    public ElementCaptureController(CaptureCallback callback) {
        super(callback);
    }

    @Override
    public void onSelected(int selectionType, boolean hasParent) {
        super.onSelected(selectionType, hasParent);
        if (selector != null && selector.getResult() != null) {
            selector.disableSelection();
        }
    }
}
