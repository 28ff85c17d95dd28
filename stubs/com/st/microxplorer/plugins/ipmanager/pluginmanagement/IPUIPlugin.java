// Stands in for the host program: the base of the plug-ins that it loads for an IP.
package com.st.microxplorer.plugins.ipmanager.pluginmanagement;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chapter;
import com.st.microxplorer.mcu.IP;

import java.awt.Component;
import java.awt.Window;

public abstract class IPUIPlugin {

    protected IP ip;
    protected String mState;
    private Window parent;

    public abstract Component getUI();

    public abstract void getReport(Chapter chapter) throws BadElementException;

    public abstract void setConfigurationState();

    public abstract void clearGraphicListeners(Component ipPluginUI);

    public void setIP(IP ip) {
        this.ip = ip;
    }

    public IP getIP() {
        return ip;
    }

    public void setParent(Window parent) {
        this.parent = parent;
    }

    public Window getParent() {
        return parent;
    }

    public String getConfigurationState() {
        return mState;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void updateAllDiagram() {
        // the host redraws its diagrams of the MCU here
    }
}
