// Stand-in for com.wafflecopter.multicontactpicker.LimitColumn of the multi-contact picker library
// (com.github.broakenmedia:MultiContactPicker), which is not served here. Only the value the app uses.
package com.wafflecopter.multicontactpicker;

public enum LimitColumn {
    NONE
}
