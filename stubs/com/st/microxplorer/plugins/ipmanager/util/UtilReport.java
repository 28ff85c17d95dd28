// Stands in for the host program: a report cell with the comment of a DMA request's value.
package com.st.microxplorer.plugins.ipmanager.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Phrase;
import com.st.microxplorer.maingui.ReportFormatManager;
import com.st.microxplorer.mcu.UserDMARequest;

public class UtilReport {

    public static Cell createDMATabCell(UserDMARequest request, String param) throws BadElementException {
        return new Cell(new Phrase(request.getComment(param, request.getRequestParameterValue(param)), ReportFormatManager.cellFont));
    }
}
