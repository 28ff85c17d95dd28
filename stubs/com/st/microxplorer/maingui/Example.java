// Stands in for the host program: builds a small sample MCU, loads the DMA plug-in as the host
// does, and shows its window with USART1's DMA Settings, or writes its PDF report.
package com.st.microxplorer.maingui;

import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.DMAController;
import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxMcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.dma.Dma;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class Example {

    /**
     * A parameter from its values and their comments, by pairs; the first value is the default.
     */
    private static RefParameter param(String name, String comment, String... valuesAndComments) {
        RefParameter param = new RefParameter(name, comment, "list", valuesAndComments[0], 0, 0);
        for (int i = 0; i < valuesAndComments.length; i += 2) {
            param.getPossibleValues().add(new RefParameter.ParamValue(valuesAndComments[i], valuesAndComments[i + 1], "", ""));
        }
        return param;
    }

    /**
     * Builds the sample MCU, makes it the system's MCU and returns its DMA service: two
     * controllers of eight streams behind a DMAMUX, and two requests configured.
     */
    public static DMAService sampleMcu() {
        DMAService dma = new DMAService("DMA", true);
        dma.getControllers().add(new DMAController("DMA1", "DMA1", 8));
        dma.getControllers().add(new DMAController("DMA2", "DMA2", 8));

        RefParameter memBurst = param("MemBurst", "Memory Burst Size", "DMA_MBURST_SINGLE", "Single", "DMA_MBURST_INC8", "8 Increment");
        memBurst.getPossibleValues().add(new RefParameter.ParamValue("DMA_MBURST_INC4", "4 Increment", "FIFOThreshold=DMA_FIFO_THRESHOLD_FULL", ""));
        List<RefParameter> settings = Arrays.asList(
                param("Priority", "Priority", "DMA_PRIORITY_LOW", "Low", "DMA_PRIORITY_MEDIUM", "Medium", "DMA_PRIORITY_HIGH", "High"),
                param("Mode", "Mode", "DMA_NORMAL", "Normal", "DMA_CIRCULAR", "Circular"),
                param("PeriphInc", "Peripheral Increment", "DMA_PINC_DISABLE", "Disable", "DMA_PINC_ENABLE", "Enable"),
                param("MemInc", "Memory Increment", "DMA_MINC_ENABLE", "Enable", "DMA_MINC_DISABLE", "Disable"),
                param("PeriphDataAlignment", "Peripheral Data Width", "DMA_PDATAALIGN_BYTE", "Byte", "DMA_PDATAALIGN_WORD", "Word"),
                param("MemDataAlignment", "Memory Data Width", "DMA_MDATAALIGN_BYTE", "Byte", "DMA_MDATAALIGN_WORD", "Word"),
                param("FIFOMode", "Use Fifo", "DMA_FIFOMODE_DISABLE", "Disable", "DMA_FIFOMODE_ENABLE", "Enable"),
                param("FIFOThreshold", "Fifo Threshold", "DMA_FIFO_THRESHOLD_HALFFULL", "Half Full", "DMA_FIFO_THRESHOLD_FULL", "Full"),
                param("PeriphBurst", "Peripheral Burst Size", "DMA_PBURST_SINGLE", "Single", "DMA_PBURST_INC4", "4 Increment"),
                memBurst);

        RefParameter signal = param("SyncSignalID", "Synchronization signal", "HAL_DMAMUX1_SYNC_LPTIM1_OUT", "LPTIM1 Output");
        signal.getPossibleValues().add(new RefParameter.ParamValue("HAL_DMAMUX1_SYNC_EXTI0", "EXTI0", "!EXTI0", "-No pin carries EXTI0"));
        for (int channel = 0; channel < 16; channel++) {
            signal.getPossibleValues().add(new RefParameter.ParamValue("HAL_DMAMUX1_SYNC_DMAMUX1_CH" + channel + "_EVT", "DMAMUX1 Channel " + channel + " Event", "", ""));
        }
        List<RefParameter> peripheral = new ArrayList<RefParameter>();
        peripheral.add(param("Direction", "Direction", "DMA_PERIPH_TO_MEMORY", "Peripheral To Memory", "DMA_MEMORY_TO_PERIPH", "Memory To Peripheral"));
        peripheral.addAll(settings);
        peripheral.addAll(Arrays.asList(signal,
                param("SyncPolarity", "Signal polarity", "HAL_DMAMUX_SYNC_NO_EVENT", "No Event", "HAL_DMAMUX_SYNC_RISING", "Rising Edge", "HAL_DMAMUX_SYNC_FALLING", "Falling Edge"),
                param("SyncEnable", "Synchronization enable", "DISABLE", "Disable", "ENABLE", "Enable"),
                param("EventEnable", "Event enable", "DISABLE", "Disable", "ENABLE", "Enable"),
                new RefParameter("SyncRequestNumber", "Request number", "integer", "1", 1, 32)));
        List<RefParameter> memToMem = new ArrayList<RefParameter>();
        memToMem.add(param("Direction", "Direction", "DMA_MEMORY_TO_MEMORY", "Memory To Memory"));
        memToMem.addAll(settings);

        for (String requestName : new String[] {"USART1_RX", "USART1_TX", "SPI1_RX", "SPI1_TX"}) {
            dma.addRequestName(requestName, peripheral);
        }
        dma.addRequestName("MEMTOMEM", memToMem);

        // As a saved project would have them.
        dma.addUserRequest("USART1_TX", "DMA1").setRequestParameterValue("Direction", "DMA_MEMORY_TO_PERIPH");
        UserDMARequest spiRx = dma.addUserRequest("SPI1_RX", "DMA2");
        spiRx.setRequestParameterValue("Priority", "DMA_PRIORITY_HIGH");
        spiRx.setRequestParameterValue("FIFOMode", "DMA_FIFOMODE_ENABLE");

        MxMcu mcu = new MxMcu();
        mcu.getDmaServices().add(dma);
        MxSystem.setMxMcu(mcu);
        return dma;
    }

    /**
     * Writes the DMA chapter of the PDF report, as the host does for the plug-in, and closes the
     * stream.
     */
    public static void writeReport(Dma dma, OutputStream out) throws Exception {
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        Chapter chapter = new Chapter(new Paragraph("DMA"), 1);
        dma.getReport(chapter);
        document.add(chapter);
        document.close();
    }

    /**
     * Without argument, shows the DMA window and USART1's DMA Settings with the host's buttons;
     * with a file name, writes the DMA chapter of the PDF report there.
     */
    public static void main(String[] args) throws Exception {
        DMAService dmaService = sampleMcu();
        IP usart1 = new IP("USART1");
        Dma dma = new Dma();
        dma.setIP(dmaService);
        dma.onEnable();

        if (args.length > 0) {
            writeReport(dma, new FileOutputStream(args[0]));
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("DMA plug-in example");
            dma.setParent(frame);
            CommonComponentProvider provider = CommonComponent.getProvider("DMA");
            JPanel ipPanel = new JPanel(new BorderLayout());
            ipPanel.setBorder(BorderFactory.createTitledBorder("USART1: DMA Settings"));
            ipPanel.add(provider.getCommonComponent(usart1), BorderLayout.CENTER);
            JLabel state = new JLabel();
            Runnable showState = () -> {
                dma.setConfigurationState();
                state.setText("DMA: " + dma.getConfigurationState() + ", USART1: " + provider.getCommonComponentState(usart1));
            };
            provider.getCommonComponentPropertyChangeFirer(usart1).addPropertyChangeListener("EventGuiTabStatusChanged", e -> showState.run());
            JPanel buttons = new JPanel();
            for (String action : new String[] {ActionDoneListener.OK, ActionDoneListener.APPLY, ActionDoneListener.CANCEL, ActionDoneListener.RESTORE}) {
                JButton button = new JButton(action);
                button.addActionListener(e -> {
                    provider.getActionDoneListener().done(action, usart1);
                    showState.run();
                });
                buttons.add(button);
            }
            buttons.add(state);
            showState.run();
            ipPanel.add(buttons, BorderLayout.SOUTH);

            frame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dma.getUI(), ipPanel));
            // Closing the window keeps what was typed, as the host does.
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    dma.clearGraphicListeners(null);
                }
            });
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(1700, 800);
            frame.setVisible(true);
        });
    }
}
