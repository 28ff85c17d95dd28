// Stands in for the host program: the fonts of its PDF report.
package com.st.microxplorer.maingui;

import com.lowagie.text.Font;

public class ReportFormatManager {

    public static Font sectionL2TitleFont = new Font(Font.HELVETICA, 14, Font.BOLD);
    public static Font modeUnderLineFont = new Font(Font.HELVETICA, 10, Font.UNDERLINE);
    public static Font cellFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
}
