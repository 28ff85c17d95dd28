// Stands in for the host program: its colour chart.
package com.st.microxplorer.customgui;

import java.awt.Color;

public enum STGraphicChart {

    DarkGray(Color.DARK_GRAY), White(Color.WHITE), WhiteBG(Color.WHITE), WhiteFG(Color.WHITE),
    Fuchsia(Color.MAGENTA), BlackFG(Color.BLACK);

    private final Color color;

    STGraphicChart(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
