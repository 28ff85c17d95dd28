/*
 * Provides the DMA configuration UI in two forms: a tabbed pane for the DMA service IP itself, and
 * per-IP panels handed out through the common component registry and cached in the panels map.
 * getUI picks the tab layout from the service's context (merged, gathered or per controller) and
 * adds an optional memory-to-memory tab. It then restores the saved tab selection. Dialog actions
 * reach done and are routed to the cached panel for the given IP. Report methods write a summary
 * table and one parameter table per request into a PDF chapter. Pin-change and DMA-delete events
 * from MxSystem, heard between onEnable and onDisable, refresh the panels and the configuration
 * state.
 */
package com.st.microxplorer.plugins.ip.dma;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.maingui.ReportFormatManager;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.DMAServiceSet;
import com.st.microxplorer.mcu.IDMAService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.Signal;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin;
import com.st.microxplorer.plugins.ipmanager.util.IPReport;
import com.st.microxplorer.plugins.ipmanager.util.UtilReport;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dma extends IPUIPlugin implements CommonComponentProvider, ActionDoneListener, PropertyChangeListener {

    /**
     * Panels built by getCommonComponent, keyed by the IP that asked for them. Entries are added
     * only there. They are reused so a panel keeps its state across calls, and done,
     * getCommonComponentPropertyChangeFirer and propertyChange look them up here.
     */
    private HashMap<IP, DmaPanel> panels = new HashMap<IP, DmaPanel>();
    /**
     * Used both as the tab title and as the panel id of the memory-to-memory tab, so
     * updateTabIcons checks configuration errors under this name.
     */
    protected static String m2m = "MemToMem";
    /**
     * Replaced by getUI on each call and null before the first one. propertyChange checks for
     * null, but clearGraphicListeners uses it directly, so that call must come after getUI.
     */
    private DmaTabbedPanel pane = null;
    final static Logger log = LogManager.getLogger(Dma.class.getName());

    public Dma() {
        // Registering under "DMA" lets other IPs obtain a DMA panel for themselves through
        // getCommonComponent and the related provider methods.
        CommonComponent.addProvider("DMA", this);
    }

    @Override
    public Component getUI() {
        // Only a DMA service IP gets the standalone tabbed UI; any other IP gets null.
        if (!(ip instanceof DMAService)) {
            return null;
        }

        pane = new DmaTabbedPanel(super.getParent(), this);
        DMAService dma = (DMAService) ip;
        // One service set is shared by every tab built in this call.
        DMAServiceSet dmaSet = new DMAServiceSet(dma);

        // A splittable service with a unique context shows a single tab for the merged controller.
        // A gather context shows one tab per gathered controller name. Otherwise there is one tab
        // per controller.
        if (dma.isSplittable() && dma.hasUniqueContext()) {
            String mergedControllerName = dma.getMergedControllerName();
            DmaPanel dmaPanel = new DmaPanel(dma, dmaSet, mergedControllerName);

            pane.addTab(mergedControllerName, dmaPanel);
        } //Gather context 
        else if (dma.hasGatherContext()) {
            for (String controllerName : dma.getControllerNamesAfterGathering()) {
                DmaPanel dmaPanel = new DmaPanel(dma, dmaSet, controllerName);

                pane.addTab(controllerName, dmaPanel);
            }
        } else {
            for (DMAController ctrl : dma.getControllers()) {

                DmaPanel dmaPanel = new DmaPanel(dma, dmaSet, ctrl.getInstanceName());

                // The tab title is the controller's user name, but the panel id is its instance
                // name, and error icons are looked up by that id.
                pane.addTab(ctrl.getUserName(), dmaPanel);
            }
        }

        RefParameter displayMemToMemTabRefParam = dma.getParameter("DisplayMemToMemTab");

        // A missing DisplayMemToMemTab parameter counts as enabled, so the memory-to-memory tab is
        // added unless the parameter exists with a value other than "ENABLE".
        if (displayMemToMemTabRefParam == null || dma.getParameterValue(displayMemToMemTabRefParam).equals("ENABLE")) {
            DmaPanel dmaPanel = new DmaPanel(dma, dmaSet, m2m);
            pane.addTab(m2m, dmaPanel);
        }
        // Runs after every tab exists, so the saved index can be applied. The change listener is
        // attached only here, so adding tabs never triggered update or saved the selection.
        pane.restoreSelectedTab();
        return pane;
    }

    /**
     * Create a report containing the DMA configuration.
     *
     * @param chapter the chapter used to add information
     */
    @Override
    public void getReport(Chapter chapter) throws BadElementException {
        addDMASection(ip.getInstanceName(), chapter);
    }

    /**
     * Create a section for each DMA request configured and a summary at the
     * beginning.
     *
     * @param ipName the instance name of the DMA IP
     * @param chapter the chapter used to add information
     */
    private void addDMASection(String ipName, Chapter chapter) {
        Paragraph title = new Paragraph(ipName + " configuration\n", ReportFormatManager.sectionL2TitleFont);
        // The new section sits at depth 2 under the chapter and receives either the request
        // content, an error note or the "nothing configured" subsection.
        Section section = chapter.addSection(title, 2);
        IDMAService dmaService = MxSystem.getMxMcu().getDmaService(ipName);

        // A missing service or one without user requests gets only the "nothing configured"
        // subsection.
        if (null != dmaService && !dmaService.getUserRequests().isEmpty()) {

            try {
                // An instance named MDMA gets just its title section, with no table and no
                // per-request settings.
                if (!ipName.equals("MDMA")) {
                    section.setTriggerNewPage(true);

                    //add a DMA table
                    fillDMATable(ipName, section);

                    for (UserDMARequest dmaRequest : dmaService.getUserRequests()) {
                        boolean isForCubeContext = dmaRequest.isRequestForCubeContext();
                        // The title names the flow in cube context and the controller otherwise.
                        // For example, request X on controller DMA1 outside cube context gives "X:
                        // DMA1 DMA request Settings: ".
                        Paragraph dmaSettingTitle = new Paragraph(dmaRequest.getRequestName() + ": " + (isForCubeContext ? dmaRequest.getFlowName() : dmaRequest.getDMAControllerName()) + " DMA request Settings: ", ReportFormatManager.modeUnderLineFont);
                        section.add(dmaSettingTitle);
                        fillDMAParam(ipName, section, dmaRequest);
                        section.add(new Paragraph("\n"));
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the request loop. Content already added stays in the section,
                // followed by the error text.
                log.fatal("Exception caught", ex);
                section.add(new Paragraph("Generate Report Error"));
                section.add(new Paragraph("\n"));
            }
        } else {
            section.addSection("nothing configured in DMA service", 0);
            section.add(new Paragraph("\n"));
        }
    }

    /**
     * fill the DMA table
     *
     * @param ipName the instance name of the DMA IP
     * @param section the section used to add information
     */
    public void fillDMATable(String ipName, Section section) {
        // Builds a four-column summary with a header row (request, stream, direction, priority)
        // and then one row per user request, in the order getUserRequests returns them.
        try {
            IDMAService dmaService = MxSystem.getMxMcu().getDmaService(ipName);
            Table dmaTable = new Table(4, 1);

            dmaTable.setBorderColor(STGraphicChart.DarkGray.getColor());

            dmaTable.setPadding(1);
            dmaTable.setSpacing(0);
            dmaTable.setBorderWidth(1);

            Cell defaultCell;
            Cell c1;

            defaultCell = dmaTable.getDefaultCell();
            defaultCell.setVerticalAlignment(Rectangle.TOP);
            defaultCell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            defaultCell.setBorderColor(STGraphicChart.DarkGray.getColor());
            dmaTable.setDefaultCell(defaultCell);

            c1 = new Cell("DMA request");
            // This cell and the three after it form the header row, which endHeaders closes.
            c1.setHeader(true);

            dmaTable.addCell(c1);

            c1 = new Cell("Stream");

            dmaTable.addCell(c1);

            c1 = new Cell("Direction");

            dmaTable.addCell(c1);

            c1 = new Cell("Priority");

            dmaTable.addCell(c1);

            dmaTable.endHeaders();
            dmaTable.setWidth(100);

            // Relative widths 35, 15, 25 and 25 add up to 100, so each reads as a percentage of
            // the full table width.
            float colSizes[] = new float[4];

            colSizes[0] = 35;
            colSizes[1] = 15;
            colSizes[2] = 25;
            colSizes[3] = 25;

            dmaTable.setWidths(colSizes);

            for (UserDMARequest dmaRequest : dmaService.getUserRequests()) {
                boolean isForCubeContext = dmaRequest.isRequestForCubeContext();
                String dmString = dmaRequest.getRequestName();
                c1 = IPReport.createTableCell(dmString, STGraphicChart.White.getColor(), false);
                dmaTable.addCell(c1);
                // The stream column shows the flow name only for cube-context requests and "N/A"
                // for all others.
                dmString = dmaRequest.getFlowName();
                if (!isForCubeContext) {
                    dmString = "N/A";
                }
                c1 = IPReport.createTableCell(dmString, STGraphicChart.White.getColor(), false);
                dmaTable.addCell(c1);

                // Direction is shown as the parameter's comment text for its current value. It
                // falls back to "N/A" when the request has no Direction parameter or is not in
                // cube context.
                RefParameter parameter = dmaRequest.getRequestParameter("Direction");

                String comment = "N/A";
                if (parameter != null && isForCubeContext) {
                    String value = dmaRequest.getRequestParameterValue("Direction");
                    comment = parameter.getComment(value);
                }
                c1 = new Cell(new Phrase(comment, ReportFormatManager.cellFont));
                c1.setBackgroundColor(STGraphicChart.WhiteBG.getColor());
                dmaTable.addCell(c1);
                c1 = UtilReport.createDMATabCell(dmaRequest, "Priority");
                c1.setBackgroundColor(STGraphicChart.WhiteBG.getColor());
                dmaTable.addCell(c1);

            }
            // The table and its trailing blank line are added only after every row succeeds. A
            // BadElementException skips both.
            section.add(dmaTable);
            section.add(new Paragraph("\n"));
        } catch (BadElementException ex) {
            log.fatal("Exception caught", ex);
        }
    }

    /**
     * fill the DMA parameters table
     *
     * @param ipName the instance name of the DMA IP
     * @param section the section used to add information
     * @param dmaRequest the DMA request
     */
    private void fillDMAParam(String ipName, Section section, UserDMARequest dmaRequest) {
        try {
            boolean isFifoEnabled = false;
            // FIFO rows appear only when the service has a FIFO. isFifoEnabled stays false
            // otherwise, which also suppresses the burst-size rows below.
            boolean hasFifo = MxSystem.getMxMcu().getDmaService(ipName).hasFifo();
            // The "Use MDMA" row is shown only when the request carries an MDMA_Chaining
            // parameter.
            boolean useMDMA = (dmaRequest.getRequestParameter("MDMA_Chaining") != null);

            // A two-column label/value table, with labels taking 20% of the width and values 80%.
            Table dmaParam = new Table(2, 1);
            dmaParam.setBorderColor(STGraphicChart.WhiteFG.getColor());

            dmaParam.setPadding(1);
            dmaParam.setSpacing(0);
            dmaParam.setBorderWidth(1);
            Cell defaultCell;
            defaultCell = dmaParam.getDefaultCell();
            defaultCell.setVerticalAlignment(Rectangle.TOP);
            defaultCell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
            defaultCell.setBorderColor(STGraphicChart.WhiteFG.getColor());
            dmaParam.setDefaultCell(defaultCell);

            dmaParam.setWidth(100);

            float colSizes[] = new float[2];
            colSizes[0] = 20;
            colSizes[1] = 80;

            dmaParam.setWidths(colSizes);

            Cell c1 = IPReport.createTableCell("Mode:", STGraphicChart.White.getColor(), false);
            dmaParam.addCell(c1);
            c1 = UtilReport.createDMATabCell(dmaRequest, "Mode");
            dmaParam.addCell(c1);
            if (hasFifo) {
                c1 = IPReport.createTableCell("Use fifo:", STGraphicChart.White.getColor(), false);
                dmaParam.addCell(c1);
                c1 = UtilReport.createDMATabCell(dmaRequest, "FIFOMode");
                dmaParam.addCell(c1);
                isFifoEnabled = dmaRequest.isFifoEnabled();
                if (isFifoEnabled) {
                    c1 = IPReport.createTableCell("FIFO Threshold:", STGraphicChart.White.getColor(), false);
                    dmaParam.addCell(c1);
                    c1 = UtilReport.createDMATabCell(dmaRequest, "FIFOThreshold");
                    dmaParam.addCell(c1);
                }
            }

            String periphString;
            String memString;
            // A request named MEMTOMEM relabels both sides as source and destination memory. For
            // example, "Peripheral Increment:" becomes "Src Memory Increment:" and "Memory
            // Increment:" becomes "Dst Memory Increment:".
            if (dmaRequest.getRequestName().equals("MEMTOMEM")) {
                periphString = "Src Memory";
                memString = "Dst Memory";
            } else {
                periphString = "Peripheral";
                memString = "Memory";
            }

            c1 = IPReport.createTableCell(periphString + " Increment:", STGraphicChart.White.getColor(), false);
            dmaParam.addCell(c1);
            c1 = UtilReport.createDMATabCell(dmaRequest, "PeriphInc");
            dmaParam.addCell(c1);

            c1 = IPReport.createTableCell(memString + " Increment:", STGraphicChart.White.getColor(), false);
            dmaParam.addCell(c1);
            c1 = UtilReport.createDMATabCell(dmaRequest, "MemInc");
            dmaParam.addCell(c1);

            c1 = IPReport.createTableCell(periphString + " Data Width:", STGraphicChart.White.getColor(), false);
            dmaParam.addCell(c1);
            c1 = UtilReport.createDMATabCell(dmaRequest, "PeriphDataAlignment");
            dmaParam.addCell(c1);
            c1 = IPReport.createTableCell(memString + " Data Width:", STGraphicChart.White.getColor(), false);
            dmaParam.addCell(c1);
            c1 = UtilReport.createDMATabCell(dmaRequest, "MemDataAlignment");
            dmaParam.addCell(c1);
            // Burst sizes are listed only when the service has a FIFO and this request enables it.
            if (isFifoEnabled) {
                c1 = IPReport.createTableCell(periphString + " Burst Size:", STGraphicChart.White.getColor(), false);
                dmaParam.addCell(c1);
                c1 = UtilReport.createDMATabCell(dmaRequest, "PeriphBurst");
                dmaParam.addCell(c1);
                c1 = IPReport.createTableCell(memString + " Burst Size:", STGraphicChart.White.getColor(), false);
                dmaParam.addCell(c1);
                c1 = UtilReport.createDMATabCell(dmaRequest, "MemBurst");
                dmaParam.addCell(c1);
            }

            if (useMDMA) {
                c1 = IPReport.createTableCell("Use MDMA", STGraphicChart.White.getColor(), false);
                dmaParam.addCell(c1);
                c1 = UtilReport.createDMATabCell(dmaRequest, "MDMA_Chaining");
                dmaParam.addCell(c1);
            }
            // Reached only if every cell was built. A BadElementException leaves the section
            // without this table.
            section.add(dmaParam);
        } catch (BadElementException ex) {
            log.fatal("Exception caught", ex);
        }
    }

    @Override
    public Component getCommonComponent(IP ip) {
        // The panel is built on the V2 DMA service obtained for this IP, while support is checked
        // against the IP's own service set.
        DMAService dma = ip.getV2DMAServiceIfPossible(ip);

        DMAServiceSet dmaSet = ip.getDMAServiceSet();
        // The set is sorted before the support check and before a panel is built or refreshed from
        // it.
        dmaSet.sort();
        if (dmaSet.isDMASupported(ip.getInstanceName())) {
            DmaPanel panel = panels.get(ip);
            // The first call for an IP creates and caches its panel. Later calls refresh and
            // reselect the cached one instead of rebuilding it.
            if (panel == null) {
                panel = new DmaPanel(dma, dmaSet, ip.getInstanceName());
                panels.put(ip, panel);
            } else {
                // Update all the items
                panel.updateAndSelect();
            }
            return panel;
        }
        // The IP's instance name is not supported by its DMA service set.
        return null;
    }

    @Override
    public Component getCommonComponentPropertyChangeFirer(IP ip) {
        // Null until getCommonComponent has built a panel for this IP.
        return panels.get(ip);
    }

    @Override
    public void setSaveData(boolean save, IP ip) {
        // do nothing
    }

    @Override
    public ActionDoneListener getActionDoneListener() {
        return this;
    }

    @Override
    public void clearGraphicListeners(Component ipPluginUI) {
        // Each DmaPanel tab of the last pane built is closed with ok().
        pane.clear();
    }

    @Override
    public void done(Object o, Object ip) {
        // The ip argument is the map key, so an IP without a cached panel, or an unrecognised
        // action, is ignored.
        DmaPanel panel = panels.get(ip);
        if (panel != null) {
            if (o.equals(ActionDoneListener.CANCEL)) {
                panel.cancel(true);
            } else if (o.equals(ActionDoneListener.APPLY)) {
                panel.apply();
            } else if (o.equals(ActionDoneListener.OK)) {
                panel.ok();
            } else if (o.equals(ActionDoneListener.UPDATE)) {
                //restore previous DmaRequest 
                panel.resetPreviousdmaRequests();
                // UPDATE first restores the previous DMA requests on the panel, then refreshes it.
                panel.update();
            } else if (o.equals(ActionDoneListener.RESTORE)) {
                panel.restoreDefault();
            }
        }
    }

    @Override
    public void setConfigurationState() {
        // NOT_USED unless the IP is a DMA service. An empty request list is checked before errors,
        // so an unconfigured service reports NOT_CONFIGURED even if its error check would fail.
        mState = "NOT_USED";
        if (ip instanceof IDMAService) {
            DMAService dma = (DMAService) ip;

            if (dma.getUserRequests().isEmpty()) {
                mState = "NOT_CONFIGURED";
            } else if (dma.configurationError(ip.getInstanceName())) {
                mState = "Error";
            } else {
                mState = "CONFIGURED";
            }
        }
    }

    @Override
    public String getCommonComponentState(IP ip) {
        // There is no NOT_CONFIGURED outcome here. Any IP with a service set is CONFIGURED unless
        // its instance name has a configuration error.
        DMAServiceSet dmaSet = ip.getDMAServiceSet();

        if (dmaSet == null) {
            return "NOT_USED";
        } else if (dmaSet.configurationError(ip.getInstanceName())) {
            return "Error";
        } else {
            return "CONFIGURED";
        }
    }

    @Override
    public boolean isCommonComponentSupported(IP ip) {

        DMAServiceSet dmaSet = ip.getDMAServiceSet();
        // Without a service set, or when the set does not support this instance name, no common
        // DMA component is offered.
        if (dmaSet == null) {
            return false;
        } else if (dmaSet.isDMASupported(ip.getInstanceName())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void done(Object o, Object ip, Object component) {
        // Only the two-argument done handles actions; this variant always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Paired with onEnable so that system events stop reaching a disabled plugin.
        MxSystem.getMxSystem().removePropertyChangeListener(this);
    }

    @Override
    public void onEnable() {
        super.onEnable();
        MxSystem.getMxSystem().addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // An EXTI pin change is forwarded both to the tabs of the current pane, when there is one,
        // and to every cached common-component panel.
        if (evt.getPropertyName().equals("EventMcuChangePin") && evt.getNewValue() instanceof Signal) {
            Signal signal = (Signal) evt.getNewValue();

            if (signal.isEXTISignal()) {
                if (pane != null) {
                    pane.handleChangePinExtiSignal();
                }

                for (Map.Entry<IP, DmaPanel> entry : panels.entrySet()) {
                    DmaPanel panel = entry.getValue();
                    panel.handleChangePinExtiSignal();
                }
            }
        }

        // A DMA deletion counts only when the event's old value equals this plugin's instance
        // name. The state is then recomputed before the diagrams are redrawn.
        if (evt.getPropertyName().equals("EventGuiDmaDelete") && ip.getInstanceName().equals(evt.getOldValue())) {
            setConfigurationState();
            updateAllDiagram();
        }
    }
}
