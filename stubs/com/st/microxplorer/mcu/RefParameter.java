// Stands in for the host program: the definition of a parameter and of its possible values.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class RefParameter {

    public static class ParamValue {

        private final String value;
        private final String comment;
        private final String errorCondition;
        private final String errorDiagnostic;

        public ParamValue(String value, String comment, String errorCondition, String errorDiagnostic) {
            this.value = value;
            this.comment = comment;
            this.errorCondition = errorCondition;
            this.errorDiagnostic = errorDiagnostic;
        }

        public String getValue() {
            return value;
        }

        public String getComment() {
            return comment;
        }

        public String getErrorCondition() {
            return errorCondition;
        }

        public String getErrorDiagnostic() {
            return errorDiagnostic;
        }
    }

    private final String name;
    private final String comment;
    private final String type;
    private final String defaultValue;
    private final double displayMin;
    private final double displayMax;
    private final List<ParamValue> possibleValues = new ArrayList<ParamValue>();

    public RefParameter(String name, String comment, String type, String defaultValue, double displayMin, double displayMax) {
        this.name = name;
        this.comment = comment;
        this.type = type;
        this.defaultValue = defaultValue;
        this.displayMin = displayMin;
        this.displayMax = displayMax;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The comment of a possible value, or the value itself when it is none of them.
     */
    public String getComment(String value) {
        for (ParamValue possibleValue : possibleValues) {
            if (possibleValue.getValue().equals(value)) {
                return possibleValue.getComment();
            }
        }
        return value;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public double getDisplayMin() {
        return displayMin;
    }

    public double getDisplayMax() {
        return displayMax;
    }

    public List<ParamValue> getPossibleValues() {
        return possibleValues;
    }
}
