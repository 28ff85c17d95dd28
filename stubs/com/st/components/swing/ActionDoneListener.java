// Stands in for the host program: the actions of its OK, Apply, Cancel, Update and Restore buttons.
package com.st.components.swing;

public interface ActionDoneListener {

    String CANCEL = "CANCEL";
    String APPLY = "APPLY";
    String OK = "OK";
    String UPDATE = "UPDATE";
    String RESTORE = "RESTORE";

    void done(Object o, Object ip);

    void done(Object o, Object ip, Object component);
}
