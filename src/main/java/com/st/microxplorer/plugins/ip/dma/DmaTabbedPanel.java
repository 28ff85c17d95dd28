/*
 * Shows one DmaPanel per tab above Apply and Cancel buttons. Apply applies every tab, and Cancel
 * cancels every tab while telling each one whether it is the selected tab. The selected index is
 * stored in ToolPreferences under a key built from the service name. restoreSelectedTab reads that
 * index and only then attaches the change listener, so every later tab switch refreshes the new
 * panel and saves its index. Tab icons show per-panel configuration errors and are recomputed
 * whenever a tab is added.
 */
package com.st.microxplorer.plugins.ip.dma;

import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.DMAService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Display All DMA controller in a single pane
 */
public class DmaTabbedPanel extends JPanel implements ActionListener, ChangeListener {

    final static Logger log = LogManager.getLogger(DmaTabbedPanel.class.getName());
    private Window parent;
    private Dma dma;
    private DMAService dmaService;

    /**
     * Creates new form DmaTabbedPanel
     */
    public DmaTabbedPanel(Window parent, Dma dmaPlugin) {
        this.parent = parent;
        dma = dmaPlugin;
        // The cast assumes the plugin's IP is a DMAService, which Dma.getUI checks before building
        // this panel.
        dmaService = (DMAService) dma.getIP();

        initComponents();

        // Both buttons share actionPerformed, which tells them apart by event source.
        jButtonCancel.addActionListener(this);
        jButtonApply.addActionListener(this);
    }

    /**
     * Add a tab
     *
     * @param controllerName The tab name
     * @param panel the panel to associate with the tab
     */
    public void addTab(String controllerName, DmaPanel panel) {
        jTabbedPaneDma.add(controllerName, panel);
        // The minimum size only grows, so the pane can always fit the largest tab added so far.
        updateMinimumSize(panel);
        // Every icon is recomputed on each add, not just the new tab's.
        updateTabIcons();
    }

