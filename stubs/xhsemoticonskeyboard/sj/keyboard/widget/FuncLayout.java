// Stand-in for XhsEmoticonsKeyboard (sj.keyboard, not served): only the listener of the function panel that the app implements.
package sj.keyboard.widget;

/**
 * Not a view here, unlike the library's FuncLayout, which extends LinearLayout.
 */
public final class FuncLayout {

    private FuncLayout() {
    }

    /** Told when a keyboard bar's function panel opens (with its height) and closes. */
    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }
}
