/*
 * Stand-in for the phone assistant's in-call service (com.miui.voiceassist), which cannot be had
 * here: only the members MainHook hooks or reads. The call it gets is a small stand-in of a
 * telecom call with its details.
 */
package com.aios.osbot.tools.phone.service;

import android.net.Uri;

public class OsbotInCallService {

    /** Set while the assistant's AI answering is paused; a takeover with it set is interrupted. */
    public boolean isAiAssistPaused;

    public void onCallAdded(Call call) {
    }

    public void onCallRemoved(Call call) {
    }

    /** The assistant's "take over this call" entry; its own takeover flow is not rebuilt. */
    public void takeOverCallWithAi() {
    }

    /** A ringing call, as the telecom service hands it over. */
    public static final class Call {
        private final Details details;

        public Call(String number, String callerDisplayName) {
            details = new Details(Uri.fromParts("tel", number, null), callerDisplayName);
        }

        public Details getDetails() {
            return details;
        }
    }

    public static final class Details {
        private final Uri handle;
        private final String callerDisplayName;

        Details(Uri handle, String callerDisplayName) {
            this.handle = handle;
            this.callerDisplayName = callerDisplayName;
        }

        public Uri getHandle() {
            return handle;
        }

        public String getCallerDisplayName() {
            return callerDisplayName;
        }
    }
}
