/*
 * Swing panel that edits the synchronization settings of the DMA request selected in an owning
 * panel: a sync enable checkbox, signal and polarity combos, an event enable checkbox and a
 * request-number text field. Each widget is mapped to a request parameter key. refresh reads the
 * selected request to enable, fill and select the widgets, and the listeners write widget values
 * back through the setValue overloads. The refreshInProgress flag keeps the action events raised
 * while refresh refills widgets from being written back. Request-number text is checked on key
 * release, Enter and focus loss, and it is saved to the last selected request on apply, ok and
 * refresh.
 */
package com.st.microxplorer.plugins.ip.dma;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.DMAMuxService;
import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.UserDMARequest;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DMASynchronizationPanel extends JPanel implements ActionListener, FocusListener, KeyListener
{
    /**
     * These are static, so they are shared by every instance of this panel. focusGained records
     * them, and focusLost uses them to put back the previous text when the new text is invalid.
     */
    private static UserDMARequest lastRequest;
    private static String lastValue;

    /**
     * The owning panel supplies the selected and last selected requests, the multiple-selection
     * flag, panelId and the generator panel. The getters below return null or false when it is
     * null.
     */
    DmaPanel dmaPanel;
    DMAService dmaService;

    JLabel jLabelSynchronizationSignal;
    JComboBox jComboBoxSynchronizationSignal;
    JLabel jLabelSynchronizationSignalPolarity;
    JComboBox jComboBoxSynchronizationSignalPolarity;
    JLabel jLabelSynchronizationEnable;
    JCheckBox jCheckBoxSynchronizationEnable;
    JLabel jLabelEventEnable;
    JCheckBox jCheckBoxEventEnable;
    JLabel jLabelSynchronizationRequestNumber;
    JTextField jTextFieldSynchronizationRequestNumber;

    private final int hGap = 10;
    private final int vGap = 10;

    /**
     * Set for the whole of refresh, so that actionPerformed ignores the events fired by
     * removeAllItems, addItem and setSelected. It also stops refresh from re-entering itself,
     * since actionPerformed calls refresh.
     */
    private boolean refreshInProgress = false;
    /**
     * Stops a second error dialog from opening while one is already showing, for example when a
     * focus change caused by the first dialog triggers another check.
     */
    boolean errorInProgress = false;

    /**
     * Maps a request parameter key to its widget. The setters use it forward, and the focus and
     * key listeners search it in reverse to find the key of a text field.
     */
    private Map<String,JComponent> parameterComponentMap;
    /**
     * Single blank item used as the initial content of the signal combo.
     */
    private final String[] emptySelect = new String[] {""};

    /**
     * Lays out a two-column grid with labels in column 0 and editors in column 1. The rows, from
     * top to bottom, are sync enable, signal, polarity, event enable and request number.
     * addComponent can only throw here if the layout is not a GridBagLayout, and setLayout below
     * rules that out.
     */
    public DMASynchronizationPanel(DmaPanel dmaPanel, DMAService dmaService) throws AWTException
    {
        this.dmaPanel = dmaPanel;
        this.dmaService = dmaService;

        setLayout (new GridBagLayout());
        setBorder (BorderFactory.createTitledBorder("DMA Request Synchronization Settings"));

        jLabelSynchronizationSignal = new JLabel("Synchronization signal", SwingConstants.LEFT);
        jComboBoxSynchronizationSignal = new SelectComboBox(-1, -1, emptySelect);
        jComboBoxSynchronizationSignal.setPreferredSize(new Dimension(GuiConstants.Combo_WidthCte, GuiConstants.Combo_HeightCte));
        jComboBoxSynchronizationSignal.addActionListener(this);
        jComboBoxSynchronizationSignal.setName("Synchronization signal");
        // A 5-pixel margin on each side of every grid cell. The same Insets object is passed for
        // every cell.
        Insets insets = new Insets(5, 5, 5, 5);

        jLabelSynchronizationSignalPolarity = new JLabel("Signal polarity", SwingConstants.LEFT);
        jComboBoxSynchronizationSignalPolarity = new JComboBox();
        jComboBoxSynchronizationSignalPolarity.setPreferredSize(new Dimension(GuiConstants.Combo_WidthCte, GuiConstants.Combo_HeightCte));
        jComboBoxSynchronizationSignalPolarity.addActionListener(this);
        jComboBoxSynchronizationSignalPolarity.setName("Signal polarity");

        jLabelSynchronizationEnable = new JLabel("Enable synchronization", SwingConstants.LEFT);
        jCheckBoxSynchronizationEnable = new JCheckBox();
        jCheckBoxSynchronizationEnable.addActionListener(this);
        jCheckBoxSynchronizationEnable.setName("Signal polarity");

        jLabelEventEnable = new JLabel("Enable event", SwingConstants.LEFT);
        jCheckBoxEventEnable = new JCheckBox();
        jCheckBoxEventEnable.addActionListener(this);
        jCheckBoxEventEnable.setName("Signal polarity");

        jLabelSynchronizationRequestNumber = new JLabel("Request number", SwingConstants.LEFT);
        jTextFieldSynchronizationRequestNumber = new JTextField();
        jTextFieldSynchronizationRequestNumber.setPreferredSize(new Dimension(GuiConstants.Combo_WidthCte, GuiConstants.Combo_HeightCte));
        jTextFieldSynchronizationRequestNumber.addActionListener(this);
        jTextFieldSynchronizationRequestNumber.setName("Request number");

        // Besides the Enter key (action listener), the text field is checked on each key release
        // and when it loses focus.
        jTextFieldSynchronizationRequestNumber.addFocusListener(this);
        jTextFieldSynchronizationRequestNumber.addKeyListener(this);

        addComponent(this, jLabelSynchronizationEnable,
                     0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
        addComponent(this, jCheckBoxSynchronizationEnable,
                     1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);

        addComponent(this, jLabelSynchronizationSignal,
                     0, 1, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
        addComponent(this, jComboBoxSynchronizationSignal,
                     1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

        addComponent(this, jLabelSynchronizationSignalPolarity,
                     0, 2, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
        addComponent(this, jComboBoxSynchronizationSignalPolarity,
                     1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

        addComponent(this, jLabelEventEnable,
                     0, 3, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
        addComponent(this, jCheckBoxEventEnable,
                     1, 3, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);

        addComponent(this, jLabelSynchronizationRequestNumber,
                     0, 4, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
        addComponent(this, jTextFieldSynchronizationRequestNumber,
                     1, 4, 1, 1, 0.5, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

        // The map stores the widget references, so it must be built after all the widgets have
        // been created.
        this.initializeParameterComponentMap();
    }

    /**
     * Registers the constraints on the container's GridBagLayout, then adds the component. If the
     * container uses any other layout, it throws an AWTException that names that layout.
     */
    public static void addComponent(Container container, Component component,
                                    int gridx, int gridy, int gridwidth, int gridheight, double weightx,
                                    double weighty, int fill, int anchor, Insets insets) throws AWTException
    {
        LayoutManager lm = container.getLayout();
        if (!(lm instanceof GridBagLayout))
            throw new AWTException("Invalid layout " + lm);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx      = gridx;
        gbc.gridy      = gridy;
        gbc.gridwidth  = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx    = weightx;
        gbc.weighty    = weighty;
        gbc.fill       = fill;
        gbc.anchor     = anchor;
        gbc.insets     = insets;
        ((GridBagLayout)lm).setConstraints(component, gbc);
        container.add(component);
    }

    /**
     * The keys are the request parameter names passed to UserDMARequest and DMAService.
     */
    private void initializeParameterComponentMap()
    {
        this.parameterComponentMap = new HashMap<>();
        this.parameterComponentMap.put("SyncSignalID",jComboBoxSynchronizationSignal);
        this.parameterComponentMap.put("SyncPolarity",jComboBoxSynchronizationSignalPolarity);
        this.parameterComponentMap.put("SyncEnable",jCheckBoxSynchronizationEnable);
        this.parameterComponentMap.put("EventEnable",jCheckBoxEventEnable);
        this.parameterComponentMap.put("SyncRequestNumber",jTextFieldSynchronizationRequestNumber);
    }

    /**
     * Rebuilds a plain combo. It walks the reference values in their own order and keeps a value
     * only when the request lists it as possible and its error condition does not hold. The combo
     * shows the value's comment, not the raw value. The index counts added items only: with
     * reference values A, B, C, where B is excluded and the current value is C, the items are A
     * and C and index 1 is selected. An exception at any point ends the refill where it stands.
     */
    private void setComboboxPossibleValues(String param, UserDMARequest request)
    {
        try
        {
            if (request != null)
            {
                List<String> possibleValues = request.getParameterPossibleValues(param);
                RefParameter ref = request.getRequestParameter(param);
                String currentParamValue = request.getRequestParameterValue(param);
                JComponent component = parameterComponentMap.get(param);
                if (component instanceof JComboBox)
                {
                    JComboBox combobox = (JComboBox)component;
                    combobox.removeAllItems();
                    int index = -1;
                    int currentValueIndex = -1;
                    // When the current value is not among the added items, no explicit selection
                    // is made. JComboBox then keeps the first added item selected, because it
                    // selects the first element added to an empty model.
                    for (RefParameter.ParamValue paramValue : ref.getPossibleValues())
                    {
                        String condition = paramValue.getErrorCondition();
                        if (possibleValues.contains(paramValue.getValue()) && !request.checkErrorCondition(condition))
                        {
                            index++;
                            combobox.addItem(paramValue.getComment());
                            if (paramValue.getValue().equals(currentParamValue))
                            {
                                currentValueIndex = index;
                            }
                        }
                    }
                    if (currentValueIndex != -1) combobox.setSelectedIndex(currentValueIndex);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Rebuilds the signal combo. Unlike setComboboxPossibleValues, it keeps values whose error
     * condition holds but marks them hidden and attaches a diagnostic. The text turns fuchsia when
     * the current value is hidden, and black otherwise.
     */
    private void setSelectComboBoxPossibleValues(String param, UserDMARequest request)
    {
        try
        {
            if (request != null)
            {
                List<String> possibleValues = request.getParameterPossibleValues(param);
                RefParameter ref = request.getRequestParameter(param);
                String currentParamValue = request.getRequestParameterValue(param);
                JComponent component = parameterComponentMap.get(param);
                if (component instanceof SelectComboBox)
                {
                    SelectComboBox combobox = (SelectComboBox)component;
                    combobox.removeAllItems();
                    int index = -1;
                    int currentValueIndex = -1;
                    // This becomes true only when the item that matches the current value also
                    // passes its error condition.
                    boolean currentValuePossible=false;
                    for (RefParameter.ParamValue paramValue : ref.getPossibleValues())
                    {
                        String condition = paramValue.getErrorCondition();
                        if (possibleValues.contains(paramValue.getValue()))
                        {
                            index++;
                            combobox.addItem(paramValue.getComment());
                            if (paramValue.getValue().equals(currentParamValue))
                            {
                                currentValueIndex = index;
                                if (!request.checkErrorCondition(condition))
                                {
                                    currentValuePossible=true;
                                }
                            }
                            if (request.checkErrorCondition(condition))
                            {
                                combobox.setVisible(index,false);
                                String diagnostic = paramValue.getErrorDiagnostic();
                                // An empty diagnostic becomes null. Otherwise the first character
                                // is dropped, so a diagnostic "xText" becomes "Text".
                                if (diagnostic.isEmpty())
                                    diagnostic = null;
                                else
                                    diagnostic = diagnostic.substring(1);
                                // The third argument is true only for the item holding the current
                                // value, so that item's diagnostic is flagged apart from the other
                                // hidden items.
                                if (paramValue.getValue().equals(currentParamValue))
                                {
                                    combobox.setDiagnostic(index, diagnostic, true);
                                } else
                                {
                                    combobox.setDiagnostic(index, diagnostic, false);
                                }
                            } else
                            {
                                combobox.setVisible(index,true);
                                combobox.setDiagnostic(index, null, false);
                            }
                        }
                    }
                    // The current value is selected with forceSelectedIndex even when it is
                    // hidden, so a stored value that is no longer allowed stays shown, in fuchsia.
                    if (currentValueIndex != -1)
                    {
                        combobox.forceSelectedIndex(currentValueIndex);
                        if (!currentValuePossible)
                        {
                            combobox.setForeground(STGraphicChart.Fuchsia.getColor());
                        }else
                        {
                            combobox.setForeground(STGraphicChart.BlackFG.getColor());
                        }
                    }
                    else if (currentParamValue.isEmpty())
                    {
                        combobox.setForeground(STGraphicChart.Fuchsia.getColor());
                        firePropertyChange("EventGuiTabStatusChanged", dmaPanel.panelId, "Never Mind");
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The box is selected only for the exact value "ENABLE". Any other value unselects it. A null
     * value throws inside the try, which leaves the box unchanged.
     */
    private void setCheckboxValue(String param, UserDMARequest request)
    {
        try
        {
            if (request != null)
            {
                String currentParamValue = request.getRequestParameterValue(param);
                JComponent component = parameterComponentMap.get(param);
                if (component instanceof JCheckBox)
                {
                    JCheckBox checkbox= (JCheckBox)component;
                    checkbox.setSelected(currentParamValue.equals("ENABLE"));
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Shows the display value here, while refresh's same-request reload and keyReleased use the
     * raw parameter value.
     */
    private void setTextValue(String param, UserDMARequest request)
    {
        JComponent component = parameterComponentMap.get(param);
        if (component instanceof JTextField)
        {
            JTextField textfield = (JTextField)component;
            textfield.setText(request.getRequestParameterDisplayValue(param));
        }
    }

    /**
     * Returns null when there is no owning panel.
     */
    private UserDMARequest getSelectedRequest()
    {
        if (this.dmaPanel != null) return this.dmaPanel.getSelectedRequest();
        return null;
    }

    /**
     * Returns false when there is no owning panel.
     */
    private boolean severalRequestsSelected()
    {
        if (this.dmaPanel != null) return this.dmaPanel.mutipleRequestSelection();
        return false;
    }

    /**
     * The panel applies to a request only when that request defines both the SyncEnable and
     * EventEnable parameters.
     */
    protected boolean isAvailable(UserDMARequest request)
    {
    	if (request == null)
    		return false;

    	return (request.getRequestParameterValue("SyncEnable")!=null && request.getRequestParameterValue("EventEnable")!=null);
    }

    /**
     * Reads the enabled state that refresh sets, not the checked state. So this is true whenever
     * refresh enabled the checkboxes for a single eligible request.
     */
    protected boolean isUsed()
    {
    	return (this.jCheckBoxEventEnable.isEnabled() || this.jCheckBoxSynchronizationEnable.isEnabled());
    }

    /**
     * A missing parameter counts as disabled. Only the exact value "ENABLE" counts as enabled.
     */
    private boolean isSyncEnabled(UserDMARequest request)
    {
        String  syncEnable=request.getRequestParameterValue("SyncEnable");
        return syncEnable!=null?syncEnable.equals("ENABLE"):false;
    }
    private boolean isEventEnabled(UserDMARequest request)
    {
        String  eventEnable=request.getRequestParameterValue("EventEnable");
        return eventEnable!=null?eventEnable.equals("ENABLE"):false;
    }

    /**
     * Returns null when there is no owning panel.
     */
    private UserDMARequest getLastSelectedRequest()
    {
        if (this.dmaPanel != null) return this.dmaPanel.getLastSelectedRequest();
        return null;
    }
    /**
     * Writes to the last selected request, not the current one. Text still holding the previous
     * request's number is therefore stored on that request before the widgets are refilled for the
     * new selection.
     */
    private void saveTextValues()
    {
        UserDMARequest request=getLastSelectedRequest();
        if (request != null)
        {
            saveTextValue("SyncRequestNumber",request);
        }
    }

    /**
     * Empty text is skipped. Otherwise the text is checked against the full range (typing false).
     * Invalid text shows an error and is not stored. Valid text is stored as the display value.
     */
    private void saveTextValue(String param, UserDMARequest request)
    {
        JComponent component = parameterComponentMap.get(param);
        if (component instanceof JTextField)
        {
            JTextField textfield = (JTextField)component;
            String value=textfield.getText();
            if (!value.isEmpty())
            {
                RefParameter refParam = dmaService.getLastRefParameter(param);
                if (isCorrectIntegerValue(refParam, value, false))
                {
                    request.setRequestParameterDisplayValue(param,value);
                }
            }
        }
    }

    /**
     * Saves the pending request-number text.
     */
    protected void apply()
    {
    	this.saveTextValues();
    }

    /**
     * Saves the pending request-number text, as apply does.
     */
    protected void ok()
    {
    	this.saveTextValues();
    }

    /**
     * When the last selected and the current request are the same, the field is first reloaded
     * from the stored raw value, so the save below cannot carry over text from elsewhere. When the
     * selection has changed, the field still holds the old request's text, and saveTextValues
     * stores it on that old request.
     */
    protected void refresh()
    {
        if ((getLastSelectedRequest()!=null)&&(getLastSelectedRequest()==getSelectedRequest()))
        {
            this.jTextFieldSynchronizationRequestNumber.setText(getLastSelectedRequest().getRequestParameterValue("SyncRequestNumber"));
        }
        if (!this.refreshInProgress)
        {
            this.refreshInProgress = true;
            this.saveTextValues();
            UserDMARequest selectedRequest = getSelectedRequest();
            // Settings are editable only for a single selected request that is not
            // memory-to-memory, by name or by direction, and only while the owner says
            // synchronization is displayed.
            if ((selectedRequest != null) && (!severalRequestsSelected())
            		&& (!selectedRequest.getRequestName().contains("MEMTOMEM"))
            		&& (dmaPanel.displaySynchronization())
            		&&(!selectedRequest.isDirectionEqualToMemoryToMemory()))
            {
                // Refills the signal and polarity lists. Then setValue writes the combo's polarity
                // back when it differs from the stored one, for example when the stored polarity
                // was not listed and the combo fell back to its first item.
                if (this.isSyncEnabled(selectedRequest))
                {
                    jLabelSynchronizationSignal.setEnabled(true);
                    jLabelSynchronizationSignalPolarity.setEnabled(true);
                    jComboBoxSynchronizationSignal.setEnabled(true);
                    jComboBoxSynchronizationSignalPolarity.setEnabled(true);
                    setSelectComboBoxPossibleValues("SyncSignalID",selectedRequest);
                    setComboboxPossibleValues("SyncPolarity",selectedRequest);
                    setValue("SyncPolarity", jComboBoxSynchronizationSignalPolarity);
                }
                else
                {   jLabelSynchronizationSignal.setEnabled(false);
                    jLabelSynchronizationSignalPolarity.setEnabled(false);
                    jComboBoxSynchronizationSignal.setEnabled(false);
                    jComboBoxSynchronizationSignalPolarity.setEnabled(false);
                    jComboBoxSynchronizationSignal.setSelectedItem(null);
                    setValue("SyncSignalID", jComboBoxSynchronizationSignal);
                    jComboBoxSynchronizationSignalPolarity.setSelectedItem(null);
                    setValue("SyncPolarity", jComboBoxSynchronizationSignalPolarity);
                }

                // The two checkboxes stay editable for any eligible request, whatever their
                // current values.
                jLabelSynchronizationEnable.setEnabled(true);
                jLabelEventEnable.setEnabled(true);
                jCheckBoxSynchronizationEnable.setEnabled(true);
                jCheckBoxEventEnable.setEnabled(true);
                setCheckboxValue("SyncEnable",selectedRequest);
                setCheckboxValue("EventEnable",selectedRequest);
                // The request number is relevant only when sync or event is enabled. Otherwise the
                // cleared text makes setValue store the parameter's default value.
                if (!isSyncEnabled(selectedRequest)&&!isEventEnabled(selectedRequest))
                {
                    jLabelSynchronizationRequestNumber.setEnabled(false);
                    jTextFieldSynchronizationRequestNumber.setEnabled(false);
                    jTextFieldSynchronizationRequestNumber.setText(null);
                    setValue("SyncRequestNumber", jTextFieldSynchronizationRequestNumber);
                }
                else
                {
                    jLabelSynchronizationRequestNumber.setEnabled(true);
                    jTextFieldSynchronizationRequestNumber.setEnabled(true);
                    setTextValue("SyncRequestNumber", selectedRequest);
                }
            }
            else
            {
                // For a missing, multiple or memory-to-memory selection, every widget is disabled
                // and cleared, but no value is written to any request.
                jLabelSynchronizationSignal.setEnabled(false);
                jLabelSynchronizationSignalPolarity.setEnabled(false);
                jLabelSynchronizationEnable.setEnabled(false);
                jLabelEventEnable.setEnabled(false);
                jLabelSynchronizationRequestNumber.setEnabled(false);
                jComboBoxSynchronizationSignal.setEnabled(false);
                jComboBoxSynchronizationSignalPolarity.setEnabled(false);
                jCheckBoxSynchronizationEnable.setEnabled(false);
                jCheckBoxEventEnable.setEnabled(false);
                jTextFieldSynchronizationRequestNumber.setEnabled(false);
                jComboBoxSynchronizationSignal.setSelectedItem(null);
                jComboBoxSynchronizationSignalPolarity.setSelectedItem(null);
                jCheckBoxSynchronizationEnable.setSelected(false);
                jCheckBoxEventEnable.setSelected(false);
                jTextFieldSynchronizationRequestNumber.setText(null);
            }
            this.refreshInProgress = false;
        }
    }

    /**
     * Looks upward through the parents for the enclosing JDialog to centre on. If there is none,
     * the loop ends with null, and the null parent is passed to showOptionDialog.
     */
    private void error(String message)
    {
        if (this.errorInProgress) return;
        this.errorInProgress = true;

        Container container = this;
        while ((container != null) && (!(container instanceof JDialog)))
            container = container.getParent();

        GuiUtils.showOptionDialog(container, message, "Error",
                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, MXGuiUtils.getApplicationIcon());
        this.errorInProgress = false;
    }

    /**
     * Empty text is accepted, so callers treat it as "nothing to check". A "0x"/"0X" prefix means
     * hexadecimal: "0x1F" parses to 31. Bounds are the display min and max cast to long, and both
     * ends are allowed. While typing, a bare hex prefix or a value below the minimum passes, as
     * more digits may still make it valid.
     */
    private boolean isCorrectIntegerValue(RefParameter refParam, String value, boolean typing)
    {
        if (!value.isEmpty())
        {
            if (typing && value.equalsIgnoreCase("0x")) return true;
            long lValue;
            try
            {
                // Without the typing allowance, a bare "0x" leaves an empty string after
                // substring, so parsing fails and "Not a correct number!" is shown.
                if (value.startsWith("0x") || value.startsWith("0X"))
                    lValue = Long.parseLong(value.substring(2),16);
                else
                    lValue = Long.parseLong(value,10);
            } catch (Exception e)
            {
                this.error("Not a correct number!");
                return false;
            }

            // The cast drops any fraction toward zero, so a display bound of 3.9 becomes 3.
            long min = (long)refParam.getDisplayMin();
            long max = (long)refParam.getDisplayMax();
            if (((lValue < min) && !typing) || (lValue > max))
            {
                this.error("Value \""  + value + "\" not in allowed range [" + min + " .. " + max + "]" + " for " + "\""  + refParam.getComment() + "\"!");
                return false;
            }
        }
        return true;
    }

    /**
     * Full check used when the field loses focus. Unlike isCorrectIntegerValue, empty text is not
     * accepted, because parsing it throws. Both bounds are checked whatever is typed.
     */
    private boolean isCorrectIntegerValueOnFocusLost(RefParameter refParam, String value)
    {
        long lValue;
        try
        {
            if (value.startsWith("0x") || value.startsWith("0X"))
                lValue = Long.parseLong(value.substring(2),16);
            else
                lValue = Long.parseLong(value,10);
        }
        catch (NumberFormatException nfe)
        {
            // Reuses the parser's message. 'For input string: "abc"' becomes 'Incorrect input
            // string: "abc" for "<comment>"!'.
            this.error(nfe.getMessage().replace("For","Incorrect").concat(" for " + "\""  + refParam.getComment() + "\"!"));
            return false;
        }
        catch (Exception e)
        {
            this.error("Not a correct number!");
            return false;
        }

        long min = (long)refParam.getDisplayMin();
        long max = (long)refParam.getDisplayMax();
        if ((lValue < min) || (lValue > max))
        {
            this.error("Value \""  + value + "\" not in allowed range [" + min + " .. " + max + "]" + " for " + "\""  + refParam.getComment() + "\"!");
            return false;
        }
        return true;
    }

    /**
     * Maps a shown comment back to its raw value, using the first match in reference order. It
     * returns null when nothing matches, for example for the blank item.
     */
    private String getStringValue(RefParameter refParam, String comment)
    {
        for (RefParameter.ParamValue val : refParam.getPossibleValues())
        {
            if (val.getComment().equals(comment)) return val.getValue();
        }
        return null;
    }

    /**
     * Integer parameters are checked against the full range and returned as typed. A failed check
     * shows an error and returns null. Other parameter types are translated from comment to raw
     * value.
     */
    private String getValue(String param, String comment)
    {
        RefParameter refParam = dmaService.getLastRefParameter(param);
        if (refParam.getType().equals("integer"))
        {
            if (isCorrectIntegerValue(refParam, comment, false))
                return comment;
            else
                return null;
        } else
        {
            return getStringValue(refParam, comment);
        }
    }
    /**
     * Kept in a field so that the Runnable, which runs later, reads the message built just before
     * it is scheduled.
     */
    String errorMessage="";
    /**
     * Acts only on SyncSignalID while sync is enabled. An event signal tentatively links the
     * request to the request owning that event channel and asks whether this forms a cycle. On a
     * cycle, the previous link is restored and true is returned. Otherwise the new link is kept. A
     * non-event signal clears the link.
     */
    private boolean detectSynchroEventCycle(UserDMARequest request,String param, String value, boolean displayMessage)
    {
        if (!param.equals("SyncSignalID"))
            return false;
        if (!isSyncEnabled(request))
            return false;
        if (DMAMuxService.isDmamuxSyncEvent(value))
        {
            UserDMARequest previousTriggeringRequest = request.getSyncTriggeringRequest();
            request.setSyncTriggeringRequest(request.dma.getRequestFromEvent(DMAMuxService.getDmamuxEventChannelNumber(value)));
            if(request.createEventCycle())
            {
                if (displayMessage)
                {
                    errorMessage = "Signal \"" + request.getComment(param, value) + "\" is not possible!\n";
                    errorMessage += "It would create a triggering event cycle : " + request.getEventCycleMessage() + ".";
                    // The dialog is deferred with invokeLater, so it opens after the current event
                    // handling has finished.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            error(errorMessage);
                        }
                    });
                }
                request.setSyncTriggeringRequest(previousTriggeringRequest);
                return true;
            }
        }else
        {
            request.setSyncTriggeringRequest(null);
        }
        return false;
    }

    /**
     * Returns true only when the selected item changes the stored value. A cycle returns false and
     * leaves the request unchanged. A null selection stores the default value, or the first
     * possible value when the default would create a cycle, and still returns false.
     */
    private boolean setValue(String param, JComboBox combo)
    {
        UserDMARequest request = getSelectedRequest();
        if (request != null)
        {
            if (combo.getSelectedItem() != null)
            {
                String value = getValue(param, (String)combo.getSelectedItem());
                if (value != null)
                {
                    String currentValue = request.getRequestParameterValue(param);
                    if (!currentValue.equals(value))
                    {
                        if (this.detectSynchroEventCycle(request,param,value,true))
                            return false;

                        request.setRequestParameterValue(param,value);
                        return true;
                    }
                }
            } else
            {
                String defaultValue = request.getRequestParameterDefaultValue(param);

                if (detectSynchroEventCycle(request,param,defaultValue,false))
                {
                    List<String> possibleValues = request.getParameterPossibleValues(param);
                    // The possible-value list must be non-empty here, since its first entry is
                    // taken.
                    defaultValue = possibleValues.get(0);
                }

                request.setRequestParameterValue(param, defaultValue);
            }
        }
        return false;
    }

    /**
     * Maps the check state to "ENABLE" or "DISABLE". It writes, and returns true, only when that
     * differs from the stored value.
     */
    private boolean setValue(String param, JCheckBox checkbox)
    {
        UserDMARequest request = getSelectedRequest();
        if (request != null)
        {
            boolean isSelected = checkbox.isSelected();
            String value = isSelected?"ENABLE":"DISABLE";
            String currentValue = request.getRequestParameterValue(param);
            if (!currentValue.equals(value))
            {
                request.setRequestParameterValue(param,value);
                return true;
            }
        }
        return false;
    }
    /**
     * Null or empty text stores the parameter's default raw value and returns true. Other text is
     * range-checked through getValue, compared with the stored display value, and written as a
     * display value only when it differs.
     */
    private boolean setValue(String param, JTextField textfield)
    {
        UserDMARequest request = getSelectedRequest();
        if (request != null)
        {
            String text = textfield.getText();
            if (text==null||text.isEmpty())
            {
                request.setRequestParameterValue(param, request.getRequestParameterDefaultValue(param));
                return true;
            }

            String value = getValue(param, text);
            if (value != null)
            {
                String currentValue = request.getRequestParameterDisplayValue(param);
                if (!currentValue.equals(value))
                {
                    request.setRequestParameterDisplayValue(param,value);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignored during refresh or when nothing is selected. updateLastRequest runs before any write.
     * Signal and sync-enable changes refresh the panel, to update what is enabled and listed, and
     * notify a tab status change. The polarity change only writes the value.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (this.refreshInProgress) return;
        UserDMARequest request = getSelectedRequest();
        if (request == null) return;
        dmaPanel.updateLastRequest();
        if (e.getSource()== jComboBoxSynchronizationSignal)
        {
            setValue("SyncSignalID", (JComboBox)e.getSource());
            this.refresh();
            firePropertyChange("EventGuiTabStatusChanged", dmaPanel.panelId, "Never Mind");
        }else if (e.getSource()== jComboBoxSynchronizationSignalPolarity)
        {
            setValue("SyncPolarity", (JComboBox)e.getSource());

        }
        else if (e.getSource()== jCheckBoxSynchronizationEnable)
        {
            setValue("SyncEnable", (JCheckBox)e.getSource());
            this.refresh();
            firePropertyChange("EventGuiTabStatusChanged", dmaPanel.panelId, "Never Mind");
        }
        else if (e.getSource()== jCheckBoxEventEnable)
        {
            setValue("EventEnable", (JCheckBox)e.getSource());
            this.refresh();
            // Enabling an event also affects the generator panel, so it is refreshed when present.
            if (dmaPanel.generatorPanel!=null)
                dmaPanel.generatorPanel.refresh();
            firePropertyChange("EventGuiTabStatusChanged", dmaPanel.panelId, "Never Mind");
        }
        else if (e.getSource()== jTextFieldSynchronizationRequestNumber)
        {
            // When Enter does not write (invalid or unchanged text), the field is reset to the
            // stored display value.
            boolean valueSet = setValue("SyncRequestNumber", (JTextField)e.getSource());
            if (!valueSet)
                jTextFieldSynchronizationRequestNumber.setText(request.getRequestParameterDisplayValue("SyncRequestNumber"));
        }
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        // Records the request and text, so that focusLost can undo an invalid edit.
        lastRequest = getSelectedRequest();
        lastValue=jTextFieldSynchronizationRequestNumber.getText();
    }

    /**
     * Only the request-number field has this listener, so the reverse lookup always finds
     * "SyncRequestNumber". The previous text is restored only while the same request (compared by
     * name) is still selected, so text is never pasted into another request's field. Empty text
     * fails here too, because parsing it throws. Nothing is written to the request.
     */
    @Override
    public void focusLost(FocusEvent e)
    {
        if (e.getSource() instanceof JTextField)
        {
            JTextField textField = (JTextField)e.getSource();
            String paramName = null;
            for (Map.Entry<String, JComponent> entry : this.parameterComponentMap.entrySet())
            {
                if (entry.getValue().equals(textField))
                {
                    paramName = entry.getKey();
                }
            }
            RefParameter refParam = dmaService.getLastRefParameter(paramName);
            UserDMARequest request = getSelectedRequest();
            if (!isCorrectIntegerValueOnFocusLost(refParam,textField.getText()) && request.getRequestName().equals(lastRequest.getRequestName()))
            {
                textField.setText(lastValue);
            }
        }
    }

    /**
     * Required by KeyListener and not used.
     */
    @Override
    public void keyTyped(KeyEvent e)
    {

    }

    /**
     * Required by KeyListener and not used.
     */
    @Override
    public void keyPressed(KeyEvent e)
    {

    }

    /**
     * Runs on every key release. Empty text, a bare hex prefix and a value below the minimum pass,
     * since Enter and focus lost check the whole range. Other invalid text shows an error and is
     * replaced by the stored raw value, which may differ in form from the display value.
     */
    @Override
    public void keyReleased(KeyEvent e)
    {
        if (e.getSource() instanceof JTextField)
        {
            JTextField textField = (JTextField)e.getSource();
            // Finds the parameter key by searching the map for this field, as focusLost does.
            String paramName = null;
            for (Map.Entry<String, JComponent> entry : this.parameterComponentMap.entrySet())
            {
                if (entry.getValue().equals(textField))
                {
                    paramName = entry.getKey();
                }
            }
            RefParameter refParam = dmaService.getLastRefParameter(paramName);
            UserDMARequest request = getSelectedRequest();
            String currentParamValue = request.getRequestParameterValue(paramName);
            if (!isCorrectIntegerValue(refParam,textField.getText(),true))
            {
                textField.setText(currentParamValue);
            }
        }
    }
}
