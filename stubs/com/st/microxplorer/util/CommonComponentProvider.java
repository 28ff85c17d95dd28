// Stands in for the host program: what it asks of a plug-in that provides a shared component.
package com.st.microxplorer.util;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;

import java.awt.Component;

public interface CommonComponentProvider {

    Component getCommonComponent(IP ip);

    Component getCommonComponentPropertyChangeFirer(IP ip);

    void setSaveData(boolean save, IP ip);

    ActionDoneListener getActionDoneListener();

    String getCommonComponentState(IP ip);

    boolean isCommonComponentSupported(IP ip);
}
