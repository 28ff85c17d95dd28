/*
 * Fixed pixel sizes shared as constants; nothing computes or changes them.
 */
package com.st.microxplorer.plugins.ip.dma;

/**
 * Preferred size of the combos and fields of the DMA panels.
 */
public class GuiConstants
{
    public static final int Combo_WidthCte = 200;
    public static final int Combo_HeightCte = 24;
}
