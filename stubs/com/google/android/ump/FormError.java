// Stand-in for the User Messaging Platform (com.google.android.ump, not served here): only the members the app calls; consent is answered without a server (see UserMessagingPlatform).
package com.google.android.ump;

public class FormError {
}
