package abbi.io.abbisdk;

/**
 * Captures one element: the first selection is the result.
 */
public class ElementCaptureController extends CaptureController {

    public ElementCaptureController(CaptureCallback callback) {
        super(callback);
    }

    @Override
    public void onSelected(int member, boolean hasParent) {
        super.onSelected(member, hasParent);
        if (selector != null && selector.getResult() != null) {
            selector.disableSelection();
        }
    }
}
