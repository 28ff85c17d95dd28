/*
 * Each case builds a fresh sample service whose user requests are SPI1_RX and USART1_TX, and
 * enables a Dma on it. It reaches the Swing widgets by walking the component tree from getUI or
 * from the provider's per-IP panel. It then checks the service's request list, parameter values,
 * tab titles and icons, configuration states or report text. The helpers find widgets by type,
 * button text or combo name, so those texts and names are part of what these cases rely on. Dialog
 * checks poll the open windows from the test thread while the event queue shows the modal dialog.
 */
package com.st.microxplorer.plugins.ip.dma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.st.components.swing.ActionDoneListener;
import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.maingui.Example;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.Signal;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the plug-in, through Dma as the host calls it, on the example's sample MCU.
 */
public class DmaTest {

    /**
     * Rebuilt for every case by setUp, so no request changes carry over.
     */
    private DMAService dmaService;
    private Dma dma;
    private CommonComponentProvider provider;
    /**
     * The IP whose DMA panel the provider hands out in the IP-panel cases.
     */
    private final IP usart1 = new IP("USART1");

    @BeforeEach
    void setUp() {
        // setIP comes before onEnable, and the provider is looked up only after onEnable.
        dmaService = Example.sampleMcu();
        dma = new Dma();
        dma.setIP(dmaService);
        dma.onEnable();
        provider = CommonComponent.getProvider("DMA");
    }

    @AfterEach
    void tearDown() {
        // Pairs the onEnable of setUp.
        dma.onDisable();
    }

    /**
     * Depth first and in component order, so get(0) is the first match in that order; for a
     * DmaPanel that is the request name combo and the request table.
     */
    private static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    private static JButton button(Container root, String text) {
        for (JButton button : findAll(root, JButton.class)) {
            if (button.getText().equals(text)) {
                return button;
            }
        }
        // Throws to fail the case with the missing text.
        throw new AssertionError("no button " + text);
    }

    /**
     * Settings combos are named after their parameter when the settings panel is built.
     */
    private static JComboBox<?> setting(DmaPanel panel, String param) {
        for (JComboBox<?> combo : findAll(panel, JComboBox.class)) {
            if (param.equals(combo.getName())) {
                return combo;
            }
        }
        throw new AssertionError("no setting " + param);
    }

    /**
     * Calls getUI again in several cases; each result reflects the service at the time of that
     * call.
     */
    private static JTabbedPane tabs(Component ui) {
        return findAll((Container) ui, JTabbedPane.class).get(0);
    }

    private static DmaPanel tab(Component ui, int index) {
        return (DmaPanel) tabs(ui).getComponentAt(index);
    }

    private static void select(DmaPanel panel, int row) {
        // Fires the table's selection event, so the panel redraws the settings for that row.
        findAll(panel, JTable.class).get(0).setRowSelectionInterval(row, row);
    }

    private static void add(DmaPanel panel, String requestName) {
        // The first combo is the request name combo, because the button row is added to the panel
        // first.
        findAll(panel, JComboBox.class).get(0).setSelectedItem(requestName);
        button(panel, "Add").doClick();
    }

    private static DMASynchronizationPanel synchronization(DmaPanel panel) {
        return findAll(panel, DMASynchronizationPanel.class).get(0);
    }

    private List<String> requestNames() {
        List<String> names = new ArrayList<String>();
        for (UserDMARequest request : dmaService.getUserRequests()) {
            names.add(request.getRequestName());
        }
        // Sorted in natural order so comparisons do not depend on the order in which requests were
        // added.
        names.sort(null);
        return names;
    }

    private UserDMARequest request(String requestName) {
        for (UserDMARequest request : dmaService.getUserRequests()) {
            if (request.getRequestName().equals(requestName)) {
                return request;
            }
        }
        // Null when the service holds no request by that name.
        return null;
    }

    private void putInError(String requestName) {
        // These two values are what the cases expect to turn a request's state, and its tab icon,
        // to an error.
        request(requestName).setRequestParameterValue("FIFOThreshold", "DMA_FIFO_THRESHOLD_FULL");
        request(requestName).setRequestParameterValue("MemBurst", "DMA_MBURST_INC4");
    }

