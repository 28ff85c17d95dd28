/*
 * Shows, in a table, the DMA requests that every service of the set holds under one panel id.
 * Below the table it shows the editable settings of the selected request, next to a
 * synchronization panel. update rebuilds the table, the add combo and the settings from the
 * services, and it keeps the selection by request name; a selection change then redraws the
 * settings through selectionChanged. Add, Delete and each settings combo write straight into the
 * services and fire EventGuiTabStatusChanged with the panel id as the old value. cancel puts back
 * the copy of the requests taken at creation, Apply and OK.
 */
package com.st.microxplorer.plugins.ip.dma;

import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.DMAServiceSet;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The DMA requests that a panel id covers (a controller, the merged or a gathered controller name,
 * the memory-to-memory tab or an IP), the settings of the selected request and its
 * synchronization settings.
 */
public class DmaPanel extends JPanel implements ActionListener, ListSelectionListener, PropertyChangeListener {

    /**
     * Used only to report a failure while building the synchronization panel.
     */
    final static Logger log = LogManager.getLogger(DmaPanel.class.getName());
    /**
     * The parameters that the synchronization panel shows, left out of the settings.
     */
    private static final List<String> synchronizationParameters = Arrays.asList("SyncSignalID", "SyncPolarity", "SyncEnable", "EventEnable", "SyncRequestNumber");
    /**
     * Key that picks, in every service of the set, this panel's user requests and the request
     * names it may add; it is also the old value of the status events this panel fires.
     */
    String panelId;
    /**
     * No request generator panel is part of this plug-in: the field stays null.
     */
    DMASynchronizationPanel generatorPanel = null;
    /**
     * Handed to the synchronization panel; the table and the add combo read from dmaSet instead.
     */
    private DMAService dmaService;
    private DMAServiceSet dmaSet;
    /**
     * Holds the table's rows in the same order, so a selected row index is an index into this
     * list; update replaces it on every call.
     */
    private List<UserDMARequest> requests = new ArrayList<UserDMARequest>();
    /**
     * Filled by resetPreviousdmaRequests and read only by cancel.
     */
    private List<UserDMARequest> previousRequests = new ArrayList<UserDMARequest>();
    /**
     * Set on each selection change, after the synchronization panel's refresh has run.
     */
    private UserDMARequest lastSelectedRequest;
    /**
     * True while update rebuilds the table, so that clearing and reselecting rows do not each
     * redraw the settings through valueChanged.
     */
    private boolean updateInProgress = false;

    /**
     * Creates new form DmaPanel
     */
    public DmaPanel(DMAService dmaService, DMAServiceSet dmaSet, String panelId) {
        this.dmaService = dmaService;
        this.dmaSet = dmaSet;
        this.panelId = panelId;

        initComponents();

        // Listeners are added only after initComponents has created the widgets, and the snapshot
        // is taken before the first update so that Cancel can return to the state at creation.
        jButtonAdd.addActionListener(this);
        jButtonDelete.addActionListener(this);
        jTableRequests.getSelectionModel().addListSelectionListener(this);
        synchronizationPanel.addPropertyChangeListener("EventGuiTabStatusChanged", this);

        resetPreviousdmaRequests();
        update();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jComboBoxRequestName = new JComboBox<String>();
        jButtonAdd = new JButton("Add");
        jButtonDelete = new JButton("Delete");
        jTableRequests = new JTable(new DefaultTableModel(new Object[] {"DMA request", "Stream", "Direction", "Priority"}, 0));
        jPanelSettings = new JPanel(new GridBagLayout());
        try {
            synchronizationPanel = new DMASynchronizationPanel(this, dmaService);
        } catch (AWTException ex) {
            log.fatal("Exception caught", ex);
        }

        // The table only shows the requests: they are changed below it.
        jTableRequests.setDefaultEditor(Object.class, null);
        jTableRequests.setPreferredScrollableViewportSize(new Dimension(450, 120));
        jPanelSettings.setBorder(BorderFactory.createTitledBorder("DMA Request Settings"));

        JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanelButtons.add(jComboBoxRequestName);
        jPanelButtons.add(jButtonAdd);
        jPanelButtons.add(jButtonDelete);

        // Settings and synchronization share the bottom row in two equal columns.
        JPanel jPanelBottom = new JPanel(new GridLayout(1, 2));
        jPanelBottom.add(jPanelSettings);
        jPanelBottom.add(synchronizationPanel);

        setLayout(new BorderLayout());
        // The button row is added first, so the request name combo is the first combo met when
        // walking this panel's components.
        add(jPanelButtons, BorderLayout.NORTH);
        add(new JScrollPane(jTableRequests), BorderLayout.CENTER);
        add(jPanelBottom, BorderLayout.SOUTH);
    }

    public String getPanelId() {
        return panelId;
    }

    public UserDMARequest getSelectedRequest() {
        // -1 when nothing is selected; with several rows selected, JTable gives the lowest one.
        int row = jTableRequests.getSelectedRow();
        return row == -1 ? null : requests.get(row);
    }

