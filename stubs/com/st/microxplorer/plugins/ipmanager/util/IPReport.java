// Stands in for the host program: the cells of its PDF report.
package com.st.microxplorer.plugins.ipmanager.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Phrase;
import com.st.microxplorer.maingui.ReportFormatManager;

import java.awt.Color;

public class IPReport {

    public static Cell createTableCell(String text, Color color, boolean header) throws BadElementException {
        Cell cell = new Cell(new Phrase(text, ReportFormatManager.cellFont));
        cell.setBackgroundColor(color);
        cell.setHeader(header);
        return cell;
    }
}
