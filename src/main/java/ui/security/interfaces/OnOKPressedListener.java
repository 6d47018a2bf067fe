/*
 * Callback with no arguments for an OK action, and no other members.
 */
package ui.security.interfaces;

public interface OnOKPressedListener {

    public void onOKPressed();
}
