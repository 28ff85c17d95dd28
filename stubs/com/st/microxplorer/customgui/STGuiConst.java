// Stands in for the host program: its screen scaling, here a scale of one.
package com.st.microxplorer.customgui;

public class STGuiConst {

    public static int resizeInt(double size) {
        return (int) Math.round(size);
    }
}
