// Stand-in for the swipe-button library's OnStateChangeListener (com.ebanx.swipebtn): the library
// is not served here. Told when a SwipeButton turns active (swiped across) or inactive again.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {

    void onStateChange(boolean active);
}
