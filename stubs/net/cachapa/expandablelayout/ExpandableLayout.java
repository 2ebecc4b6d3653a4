// Stand-in for the ExpandableLayout library (net.cachapa.expandablelayout), written for this project.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that shows its children when expanded and takes no space (GONE) when collapsed. It
 * starts collapsed. The animate flag is accepted, but the change is immediate.
 */
public class ExpandableLayout extends FrameLayout {
  private boolean expanded;

  public ExpandableLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setExpanded(false);
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void toggle() {
    setExpanded(!expanded);
  }

  public void expand() {
    expand(true);
  }

  public void expand(boolean animate) {
    setExpanded(true);
  }

  public void collapse() {
    collapse(true);
  }

  public void collapse(boolean animate) {
    setExpanded(false);
  }

  private void setExpanded(boolean expanded) {
    this.expanded = expanded;
    setVisibility(expanded ? VISIBLE : GONE);
  }
}