    /**
     * Waits for the error dialog, closes it and returns its message.
     */
    private static String closeDialog() throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    String message = findAll((JDialog) window, JOptionPane.class).get(0).getMessage().toString();
                    // Disposed on the event thread and waited for, so the modal call that showed
                    // the dialog has returned before the next check.
                    SwingUtilities.invokeAndWait(window::dispose);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        // fail throws, and its generic return type only lets this line compile as a return.
        return fail("no dialog");
    }

    @Test
    void loadRegistersTheDmaProvider() {
        assertSame(dma, provider);
    }

    @Test
    void windowShowsOneTabPerControllerAndMemToMemWithIcons() {
        putInError("SPI1_RX");
        JTabbedPane tabs = tabs(dma.getUI());

        assertEquals(3, tabs.getTabCount());
        assertEquals("DMA1", tabs.getTitleAt(0));
        assertEquals("MemToMem", tabs.getTitleAt(2));
        assertEquals("ConfigOK", ((ImageIcon) tabs.getIconAt(0)).getDescription());
        assertEquals("ConfigIssue", ((ImageIcon) tabs.getIconAt(1)).getDescription());
        assertEquals(1, findAll((DmaPanel) tabs.getComponentAt(0), JTable.class).get(0).getRowCount());
    }

    @Test
    void tabLayoutsFollowTheService() {
        RefParameter display = new RefParameter("DisplayMemToMemTab", "Display MemToMem tab", "list", "ENABLE", 0, 0);
        dmaService.setParameterValue(display, "DISABLE");
        for (DMAController ctrl : dmaService.getControllers()) {
            ctrl.setGatheredName("DMA1_2");
        }
        JTabbedPane tabs = tabs(dma.getUI());
        assertEquals(1, tabs.getTabCount());
        assertEquals(2, findAll((DmaPanel) tabs.getComponentAt(0), JTable.class).get(0).getRowCount());

        dmaService.setParameterValue(display, "ENABLE");
        dmaService.setMergedController("DMA1/DMA2", true, true);
        tabs = tabs(dma.getUI());
        assertEquals(2, tabs.getTabCount());
        assertEquals("DMA1/DMA2", tabs.getTitleAt(0));
    }

    @Test
    void selectedTabIsSavedAndRestored() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        prefs.writeString("stm_microxplorer.DMA TabSelectedIndex", "7");
        JTabbedPane tabs = tabs(dma.getUI());
        assertEquals(0, tabs.getSelectedIndex());

        tabs.setSelectedIndex(2);
        assertEquals("2", prefs.readString("stm_microxplorer.DMA TabSelectedIndex", null));
        assertEquals(2, tabs(dma.getUI()).getSelectedIndex());
    }

    @Test
    void panelAddsChangesAndDeletesRequests() throws Exception {
        DmaPanel panel = tab(dma.getUI(), 0);
        add(panel, "SPI1_TX");
        assertEquals("DMA1_Stream1", request("SPI1_TX").getFlowName());
        assertSame(request("SPI1_TX"), panel.getSelectedRequest());

        setting(panel, "Priority").setSelectedItem("High");
        assertEquals("DMA_PRIORITY_HIGH", request("SPI1_TX").getRequestParameterValue("Priority"));
        assertEquals("High", findAll(panel, JTable.class).get(0).getValueAt(1, 3));

        findAll(panel, JTable.class).get(0).setRowSelectionInterval(0, 1);
        button(panel, "Delete").doClick();
        assertEquals(List.of("SPI1_RX"), requestNames());
        assertEquals("CONFIGURED", dma.getConfigurationState());
        assertFalse(report(dma).contains("USART1_TX"));
    }

    @Test
    void applyAndCancelButtonsOfTheWindow() {
        Component ui = dma.getUI();
        add(tab(ui, 0), "SPI1_TX");
        add(tab(ui, 2), "MEMTOMEM");
        button((Container) ui, "Apply").doClick();
        add(tab(ui, 1), "USART1_RX");
        button((Container) ui, "Cancel").doClick();

        assertEquals(List.of("MEMTOMEM", "SPI1_RX", "SPI1_TX", "USART1_TX"), requestNames());
    }

    @Test
    void synchronizationEnableFillsSignalsAndDisableStoresDefaults() {
        DmaPanel panel = tab(dma.getUI(), 0);
        select(panel, 0);
        DMASynchronizationPanel sync = synchronization(panel);
        UserDMARequest request = request("USART1_TX");

        sync.jCheckBoxSynchronizationEnable.doClick();
        assertTrue(sync.jComboBoxSynchronizationSignal.isEnabled());
        assertEquals(18, sync.jComboBoxSynchronizationSignal.getItemCount());
        sync.jComboBoxSynchronizationSignal.setSelectedItem("DMAMUX1 Channel 8 Event");
        sync.jComboBoxSynchronizationSignalPolarity.setSelectedItem("Rising Edge");
        sync.jCheckBoxEventEnable.doClick();
        assertEquals("HAL_DMAMUX1_SYNC_DMAMUX1_CH8_EVT", request.getRequestParameterValue("SyncSignalID"));
        assertSame(request("SPI1_RX"), request.getSyncTriggeringRequest());
        assertEquals("HAL_DMAMUX_SYNC_RISING", request.getRequestParameterValue("SyncPolarity"));
        assertEquals("ENABLE", request.getRequestParameterValue("EventEnable"));

        sync.jCheckBoxSynchronizationEnable.doClick();
        assertFalse(sync.jComboBoxSynchronizationSignal.isEnabled());
        assertEquals("HAL_DMAMUX1_SYNC_LPTIM1_OUT", request.getRequestParameterValue("SyncSignalID"));
        assertEquals("HAL_DMAMUX_SYNC_NO_EVENT", request.getRequestParameterValue("SyncPolarity"));
    }

    @Test
    void signalInErrorIsHiddenAndTheCurrentOneShowsInFuchsia() {
        DmaPanel panel = tab(dma.getUI(), 0);
        select(panel, 0);
        DMASynchronizationPanel sync = synchronization(panel);
        sync.jCheckBoxSynchronizationEnable.doClick();

        sync.jComboBoxSynchronizationSignal.setSelectedItem("EXTI0");
        assertEquals("LPTIM1 Output", sync.jComboBoxSynchronizationSignal.getSelectedItem());
        assertEquals(STGraphicChart.BlackFG.getColor(), sync.jComboBoxSynchronizationSignal.getForeground());

        request("USART1_TX").setRequestParameterValue("SyncSignalID", "HAL_DMAMUX1_SYNC_EXTI0");
        panel.update();
        assertEquals("EXTI0", sync.jComboBoxSynchronizationSignal.getSelectedItem());
        assertEquals(STGraphicChart.Fuchsia.getColor(), sync.jComboBoxSynchronizationSignal.getForeground());
        assertEquals("No pin carries EXTI0", sync.jComboBoxSynchronizationSignal.getToolTipText());
    }

    @Test
    void signalClosingAnEventCycleIsRefused() throws Exception {
        UserDMARequest spiRx = request("SPI1_RX");
        spiRx.setRequestParameterValue("SyncEnable", "ENABLE");
        spiRx.setSyncTriggeringRequest(request("USART1_TX"));
        DmaPanel panel = tab(dma.getUI(), 0);
        select(panel, 0);
        DMASynchronizationPanel sync = synchronization(panel);
        sync.jCheckBoxSynchronizationEnable.doClick();

        sync.jComboBoxSynchronizationSignal.setSelectedItem("DMAMUX1 Channel 8 Event");
        assertTrue(closeDialog().endsWith("It would create a triggering event cycle : USART1_TX -> SPI1_RX -> USART1_TX."));
        assertEquals("HAL_DMAMUX1_SYNC_LPTIM1_OUT", request("USART1_TX").getRequestParameterValue("SyncSignalID"));
        assertEquals(null, request("USART1_TX").getSyncTriggeringRequest());
    }

    @Test
    void requestNumberTakesDecimalAndHexAndRefusesOthers() throws Exception {
        DmaPanel panel = tab(dma.getUI(), 0);
        select(panel, 0);
        DMASynchronizationPanel sync = synchronization(panel);
        sync.jCheckBoxEventEnable.doClick();
        UserDMARequest request = request("USART1_TX");

        for (String typed : new String[] {"0", "0x", "0x1", "0x1F"}) {
            sync.jTextFieldSynchronizationRequestNumber.setText(typed);
            // The key event runs on the event thread, and the empty invokeAndWait waits until it
            // has been handled.
            SwingUtilities.invokeLater(() -> sync.keyReleased(new KeyEvent(sync.jTextFieldSynchronizationRequestNumber, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, typed.charAt(typed.length() - 1))));
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(List.of(Window.getWindows()).stream().anyMatch(window -> window instanceof JDialog && window.isShowing()), typed);
            assertEquals(typed, sync.jTextFieldSynchronizationRequestNumber.getText());
        }
        sync.jTextFieldSynchronizationRequestNumber.postActionEvent();
        assertEquals("31", request.getRequestParameterValue("SyncRequestNumber"));
        sync.jTextFieldSynchronizationRequestNumber.setText("12");
        sync.jTextFieldSynchronizationRequestNumber.postActionEvent();
        assertEquals("12", request.getRequestParameterValue("SyncRequestNumber"));

        for (String typed : new String[] {"40", "x1"}) {
            sync.jTextFieldSynchronizationRequestNumber.setText(typed);
            // Posted later because the error dialog is modal and would block this thread;
            // closeDialog polls for it instead.
            SwingUtilities.invokeLater(sync.jTextFieldSynchronizationRequestNumber::postActionEvent);
            String message = closeDialog();
            // 40 is past the upper bound of 32, and "x1" does not parse; in both cases the field
            // reverts to 12.
            assertEquals(typed.equals("40") ? "Value \"40\" not in allowed range [1 .. 32] for \"Request number\"!" : "Not a correct number!", message);
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("12", sync.jTextFieldSynchronizationRequestNumber.getText());
        }
        assertEquals("12", request.getRequestParameterValue("SyncRequestNumber"));
    }

    @Test
    void ipDmaSettingsPanelIsCachedWithItsStateAndEvents() {
        IP i2c1 = new IP("I2C1");
        assertFalse(provider.isCommonComponentSupported(i2c1));
        assertEquals("NOT_USED", provider.getCommonComponentState(i2c1));
        assertTrue(provider.isCommonComponentSupported(usart1));

        DmaPanel panel = (DmaPanel) provider.getCommonComponent(usart1);
        List<Object> events = new ArrayList<Object>();
        provider.getCommonComponentPropertyChangeFirer(usart1).addPropertyChangeListener("EventGuiTabStatusChanged", e -> events.add(e.getOldValue()));
        dmaService.addUserRequest("USART1_RX", "USART1");
        assertSame(panel, provider.getCommonComponent(usart1));
        assertEquals(2, findAll(panel, JTable.class).get(0).getRowCount());
        assertSame(request("USART1_TX"), panel.getSelectedRequest());
        assertEquals("CONFIGURED", provider.getCommonComponentState(usart1));

        synchronization(panel).jCheckBoxSynchronizationEnable.doClick();
        assertEquals(List.of("USART1"), events);
        putInError("USART1_RX");
        assertEquals("Error", provider.getCommonComponentState(usart1));
    }

    @Test
    void hostButtonsOnTheIpPanel() {
        DmaPanel panel = (DmaPanel) provider.getCommonComponent(usart1);
        ActionDoneListener host = provider.getActionDoneListener();
        add(panel, "USART1_RX");
        host.done(ActionDoneListener.CANCEL, usart1);
        assertEquals(List.of("SPI1_RX", "USART1_TX"), requestNames());

        add(panel, "USART1_RX");
        host.done(ActionDoneListener.APPLY, usart1);
        host.done(ActionDoneListener.CANCEL, usart1);
        assertEquals(List.of("SPI1_RX", "USART1_RX", "USART1_TX"), requestNames());

        synchronization(panel).jCheckBoxEventEnable.doClick();
        synchronization(panel).jTextFieldSynchronizationRequestNumber.setText("5");
        host.done(ActionDoneListener.OK, usart1);
        assertEquals("5", panel.getSelectedRequest().getRequestParameterValue("SyncRequestNumber"));

        dmaService.getUserRequests().remove(request("USART1_RX"));
        host.done(ActionDoneListener.UPDATE, usart1);
        assertEquals(1, findAll(panel, JTable.class).get(0).getRowCount());
        host.done(ActionDoneListener.CANCEL, usart1);
        assertEquals(List.of("SPI1_RX", "USART1_TX"), requestNames());

        host.done(ActionDoneListener.RESTORE, usart1);
        assertEquals(List.of("SPI1_RX"), requestNames());
    }

    @Test
    void configurationStateOfTheDmaIp() {
        dma.setConfigurationState();
        assertEquals("CONFIGURED", dma.getConfigurationState());
        putInError("SPI1_RX");
        dma.setConfigurationState();
        assertEquals("Error", dma.getConfigurationState());
        dmaService.getUserRequests().clear();
        dma.setConfigurationState();
        assertEquals("NOT_CONFIGURED", dma.getConfigurationState());
        dma.setIP(usart1);
        dma.setConfigurationState();
        assertEquals("NOT_USED", dma.getConfigurationState());
    }

    private String report(Dma plugin) throws Exception {
        // The report is written to memory and its text is extracted page by page, with pages
        // numbered from 1.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Example.writeReport(plugin, pdf);
        PdfReader reader = new PdfReader(pdf.toByteArray());
        String text = "";
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text += new PdfTextExtractor(reader).getTextFromPage(page);
        }
        return text;
    }

    @Test
    void reportListsTheRequestsAndTheirSettings() throws Exception {
        String text = report(dma);
        assertTrue(text.contains("USART1_TX DMA1_Stream0 Memory To Peripheral Low"), text);
        assertTrue(text.contains("SPI1_RX: DMA2_Stream0 DMA request Settings:"), text);
        // Splitting on the label gives one more piece than there are occurrences, so this checks
        // that the label appears exactly once.
        assertEquals(1, text.split("FIFO Threshold:").length - 1, text);
        assertTrue(text.contains("Memory Burst Size: Single"), text);
    }

    @Test
    void reportOfNothingConfiguredAndOfMdma() throws Exception {
        // An MDMA service with one controller and one SW request is added to the system's
        // services. Its report carries the MDMA title but not the request; an empty DMA service
        // reports nothing configured.
        DMAService mdmaService = new DMAService("MDMA", false);
        mdmaService.getControllers().add(new DMAController("MDMA", "MDMA", 1));
        mdmaService.addRequestName("SW", dmaService.getRequestParameters("MEMTOMEM"));
        mdmaService.addUserRequest("SW", "MDMA");
        MxSystem.getMxMcu().getDmaServices().add(mdmaService);
        dma.setIP(mdmaService);
        String text = report(dma);
        assertTrue(text.contains("MDMA configuration"), text);
        assertFalse(text.contains("SW"), text);

        dmaService.getUserRequests().clear();
        dma.setIP(dmaService);
        assertTrue(report(dma).contains("nothing configured in DMA service"));
    }

    @Test
    void extiPinChangeRefreshesTheSignalsWhileEnabled() {
        DmaPanel panel = (DmaPanel) provider.getCommonComponent(usart1);
        select(panel, 0);
        DMASynchronizationPanel sync = synchronization(panel);
        sync.jCheckBoxSynchronizationEnable.doClick();
        request("USART1_TX").setRequestParameterValue("SyncSignalID", "HAL_DMAMUX1_SYNC_EXTI0");
        panel.update();

        MxSystem.getMxMcu().setPinSignal("PA1", new Signal("USART1_TX"));
        dma.onDisable();
        MxSystem.getMxMcu().setPinSignal("PA0", new Signal("EXTI0"));
        assertEquals(STGraphicChart.Fuchsia.getColor(), sync.jComboBoxSynchronizationSignal.getForeground());

        dma.onEnable();
        MxSystem.getMxMcu().setPinSignal("PB0", new Signal("EXTI0"));
        assertEquals(STGraphicChart.BlackFG.getColor(), sync.jComboBoxSynchronizationSignal.getForeground());
    }

    @Test
    void deletedRequestRecomputesTheStateOfItsDma() {
        dma.setConfigurationState();
        putInError("USART1_TX");
        MxSystem.getMxSystem().firePropertyChange("EventGuiDmaDelete", "BDMA", null);
        assertEquals("CONFIGURED", dma.getConfigurationState());

        putInError("SPI1_RX");
        DmaPanel panel = tab(dma.getUI(), 0);
        select(panel, 0);
        button(panel, "Delete").doClick();
        assertEquals("Error", dma.getConfigurationState());
    }

    @Test
    void closingTheWindowKeepsWhatWasTypedOnEveryTab() {
        Component ui = dma.getUI();
        for (int i = 0; i < 2; i++) {
            select(tab(ui, i), 0);
            synchronization(tab(ui, i)).jCheckBoxEventEnable.doClick();
            synchronization(tab(ui, i)).jTextFieldSynchronizationRequestNumber.setText("" + (7 + i));
        }
        dma.clearGraphicListeners(ui);
        assertEquals("7", request("USART1_TX").getRequestParameterValue("SyncRequestNumber"));
        assertEquals("8", request("SPI1_RX").getRequestParameterValue("SyncRequestNumber"));
    }
}