    public UserDMARequest getLastSelectedRequest() {
        return lastSelectedRequest;
    }

    public void updateLastRequest() {
        lastSelectedRequest = getSelectedRequest();
    }

    public boolean mutipleRequestSelection() {
        return jTableRequests.getSelectedRowCount() > 1;
    }

    public boolean displaySynchronization() {
        // Passes the first selected request, which is null when no row is selected.
        return synchronizationPanel.isAvailable(getSelectedRequest());
    }

    private List<UserDMARequest> getUserRequests() {
        List<UserDMARequest> panelRequests = new ArrayList<UserDMARequest>();
        // Appends each service's requests in the set's order, so the table lists them service by
        // service.
        for (DMAService dma : dmaSet) {
            panelRequests.addAll(dma.getUserRequests(panelId));
        }
        return panelRequests;
    }

    private List<UserDMARequest> getSelectedRequests() {
        List<UserDMARequest> selectedRequests = new ArrayList<UserDMARequest>();
        // JTable returns the selected rows in ascending order.
        for (int row : jTableRequests.getSelectedRows()) {
            selectedRequests.add(requests.get(row));
        }
        return selectedRequests;
    }

    /**
     * Selects the requests by name: after Cancel the requests are copies of the saved ones.
     */
    private void select(List<UserDMARequest> selectedRequests) {
        // Clears first so that names no longer in the list end up unselected; a name found on
        // several rows selects each of those rows.
        jTableRequests.clearSelection();
        for (int row = 0; row < requests.size(); row++) {
            for (UserDMARequest request : selectedRequests) {
                if (request.getRequestName().equals(requests.get(row).getRequestName())) {
                    jTableRequests.addRowSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Reloads the requests, the names that can be added and the settings from the model.
     */
    public void update() {
        // Read before the rows are emptied, because clearing the model drops the selection.
        List<UserDMARequest> selectedRequests = getSelectedRequests();
        updateInProgress = true;
        requests = getUserRequests();
        DefaultTableModel model = (DefaultTableModel) jTableRequests.getModel();
        model.setRowCount(0);
        for (UserDMARequest request : requests) {
            model.addRow(new Object[] {request.getRequestName(), request.getFlowName(),
                request.getComment("Direction", request.getRequestParameterValue("Direction")),
                request.getComment("Priority", request.getRequestParameterValue("Priority"))});
        }
        // Example: if USART1_TX was on row 0 and the reload puts it on row 1, row 1 is the one
        // selected.
        select(selectedRequests);

        // The add combo lists every name that any service offers for this panel id, and Add is
        // disabled when none is offered.
        List<String> names = new ArrayList<String>();
        for (DMAService dma : dmaSet) {
            names.addAll(dma.getRequestNames(panelId));
        }
        jComboBoxRequestName.setModel(new DefaultComboBoxModel<String>(names.toArray(new String[0])));
        jButtonAdd.setEnabled(!names.isEmpty());
        // Cleared before selectionChanged so that the settings are redrawn once, for the restored
        // selection.
        updateInProgress = false;
        selectionChanged();
    }

    public void updateAndSelect() {
        update();
        // Selecting row 0 here fires valueChanged with updateInProgress false, which redraws the
        // settings for that row.
        if (getSelectedRequest() == null && !requests.isEmpty()) {
            jTableRequests.setRowSelectionInterval(0, 0);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a drag is handled, and none while update is rebuilding.
        if (!e.getValueIsAdjusting() && !updateInProgress) {
            selectionChanged();
        }
    }

    private void selectionChanged() {
        // The synchronization panel saves what was typed for the last request before it shows the
        // selected one, so its refresh runs before updateLastRequest.
        synchronizationPanel.refresh();
        updateLastRequest();
        // Delete stays disabled until a row is selected.
        jButtonDelete.setEnabled(getSelectedRequest() != null);

        // One label and one combo of the possible values' comments per setting of the request.
        jPanelSettings.removeAll();
        UserDMARequest request = getSelectedRequest();
        if (request != null) {
            GridBagConstraints c1 = new GridBagConstraints();
            // One grid row per shown parameter, with the label in column 0 and the combo in column
            // 1.
            c1.gridy = 0;
            c1.anchor = GridBagConstraints.LINE_START;
            c1.insets = new Insets(5, 5, 5, 5);
            for (RefParameter param : request.getRequestParameters()) {
                // Synchronization parameters are edited in the synchronization panel, so they are
                // left out here.
                if (!synchronizationParameters.contains(param.getName())) {
                    JComboBox<String> combo = new JComboBox<String>();
                    for (RefParameter.ParamValue paramValue : param.getPossibleValues()) {
                        combo.addItem(paramValue.getComment());
                    }
                    // The value is selected before the listener is added, so filling the combo
                    // writes nothing back to the request.
                    combo.setSelectedItem(param.getComment(request.getRequestParameterValue(param.getName())));
                    // actionPerformed finds the parameter through this name.
                    combo.setName(param.getName());
                    combo.addActionListener(this);
                    c1.gridx = 0;
                    jPanelSettings.add(new JLabel(param.getComment()), c1);
                    c1.gridx = 1;
                    jPanelSettings.add(combo, c1);
                    c1.gridy++;
                }
            }
        }
        // Needed after removeAll and add on a panel already on screen, so that layout and painting
        // follow the new content.
        jPanelSettings.revalidate();
        jPanelSettings.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(jButtonAdd)) {
            String requestName = (String) jComboBoxRequestName.getSelectedItem();
            // Only a service that offers the name tries to add it; the first one that returns a
            // request wins and the loop stops, so one click adds at most one request.
            for (DMAService dma : dmaSet) {
                // No request is added when the controllers have no free stream.
                UserDMARequest request = dma.getRequestNames(panelId).contains(requestName) ? dma.addUserRequest(requestName, panelId) : null;
                if (request != null) {
                    // The new request is selected after the reload; that selection fires
                    // valueChanged, which shows its settings.
                    update();
                    select(Arrays.asList(request));
                    // The new value is a fixed text, and listeners take the panel id from the old
                    // value.
                    firePropertyChange("EventGuiTabStatusChanged", panelId, "Never Mind");
                    break;
                }
            }
        } else if (e.getSource().equals(jButtonDelete)) {
            deleteRequests(getSelectedRequests());
        } else {
            // A settings combo, named after its parameter.
            JComboBox<?> combo = (JComboBox<?>) e.getSource();
            UserDMARequest request = getSelectedRequest();
            // Combos show comments, so the chosen comment is mapped back to the value whose
            // comment equals it, and nothing is written when none matches. Example: choosing High
            // for Priority stores DMA_PRIORITY_HIGH.
            for (RefParameter.ParamValue paramValue : request.getRequestParameter(combo.getName()).getPossibleValues()) {
                if (paramValue.getComment().equals(combo.getSelectedItem())) {
                    request.setRequestParameterValue(combo.getName(), paramValue.getValue());
                }
            }
            // Rebuilds the table's Direction and Priority texts and the settings panel, replacing
            // the combo that raised this event.
            update();
            firePropertyChange("EventGuiTabStatusChanged", panelId, "Never Mind");
        }
    }

    private void deleteRequests(List<UserDMARequest> deletedRequests) {
        for (UserDMARequest request : deletedRequests) {
            // Removes the request from the list of the service it belongs to, and fires one system
            // deletion event naming that service's instance.
            request.dma.getUserRequests().remove(request);
            MxSystem.getMxSystem().firePropertyChange("EventGuiDmaDelete", request.dma.getInstanceName(), null);
        }
        // One reload after all removals.
        update();
        firePropertyChange("EventGuiTabStatusChanged", panelId, "Never Mind");
    }

    /**
     * Passes on the synchronization panel's status changes to whoever listens on this panel.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    /**
     * Keeps a copy of the panel's requests and their values: the state that Cancel returns to.
     */
    public void resetPreviousdmaRequests() {
        // Built from every service of the set for this panel id, as a new list each time.
        previousRequests = new ArrayList<UserDMARequest>();
        for (UserDMARequest request : getUserRequests()) {
            previousRequests.add(new UserDMARequest(request));
        }
    }

    public void apply() {
        // The snapshot is taken after the synchronization panel's apply, so it holds the state
        // after that call.
        synchronizationPanel.apply();
        resetPreviousdmaRequests();
    }

    public void ok() {
        synchronizationPanel.ok();
        resetPreviousdmaRequests();
    }

    /**
     * Puts the requests back as the copy has them; the view is refreshed when this panel is on
     * show.
     */
    public void cancel(boolean visible) {
        // Every current request of this panel is taken out of its service, then a new copy of each
        // saved request is put in. The saved objects are never inserted themselves, so a later
        // cancel starts from them again.
        for (UserDMARequest request : getUserRequests()) {
            request.dma.getUserRequests().remove(request);
        }
        for (UserDMARequest request : previousRequests) {
            request.dma.getUserRequests().add(new UserDMARequest(request));
        }
        if (visible) {
            update();
        }
    }

    /**
     * Nothing configured is the default.
     */
    public void restoreDefault() {
        // Going through deleteRequests fires one deletion event per request and reloads the table
        // once.
        deleteRequests(getUserRequests());
    }

    public void handleChangePinExtiSignal() {
        // Only the synchronization panel is refreshed; the table and the settings stay as they
        // are.
        synchronizationPanel.refresh();
    }

    // Variables declaration
    private JButton jButtonAdd;
    private JButton jButtonDelete;
    private JComboBox<String> jComboBoxRequestName;
    private JPanel jPanelSettings;
    private JTable jTableRequests;
    private DMASynchronizationPanel synchronizationPanel;
    // End of variables declaration
}
