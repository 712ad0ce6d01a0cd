// Stand-in for recyclerview-animators (jp.wasabeef, not served): an ItemAnimator that fades added items in and removed items out.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * DefaultItemAnimator's add animation runs alpha 0 to 1 and its remove animation alpha 1 to 0,
 * which is the fade this animator stands for; moves and changes keep the default behaviour.
 */
public class FadeInAnimator extends DefaultItemAnimator {

    public FadeInAnimator() {
        super();
    }
}