    /**
     * Set an icon to each tab in order to display if the controller has a
     * configuration issue
     */
    private void updateTabIcons() {

        if (!(dma.getIP() instanceof DMAService)) {
            return;
        }

        for (int i = 0; i < jTabbedPaneDma.getTabCount(); i++) {

            Component panel = jTabbedPaneDma.getComponentAt(i);
            if (panel instanceof DmaPanel) {

                DmaPanel dmaPanel = (DmaPanel) panel;

                // Errors are checked under the panel id, which is a controller name or MemToMem,
                // not the tab title.
                if (dmaService.configurationError(dmaPanel.getPanelId())) {
                    jTabbedPaneDma.setIconAt(i, IconsList.ConfigIssue.getIcon(STGuiConst.resizeInt(16.0)));
                } else {
                    jTabbedPaneDma.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
                }
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents

        int hGap = 6;
        // Each button cell gets half of these gaps on every side: 10 pixels above and below, 3
        // pixels left and right.
        int vGap = 20;

        jTabbedPaneDma = new JTabbedPane();
        jButtonPanel = new JPanel();
        jButtonCancel = new JButton();
        jButtonApply = new JButton();

        setLayout(new BorderLayout());

        add(jTabbedPaneDma, BorderLayout.CENTER);
        add(jButtonPanel, BorderLayout.SOUTH);

        jButtonCancel.setText("Cancel");

        jButtonApply.setText("Apply");
        // Giving Apply the preferred size of Cancel makes both buttons the same width.
        jButtonApply.setPreferredSize(jButtonCancel.getPreferredSize());

        jButtonPanel.setLayout(new GridBagLayout());

        Component filler = Box.createRigidArea(new Dimension(1, 1));

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.gridwidth = 1;
        c1.gridheight = 1;
        // The filler is the only cell with horizontal weight, so it takes all spare width and
        // pushes the buttons to the right.
        c1.weightx = 1;
        c1.weighty = 0;
        c1.fill = GridBagConstraints.NONE;
        c1.anchor = GridBagConstraints.CENTER;
        c1.insets = new Insets(vGap / 2, hGap / 2, vGap / 2, hGap / 2);
        jButtonPanel.add(filler, c1);

        c1.gridx++;
        c1.weightx = 0;
        jButtonPanel.add(jButtonApply, c1);
        c1.gridx++;
        // A 10-pixel strut separates the two buttons, and a 5-pixel strut after Cancel keeps it
        // off the edge.
        jButtonPanel.add(Box.createHorizontalStrut(10), c1);
        c1.gridx++;
        jButtonPanel.add(jButtonCancel, c1);
        c1.gridx++;
        jButtonPanel.add(Box.createHorizontalStrut(5), c1);
    }//GEN-END:initComponents

    /**
     * Set the parent window
     *
     * @param parent The parent window
     */
    public void setParent(Window parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // need to apply the settings on each sub-plugin
        // check if the event comes from a plugin
        for (int i = 0; i < jTabbedPaneDma.getTabCount(); i++) {

            Component panel = jTabbedPaneDma.getComponentAt(i);
            if (panel instanceof DmaPanel) {

                if (e.getSource().equals(jButtonCancel)) {

                    // Only the panel on the selected tab receives true when cancelled.
                    int selectedIndex = jTabbedPaneDma.getSelectedIndex();

                    ((DmaPanel) panel).cancel(i == selectedIndex);
                } else if (e.getSource().equals(jButtonApply)) {
                    ((DmaPanel) panel).apply();

                }
            }

        }

        return;
    }

    public void handleChangePinExtiSignal() {
        for (int i = 0; i < jTabbedPaneDma.getTabCount(); i++) {
            Component component = jTabbedPaneDma.getComponentAt(i);

            if (component instanceof DmaPanel) {
                DmaPanel panel = (DmaPanel) component;

                panel.handleChangePinExtiSignal();
            }
        }
    }

    private void saveSelectedTab() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        // The key has the form "stm_microxplorer.<service name> TabSelectedIndex". The index is
        // stored as text and is -1 when no tab is selected.
        prefs.writeString("stm_microxplorer." + dmaService.getName() + " TabSelectedIndex", "" + jTabbedPaneDma.getSelectedIndex());
    }

    protected void restoreSelectedTab() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        try {
            // A saved -1 selects the first tab. An unparsable value, or an index past the tab
            // count (JTabbedPane throws), falls into the catch and leaves the default selection.
            int tabIndex = Integer.parseInt(prefs.readString("stm_microxplorer." + dmaService.getName() + " TabSelectedIndex", null));
            if (tabIndex == -1) {
                jTabbedPaneDma.setSelectedIndex(0);
            } else {
                jTabbedPaneDma.setSelectedIndex(tabIndex);
            }
            // Removing before adding keeps the listener registered once, even if this method runs
            // again. Both paths attach it.
            jTabbedPaneDma.removeChangeListener(this);
            jTabbedPaneDma.addChangeListener(this);
        } catch (Exception e) {
            log.info("Cannot restore the selected Tab for " + dmaService.getName());
            jTabbedPaneDma.removeChangeListener(this);
            jTabbedPaneDma.addChangeListener(this);
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        ((DmaPanel) jTabbedPaneDma.getSelectedComponent()).update();
        saveSelectedTab();
    }

    private void updateMinimumSize(DmaPanel content) {
        Dimension cur = this.getMinimumSize();
        Dimension contentSize = content.getMinimumSize();

        // Each dimension keeps its larger value. For example, a current 300x200 and a content
        // 400x150 give a minimum of 400x200.
        this.setMinimumSize(new Dimension(Math.max(cur.width, contentSize.width), Math.max(cur.height, contentSize.height)));
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonApply;
    private JButton jButtonCancel;
    private JPanel jButtonPanel;
    private JTabbedPane jTabbedPaneDma;
    // End of variables declaration//GEN-END:variables

    void clear() {
        // Each DmaPanel tab is committed with ok(), and other components are skipped.
        Component[] components = jTabbedPaneDma.getComponents();

        for (Component comp : components) {
            if (comp instanceof DmaPanel) {
                DmaPanel panel = (DmaPanel) comp;
                panel.ok();
            }
        }
    }
}
