package com.appyet.view.observablescrollview;

/** Which way a finished touch gesture moved the content. */
public enum ScrollState {
    /** No drag: a tap, or a touch that did not move past the touch slop. */
    STOP,
    /** The content was dragged up (the finger moved up), so it scrolled towards its end. */
    UP,
    /** The content was dragged down (the finger moved down), so it scrolled towards its start. */
    DOWN
}
