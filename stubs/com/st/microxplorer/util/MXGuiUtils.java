// Stands in for the host program: its application icon, a blank placeholder.
package com.st.microxplorer.util;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MXGuiUtils {

    public static Icon getApplicationIcon() {
        return new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
    }
}
