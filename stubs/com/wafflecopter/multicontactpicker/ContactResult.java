// Stand-in for com.wafflecopter.multicontactpicker.ContactResult of the multi-contact picker library
// (com.github.broakenmedia:MultiContactPicker), which is not served here: one chosen contact.
package com.wafflecopter.multicontactpicker;

public class ContactResult {
    private final String displayName;

    public ContactResult(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
