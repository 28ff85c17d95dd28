/*
 * Keeps a set of hidden indexes next to the items, and both the popup renderer and the selection
 * override consult it. A hidden row is rendered at zero size, and setSelectedItem returns early
 * for it, while forceSelectedIndex goes straight to the JComboBox selection. Clearing the items
 * also clears the set and the tooltip.
 */
package com.st.microxplorer.plugins.ip.dma;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo whose items can be kept in the list but out of the user's choice: a hidden item is not
 * drawn in the popup and cannot be selected, but forceSelectedIndex still selects it.
 */
public class SelectComboBox extends JComboBox<String>
{
    /**
     * Holds positions in the item list, not texts.
     */
    private final Set<Integer> hiddenIndexes = new HashSet<>();

    /**
     * -1 leaves the selected index or the maximum row count as Swing sets them.
     */
    public SelectComboBox(int selectedIndex, int maximumRowCount, String[] items)
    {
        super(items);
        if (selectedIndex != -1)
            setSelectedIndex(selectedIndex);
        if (maximumRowCount != -1)
            setMaximumRowCount(maximumRowCount);
        setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A hidden item takes no room in the popup; index -1 is the combo's own display.
                component.setPreferredSize(hiddenIndexes.contains(index) ? new Dimension(0, 0) : null);
                return component;
            }
        });
    }

    public void setVisible(int index, boolean visible)
    {
        // Changes only the set; the popup uses the new size the next time it renders those rows.
        if (visible)
            hiddenIndexes.remove(index);
        else
            hiddenIndexes.add(index);
    }

    /**
     * Why an item is in error is shown as the tooltip when the item holds the current value.
     */
    public void setDiagnostic(int index, String diagnostic, boolean current)
    {
        // The tooltip changes only when current is true; a false call leaves the earlier text in
        // place.
        if (current)
            setToolTipText(diagnostic);
    }

    public void forceSelectedIndex(int index)
    {
        // Calls the JComboBox version directly, so the hidden check of the override is skipped.
        super.setSelectedItem(getItemAt(index));
    }

    /**
     * Every selection by the user or by index goes through here: a hidden item is refused.
     */
    @Override
    public void setSelectedItem(Object item)
    {
        // The first item equal to the one asked for decides. An item not in the list, or null,
        // goes straight to JComboBox.
        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItemAt(i).equals(item))
            {
                if (hiddenIndexes.contains(i))
                    return;
                break;
            }
        }
        super.setSelectedItem(item);
    }

    @Override
    public void removeAllItems()
    {
        super.removeAllItems();
        // The indexes would otherwise point at items that are gone.
        hiddenIndexes.clear();
        setToolTipText(null);
    }
}
