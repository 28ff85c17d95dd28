// Stands in for the host program: its icons, blank placeholders named after the icon.
package com.st.microxplorer.customgui;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public enum IconsList {

    ConfigIssue, ConfigOK;

    public ImageIcon getIcon(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), name());
    }
}
